/*
 * Countdown component whose start value is the root node's user object read as an int, or 10 when
 * the root or its object is missing.
 */
package it.zenviro.comp.cdn;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixTreeNodeDataComponent;

public class Countdown extends TelbetixTreeNodeDataComponent {

	private static final long serialVersionUID = 1L;

	public int getValue() {
		if (getRoot() != null) {
			if (getRoot().getUserObject() != null) {
				return getRoot().getUserObject().asNumber().intValue();
			}
		}
		return 10;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.CND;
	}

}
