/*
 * Reads the box component's setup attributes (columns, paging, selection, sorting, swipe, drag and
 * drop) into typed values. It also holds view state that other code sets: layouts, selected row or
 * rows, decoded fields, sort column, row-object menu and debug text. Debug info and row object are
 * taken from the attached data and are null when no data is set. getColumnSortValue returns null
 * until resolveColumnDftSort has run, and columnsSortActive only turns true through that method or
 * the setter.
 */
package it.zenviro.comp.box;

import com.telbetix.util.BoxExbUtil;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.LayoutContainer;
import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.box.BoxObject;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Box extends TelbetixDataComponent implements LayoutContainer {

  private String layoutDebug;
  private Map<String, Boolean> columnSortValue;

  private boolean columnsSortActive = false;

  private static final long serialVersionUID = 1L;
  private String sortColumn;

  private List<TelbetixObject> decodedFields;// lista di TelbetixObject relativa ai campi del layout.

  /**
   * Splits the code on ";" with a limit of 5 and returns the fifth piece, so separators after the
   * fourth stay in the result: "A;B;C;D;E;F" gives "E;F". The code must hold at least four ";" or
   * the index 4 lookup throws ArrayIndexOutOfBoundsException.
   */
  public static String buttonFun(TelbetixObject telbetixObjectSelected) {
    return telbetixObjectSelected.getCodice().split(";", 5)[4];
  }

  public String buttonIcon(TelbetixObject so) {
    return BoxExbUtil.buttonIcon(so);
  }

  public static String buttonTooltip(TelbetixObject so) {
    return BoxExbUtil.getBtnTooltip(so);
  }

  public static String getImageLibrary(TelbetixObject so) {
    return BoxExbUtil.getImageLibrary(so);
  }

	/**
	 * Returns false for a null object, otherwise true only when the class canonical form equals
	 * "J4;ICO" exactly, with case counting.
	 */
	public static boolean hasIcon(TelbetixObject ogg) {
		return (null != ogg && "J4;ICO".equals(ogg.getTelbetixClass().getCanonicalForm()));
	}

	private String extendedDebug = "";

	private List<NodeLayout<LinkedList<BoxObject>>> layouts;

	private TelbetixTreeNode defaultRowObjectMenu;
	private Row selectedRow;

	private List<Row> selectedRows;

	public Box() {
		super();
	}

	public Box(String id) {
		super(id);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.BOX;
	}

	public String getBtnText(TelbetixObject so) {
		return BoxExbUtil.getBtnText(so);
	}

	/**
	 * Falls back to "3" when the resolved value is null, empty or "0". Any other text, even a
	 * non-numeric one, is returned unchanged.
	 */
	public String getDataGridColumns() {
		String cols = this.getResolvedAttrValue(SetupFieldType.BOX_COLS);
		if (null == cols || "".equals(cols) || "0".equals(cols))
			cols = "3";
		return cols;
	}


	@Override
	public String getDebugInfo() {
		if(null != this.getData())
			return this.getData().getDebugInfo();
		return null;
	}


	/**
	 * Returns the first layout, or null when the list is unset or empty.
	 */
	public NodeLayout<LinkedList<BoxObject>> getDefaultLayout() {
		return this.layouts != null && this.layouts.size() > 0 ? this.layouts.get(0) : null;
	}

	@Override
	public TelbetixTreeNode getDefaultRowObjectMenu() {
		return this.defaultRowObjectMenu;
	}

	@Override
	public String getExtendedDebug() {
		return this.extendedDebug;
	}

	public String getLayoutName() {
		return this.getResolvedAttrValue(SetupFieldType.BOX_LAYOUT);
	}

	public List<NodeLayout<LinkedList<BoxObject>>> getLayouts() {
		return this.layouts;
	}

	/**
	 * Reads the unresolved attribute value and unboxes Integer.valueOf. A null or non-numeric
	 * value throws NumberFormatException, unlike getSelectRow, which catches it.
	 */
	public int getPageSize() {
		return Integer.valueOf(this.getAttrValue(SetupFieldType.BOX_PAGE_SIZE));
	}

	@Override
	public String getRowObject() {
		if(null != this.getData())
			return this.getData().getRowObject();
		return null;
	}

	/**
	 * Returns -1 when the attribute is absent or empty, and also when its resolved value is not an
	 * integer (after printing the trace).
	 */
	public int getSelectRow() {
		if(this.existsAndNotEmptyAttr(SetupFieldType.BOX_SELECT_ROW)) {
			try {
				return Integer.parseInt(this.getResolvedAttrValue(SetupFieldType.BOX_SELECT_ROW));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Returns Boolean.FALSE when the attribute is absent; otherwise the result is true only for
	 * "Yes" in any letter case.
	 */
	public Boolean getSelFirst() {
		if(this.existsAndNotEmptyAttr(SetupFieldType.BOX_SEL_FIRST)) {
			return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BOX_SEL_FIRST));
		}
		return Boolean.FALSE;
	}

	public Row getSelectedRow() {
		return selectedRow;
	}

	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_BOX;
	}

	public boolean isColumnsView() {
		return this.existsAndNotEmptyAttr(SetupFieldType.BOX_COLS);
	}

	public boolean isPaginator() {
		return this.existsAndNotEmptyAttr(SetupFieldType.BOX_PAGE_SIZE);
	}

	@Override
	public void setDefaultRowObjectMenu(TelbetixTreeNode defaultRowObjectMenu) {
		this.defaultRowObjectMenu = defaultRowObjectMenu;
	}

	@Override
	public void setExtendedDebug(String info) {
		this.extendedDebug = info;

	}

	public void setLayouts(List<NodeLayout<LinkedList<BoxObject>>> layouts) {
		this.layouts = layouts;
	}

	public void setSelectedRow(Row selectedRow) {
		this.selectedRow = selectedRow;
	}

	@Override
	public String getLayoutDebug() {
		return layoutDebug;
	}


	@Override
	public void setLayoutDebug(String info) {
		this.layoutDebug = info;
	}

	public Map<String, Boolean> getColumnSortValue() {
		return columnSortValue;
	}

	/**
	 * Replaces the map on every call, so entries from an earlier call are dropped. The format is
	 * entries split on "|", each "field" or "field,D". For example "NAME,D|AGE" gives {NAME=true,
	 * AGE=false}, with true meaning descending. The LinkedHashMap keeps that order, and a repeated
	 * field overwrites its value but keeps its first position. When the attribute is empty, the
	 * map stays empty and columnsSortActive keeps its previous value.
	 */
	public void resolveColumnDftSort() {
		columnSortValue = new LinkedHashMap<>();
		if (this.existsAndNotEmptyAttr(SetupFieldType.BOX_DFT_SORT) && !this.getResolvedAttrValue(SetupFieldType.BOX_DFT_SORT).isEmpty()) {
			columnsSortActive = true;
			String dftSort = this.getResolvedAttrValue(SetupFieldType.BOX_DFT_SORT);
			List<String> columnsToSort = Arrays.asList(dftSort.split("\\|"));
			columnsToSort.stream().forEach(colToSort -> {
				Boolean descend = false;
				String field = colToSort;
				// Only a comma after the first character splits the entry; with no comma or a
				// leading one, the whole entry is the field name. Any suffix other than exactly
				// "D" means ascending.
				int commaPos = colToSort.indexOf(",");
				if (commaPos > 0) {
					field = colToSort.substring(0, commaPos);
					commaPos += 1;
					descend = colToSort.substring(commaPos).equals("D");
				}
				columnSortValue.put(field, descend);
			});
		}
	}

	public boolean isColumnsSortActive() {
		return columnsSortActive;
	}

	public void setColumnsSortActive(boolean columnsSortActive) {
		this.columnsSortActive = columnsSortActive;
	}

	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;
	}

	public String getSortColumn() {
		return sortColumn;
	}

	public boolean isEnableSort() {
		if (this.existsAndNotEmptyAttr(SetupFieldType.BOX_ENABLE_SORT)) {
			return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BOX_ENABLE_SORT));
		}
		return false;
	}

	public String getBadgeCol() {
		return this.getResolvedAttrValue(SetupFieldType.BOX_BADGE_COL);
	}

	/**
	 * Uses the unresolved attribute value, unlike most of the other flags.
	 */
	public boolean isSwipeDisabled() {
		return "Yes".equalsIgnoreCase(this.getAttrValue(SetupFieldType.BOX_DISABLE_SWIPE));
	}

	public boolean isMultiSelect() {
		return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BOX_MULTI_SELECT));
	}

	/**
	 * The panel is needed when either multi-select or dragging is on.
	 */
	public boolean renderPanel() {
		return this.isMultiSelect() || this.isDraggable();
	}

	/**
	 * Selection is shown by default when the attribute is absent or empty; otherwise it is shown
	 * only for "Yes".
	 */
	public boolean isShowSelection() {
		return !this.existsAndNotEmptyAttr(SetupFieldType.BOX_SHOW_SELECTION) || "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BOX_SHOW_SELECTION));
	}
	/**
	 * @return the selectedRows
	 */
	@Override
	public List<Row> getSelectedRows() {
		// Creates an empty list lazily so this getter never returns null. A null passed to
		// setSelectedRows is replaced by a new empty list on the next call.
		if(selectedRows == null) {
			selectedRows = new LinkedList<Row>();
		}
		return selectedRows;
	}

	/**
	 * @param selectedRows the selectedRows to set
	 */
	@Override
	public void setSelectedRows(List<Row> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public List<TelbetixObject> getDecodedFields() {
		return decodedFields;
	}

	public void setDecodedFields(List<TelbetixObject> decodedFields) {
		this.decodedFields = decodedFields;
	}


	@Override
	public boolean isDraggable() {
		return "Yes".equalsIgnoreCase(this.getResolvedAttrValue(SetupFieldType.BOX_DRAG));
	}

	@Override
	public String getDropMode() {
		return this.getResolvedAttrValue(SetupFieldType.BOX_DROP_MODE);
	}

}
