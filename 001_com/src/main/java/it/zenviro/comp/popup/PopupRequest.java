/*
 * Carries the object a popup is requested for, the component that asked for it and an optional
 * action. It also holds a map of implicit variables, which can be filled from a table row.
 */
package it.zenviro.comp.popup;

import it.zenviro.comp.TelbetixUIComponent;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Row;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PopupRequest implements Serializable {
	
	public static enum ActionType {
		SHOW_OBJECT_POPUP,
		ADD_COLUMN
	}

	private static final long serialVersionUID = 1L;
	private TelbetixObject object;
	private TelbetixUIComponent source;
	private ActionType selectedAction;

	private Map<String, String> implicitVariables;

	public PopupRequest(TelbetixObject object, TelbetixUIComponent source) {
		this.object = object;
		this.source = source;

	}
	

	public PopupRequest(TelbetixObject object, TelbetixUIComponent source, ActionType action) {
		this.object = object;
		this.source = source;
		this.selectedAction = action;
	}
	

	/**
	 * Creates the map on first access, so callers always get a non-null map they can change.
	 */
	public Map<String, String> getImplicitVariables() {
		if (null == implicitVariables)
			implicitVariables = new HashMap<>();
		return implicitVariables;
	}

	public TelbetixObject getObject() {
		return object;
	}

	public TelbetixUIComponent getSource() {
		return source;
	}

	/**
	 * Copies each cell's code into the map under its key, overwriting any earlier value for the
	 * same key, and returns this for chaining.
	 */
	public PopupRequest implicitVariables(Row r) {
		r.forEach((k, v) -> {
			String s = getImplicitVariables().put(k, v.getCodice());
		});
		return this;
	}

	public void setObject(TelbetixObject object) {
		this.object = object;
	}

	public void setSource(TelbetixUIComponent source) {
		this.source = source;
	}


	public ActionType getSelectedAction() {
		return selectedAction;
	}


	public void setSelectedAction(ActionType selectedAction) {
		this.selectedAction = selectedAction;
	}

}
