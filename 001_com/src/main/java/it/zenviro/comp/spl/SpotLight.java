/*
 * Models a spotlight search component whose settings come from resolved setup attributes, with
 * defaults for the hints service, image and text fields. It keeps a row holding the current
 * suggestion under the Sug key, created lazily by getRowValue or reset by setRowDefaultValue. It
 * also holds the search value and a hints table that callers set and read back.
 */
package it.zenviro.comp.spl;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixTreeNodeDataComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;

import java.util.HashMap;

public class SpotLight extends TelbetixTreeNodeDataComponent {
	
	private static final long serialVersionUID = 1L;
	
	public static final String DEFAULT_SPL_SERVICE = "LOCSPL_01";
	private static final String DEFAULT_IMAGE = "logoTelbetix.png";
	public static final String HISTORY_CTX = "HistoryCtx";
	public static final String SUG = "Sug";
	public static final String EXEC = "Exec";
	public static final String HINTS_SERVICE = "HintsService";

	public boolean executing = false;
	private String searchValue;
	private TelbetixTable hintsTable;
	private Row rowValue; 
	
	public SpotLight() {
		super();
	}
	
	public SpotLight(String id) {
		super(id);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.SPL;
	}
	
	public String getDefaultText() {
		return getResolvedAttrValue(SetupFieldType.SPL_DEFAULT_TEXT);
	}
	
	public String getExec() {
		return getResolvedAttrValue(SetupFieldType.SPL_EXEC);
	}
	
	public String getExtraLabel() {
		if (!existsAndNotEmptyAttr(SetupFieldType.SPL_EXTRA_LABEL)) {
			return "";
		}
		return getResolvedAttrValue(SetupFieldType.SPL_EXTRA_LABEL);
	}
	
	public String getHintsInput() {
		return getResolvedAttrValue(SetupFieldType.SPL_HINTS_INPUT);
	}
	
	/**
	 * Falls back to DEFAULT_SPL_SERVICE when no hints service attribute is set or it is empty.
	 */
	public String getHintsService() {
		if (hasHintsService()) {
			return getResolvedAttrValue(SetupFieldType.SPL_HINTS_SERVICE);
		}
		return DEFAULT_SPL_SERVICE;
	}
	
	public TelbetixTable getHintsTable() {
		return hintsTable;
	}
	
	public String getImageLibrary() {
		// The library follows the same custom-image check as getImageName, so a custom image is
		// looked up in the other library and the default logo in "images".
		if (!existsAndNotEmptyAttr(SetupFieldType.SPL_CUSTOM_IMAGE)) {
			return "images";
		}
		return "telbetixImages";
	}
	
	public String getImageName() {
		if (!existsAndNotEmptyAttr(SetupFieldType.SPL_CUSTOM_IMAGE)) {
			return DEFAULT_IMAGE;
		}
		return getResolvedAttrValue(SetupFieldType.SPL_CUSTOM_IMAGE);
	}
	
	public Row getRowValue() {
		// An empty row is replaced as well as a null one, so callers always get a row that starts
		// with a blank Sug entry.
		if (rowValue == null || rowValue.isEmpty()) {
			rowValue = new Row(new HashMap<>());
			rowValue.put(SUG, new TelbetixObject());
		}
		return rowValue;
	}
	
	public String getSearchValue() {
		return searchValue;
	}
	
	public String getSplRowSug() {
		// Joins the component key and the Sug key, e.g. key "S1" gives "S1_Sug".
		return getKey() + "_" + SUG;
	}
	
	public String getWatermark() {
		if (!existsAndNotEmptyAttr(SetupFieldType.SPL_WATERMARK)) {
			return "";
		}
		return getResolvedAttrValue(SetupFieldType.SPL_WATERMARK);
	}
	
	public boolean hasDefaultText() {
		return existsAndNotEmptyAttr(SetupFieldType.SPL_DEFAULT_TEXT);
	}
	
	public boolean hasExec() {
		return existsAndNotEmptyAttr(SetupFieldType.SPL_EXEC);
	}
	
	public boolean hasHintsService() {
		return existsAndNotEmptyAttr(SetupFieldType.SPL_HINTS_SERVICE);
	}
	
	public boolean hasSug() {
		// False only when a non-empty row was set through setRowValue without a Sug entry;
		// otherwise getRowValue guarantees one.
		return getRowValue().get(SUG) != null;
	}
	
	public boolean isHints() {
		// Case-sensitive, unlike isShowImage: "yes" or "YES" leave hints off.
		return "Yes".equals(getResolvedAttrValue(SetupFieldType.SPL_HINTS));
	}
	
	public boolean isShowImage() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.SPL_SHOW_IMAGE));
	}
	
	public void setHintsTable(TelbetixTable hintsTable) {
		this.hintsTable = hintsTable;
	}
	
	public void setRowValue(Row rowValue) {
		this.rowValue = rowValue;
	}
	
	public void setRowDefaultValue() {
		if (rowValue == null) {
			rowValue = new Row(new HashMap<>());
		}
		if (hasDefaultText()) {
			// Overwrites any existing suggestion with one whose third value is the default text,
			// or with a blank object when no default text is set.
			rowValue.put(SUG, new TelbetixObject("", "", getDefaultText()));
		} else {
			rowValue.put(SUG, new TelbetixObject());
		}
	}
	
	public void setSearchValue(String searchValue) {
		// A null search value is stored as an empty string, so getSearchValue never returns null
		// after this setter runs.
		this.searchValue = searchValue == null ? "" : searchValue;
	}
}
