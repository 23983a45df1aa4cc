/*
 * Models a tag cloud component over tabular data: each setting comes from a resolved setup
 * attribute, or else null, false or a field default. The label and weight columns, when not set,
 * are taken from the first visible text column and the first visible number column of the data.
 * getStyle builds an inline style string from width settings. Numeric attributes are parsed with
 * Integer.valueOf or Double.valueOf, so a non-numeric value raises NumberFormatException.
 */
package it.zenviro.comp.tcl;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.table.Column;

import java.util.List;

public class TagCloud extends TelbetixDataComponent {

	private static final long serialVersionUID = 1L;
	/**
	 * Opaque per-component cache that this class only stores and hands back.
	 */
	private Object cache;
	
	public TagCloud() {
		super();
	}
	
	public TagCloud(String id) {
		super(id);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.TCL;
	}

	public Object getCache() {
		return cache;
	}

	public void setCache(Object cache) {
		this.cache = cache;
	}
	
	public Integer getMaxSize() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_MAX_SIZE)) {
			return Integer.valueOf(getResolvedAttrValue(SetupFieldType.TCL_MAX_SIZE));
		}
		return null;
	}

	public String getLabelColumn() {
		String labelColumn = null;
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_LABEL_COLUMN)) {
			labelColumn = getResolvedAttrValue(SetupFieldType.TCL_LABEL_COLUMN);
		}
		if (labelColumn == null) {
			// When no label column is configured the data must be loaded, since getData() is
			// called here; the result is null if no visible column is text.
			Column col = getData().getVisibleColumns().stream().filter(c -> c.getColumnObject().isText()).findFirst().orElse(null);
			if (col != null) {
				labelColumn = col.getCode();
			}
		}
		return labelColumn;
	}

	public String getWeightColumn() {
		String weightColumn = null;
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_WEIGHT_COLUMN)) {
			weightColumn = getResolvedAttrValue(SetupFieldType.TCL_WEIGHT_COLUMN);
		}
		if (weightColumn == null) {
			// Same fallback as the label column, but picking the first visible numeric column;
			// null if there is none.
			Column col = getData().getVisibleColumns().stream().filter(c -> c.getColumnObject().isNumber()).findFirst().orElse(null);
			if (col != null) {
				weightColumn = col.getCode();
			}
		}
		return weightColumn;
	}
	
	public Double getLowerThreshold() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_LOWER_THRESHOLD)) {
			return Double.valueOf(getResolvedAttrValue(SetupFieldType.TCL_LOWER_THRESHOLD));
		}
		return null;
	}

	public Double getLowerAndEqualsThreshold() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_LOWER_AND_EQUALS_THRESHOLD)) {
			return Double.valueOf(getResolvedAttrValue(SetupFieldType.TCL_LOWER_AND_EQUALS_THRESHOLD));
		}
		return null;
	}
	
	public Double getMinNumber() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_MIN_NUMBER)) {
			return Double.valueOf(getResolvedAttrValue(SetupFieldType.TCL_MIN_NUMBER));
		}
		return null;
	}
	
	public Double getMaxNumber() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_MAX_NUMBER)) {
			return Double.valueOf(getResolvedAttrValue(SetupFieldType.TCL_MAX_NUMBER));
		}
		return null;
	}
	
	public boolean isMinInZero() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_MIN_IN_ZERO)) {
			// Matched case-insensitively; absent or empty gives false.
			return getResolvedAttrValue(SetupFieldType.TCL_MIN_IN_ZERO).equalsIgnoreCase("yes");
		}
		return false;
	}

	public String getAlgorithm() {
		if (existsAndNotEmptyAttr(SetupFieldType.TCL_ALGORITHM)) {
			return getResolvedAttrValue(SetupFieldType.TCL_ALGORITHM);
		}
		// Returns the field's declared default when no algorithm attribute is set or it is empty.
		return (String) SetupFieldType.TCL_ALGORITHM.getDefaultValue();
	}
	
	public String getStyle() {
		String styleValue = "";
		// Only the width takes part for now; each entry adds one "name: value;" pair.
		SetupFieldType[] styleAttrs = {
			SetupFieldType.TCL_WIDTH
		};
		for (SetupFieldType styleAttr : styleAttrs) {
			// The field name is lowercased to serve as the style property name.
			String styleAttrValue = styleAttr.getName().toLowerCase() + ": ";
			if (existsAndNotEmptyAttr(styleAttr)) {
				styleAttrValue += getResolvedAttrValue(styleAttr);
				// Plain numbers get "px" appended, e.g. "300" becomes "300px" while "50%" stays as
				// is; default values are appended without this unit check.
				if (!styleAttrValue.endsWith("%")) {
					styleAttrValue += "px";
				}
			} else {
				styleAttrValue += styleAttr.getDefaultValue();
			}
			styleAttrValue += "; ";
			styleValue += styleAttrValue;
		}
		// trim drops the trailing space after the last semicolon, so one width attribute gives
		// "width-name: 300px;".
		return styleValue.trim();
	}
	
	@Override
	public boolean showToolbarExportButton() {
		return false;
	}
	
	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_TABLE;
	}
}
