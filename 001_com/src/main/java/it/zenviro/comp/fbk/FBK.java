/*
 * Holds the data behind a feedback component. Text and action are read from the attached
 * TelbetixObject, and messages and actions come from the attached FBKData. The object must be set
 * before getAction or getText is called, because both read from it without a null check.
 */
package it.zenviro.comp.fbk;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.transformer.fbk.FBKData;
import it.zenviro.transformer.smeupobj.TelbetixObject;

import java.util.List;

public class FBK extends BasicTelbetixUIComponent {

	private static final long serialVersionUID = 1L;

	private FBKData data;
	private TelbetixObject telbetixObject;

	public FBK() {
		super();
	}

	public FBK(String id) {
		super(id);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.FBK;
	}

	public String getAction() {
		return getTelbetixObject().getExec();
	}

	public TelbetixObject getTelbetixObject() {
		return this.telbetixObject;
	}

	public String getText() {
		return getTelbetixObject().getTesto();
	}

	public void setTelbetixObject(TelbetixObject telbetixObject) {
		this.telbetixObject = telbetixObject;
	}

	public FBKData getData() {
		return data;
	}

	public void setData(FBKData data) {
		this.data = data;
		// The data must be non-null here, because its actions are copied at once into the
		// inherited action list.
		this.setActions(data.getActions());
	}

	@Override
	public List<TelbeTixMessage> getMessages() {
		// Returns null, not an empty list, when no data has been set.
		return getData() == null ? null : getData().getMessages();
	}
	
}
