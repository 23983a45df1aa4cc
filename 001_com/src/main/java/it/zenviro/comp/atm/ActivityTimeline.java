/*
 * Turns the timeline component's setup attributes into typed values. These cover whether any
 * "change" dynamism is defined, whether the first item is preselected, and which row to select.
 */
package it.zenviro.comp.atm;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.setup.SetupFieldType;

public class ActivityTimeline extends TelbetixTreeNodeDataComponent {

	private static final long serialVersionUID = 1L;

	public ActivityTimeline() {
		super();
	}

	public ActivityTimeline(String id) {
		super(id);
	}
	
	@Override
	public ComponentType getComponentType() {
		return ComponentType.ATM;
	}

	public boolean hasChangeDyn() {
		return !getDynamisms("change").isEmpty();
	}
	
	public boolean isSelFirst() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.ATM_SEL_FIRST));
	}

	/**
	 * Starts at 1, and 1 is kept when the resolved value is not an integer: a null or non-numeric
	 * value makes parseInt throw NumberFormatException, whose stack trace is printed and then
	 * ignored.
	 */
	public int getSelectRowAsInteger() {
		int res = 1;
		try {
			res = Integer.parseInt(getResolvedAttrValue(SetupFieldType.ATM_SELECT_ROW));
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return res;
	}
	
	public boolean isSelectRow() {
		return existsAndNotEmptyAttr(SetupFieldType.ATM_SELECT_ROW);
	}
}
