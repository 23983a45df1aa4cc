/*
 * Backs a table view: it turns setup attributes into per-instance settings for sorting, totals,
 * column filters and column widths, and answers rendering questions about cells, headers and group
 * rows. The data table comes from getData(). The resolve methods read the table's columns, so data
 * must be set before they run. isAtLeastOneColumnHasTotal/Average/Count and setFilteredRows read
 * columnTotalValue, so resolveColumnTotalAndCount must run first. When the filtered row list
 * changes, setFilteredRows drops group header and footer rows, rebuilds the footer totals and
 * regroups the remaining rows. Many cell-rendering checks are passed straight to BoxExbUtil.
 */
package it.zenviro.comp.matrix;

import com.telbetix.debug.DebugInfoType;
import com.telbetix.grouping.GroupComponent;
import com.telbetix.grouping.GroupHelper;
import com.telbetix.grouping.GroupedTable;
import com.telbetix.util.BoxExbUtil;

import it.zenviro.comp.CacheComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.comp.UITelbetixTable;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.box.BoxObject;
import it.zenviro.transformer.layout.NodeLayout;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Matrix extends TelbetixDataComponent implements GroupComponent, CacheComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * viewMode holds one of these two values; isExbView and isInpView compare against them.
	 */
	private static final int EXB_MODE = 0;
	private static final int INP_MODE = 1;

	/**
	 * Matches a single-quoted value that starts the string or follows whitespace or '!', and that
	 * ends the string or is followed by whitespace. For example, "!'AB%'" matches as a whole.
	 * group() returns the whole match with its delimiters, and handleQuotedFilter strips them.
	 */
	private static final Pattern FILTER_PATTERN = Pattern.compile("(?:^|\\s|!)'([^']*?)'(?:$|\\s)");

	private Row selectedRow;
	private List<Row> selectedRows;

	/**
	 * Applies a quoted filter to a cell's code or text, ignoring case. It takes the text between
	 * the first and last quote of the match. A leading and trailing % means contains, a leading %
	 * means ends-with, a trailing % means starts-with, and no % means an exact match. Example:
	 * "'AB%'" against code "abc" removes the % to give "AB", then "abc" starts with "ab", so the
	 * result is true.
	 */
	static boolean handleQuotedFilter(String filterAsString, TelbetixObject so, String filterAsStringValOrVal) {
		// It starts with ', then inside we may have more single quotes. For this reason
		// first index of ' from begin if the starting delimiter
		// while last index of ' is the final delimiter.
		// For instance: MDLSTATO LIKE '''2024%'
		String filterVal = filterAsStringValOrVal.substring(filterAsStringValOrVal.indexOf("'") + 1,
				filterAsStringValOrVal.lastIndexOf("'"));
		boolean ris;
		// Negation is read from the whole filter string, not from the match, so the '!' must be
		// its very first character.
		boolean negateFilter = filterAsString.startsWith("!");

		String codice = so.getCodice();
		// An empty quoted value ("''") matches cells whose code is null or blank, or whose text is
		// empty.
		if (filterVal.isEmpty()) {
			boolean isValid = codice == null || codice.trim().isEmpty()
					|| (so.getTesto() != null && so.getTesto().isEmpty());
			ris = negateFilter ? !isValid : isValid;
		} else {
			boolean startWithPerc = filterVal.startsWith("%");
			boolean endsWithPerc = filterVal.endsWith("%");
			// Every % is removed here, including inner ones. The exact-match branch below compares
			// filterVal instead, so any inner % stays in that comparison.
			String adjustedFilter = filterVal.replaceAll("%", "");
			boolean isValid;
			if (startWithPerc && endsWithPerc) {
				isValid = (codice != null && StringUtils.containsIgnoreCase(codice, adjustedFilter))
						|| (so.getTesto() != null && StringUtils.containsIgnoreCase(so.getTesto(), adjustedFilter));
			} else if (startWithPerc) {
				isValid = (codice != null && codice.toLowerCase().endsWith(adjustedFilter.toLowerCase()))
						|| (so.getTesto() != null && so.getTesto().toLowerCase().endsWith(adjustedFilter.toLowerCase()));
			} else if (endsWithPerc) {
				isValid = (codice != null && codice.toLowerCase().startsWith(adjustedFilter.toLowerCase()))
						|| (so.getTesto() != null && so.getTesto().toLowerCase().startsWith(adjustedFilter.toLowerCase()));
			} else {
				isValid = (codice != null && codice.equalsIgnoreCase(filterVal))
						|| (so.getTesto() != null && so.getTesto().equalsIgnoreCase(filterVal));
			}
			ris = negateFilter ? !isValid : isValid;
		}
		return ris;
	}

	/**
	 * Three states: true or false is an explicit choice, and null makes hasGroups fall back to the
	 * setup attribute. It starts as false, so the attribute is consulted only after null is
	 * assigned.
	 */
	private Boolean columnsGroupsActive = false;

	private boolean columnsTotalsActive = false;

	private boolean columnsSortActive = false;

// key is the matrix field name.
// value is the total operation (SUM, AVG, COUNT)
	private Map<String, String> columnTotalValue;

	/**
	 * Maps a column name to true when that column sorts descending. resolveColumnDftSort rebuilds
	 * it in setup order.
	 */
	private Map<String, Boolean> columnSortValue;

	/**
	 * Only stored and returned by setColumnFilterValue/getColumnFilterValue; no filtering in this
	 * class reads it.
	 */
	private String dummyColumnFilterValue = "";

	/**
	 * Filled by resolveColumnColsWidth, and only with columns that exist and are not hidden.
	 */
	private Map<String, Integer> columnColsWidth;

	private String columnCode;

	private List<NodeLayout<LinkedList<BoxObject>>> layouts;

	private List<Column> currentVisibleColumns;

	private Iterator<Column> currentVisibleColumnsIterator;

	private Iterator<TelbetixObject> currentIterator;

	/**
	 * Stays -1 until setCurrentRow is called.
	 */
	private int currentRow = -1;

	private int viewMode = EXB_MODE;

	private int rowsPerPage;

	/**
	 * Totals row computed in setFilteredRows and read by footerColumnValue.
	 */
	private Row footerRow;

	private List<Row> filteredRows;

	/**
	 * Exposed through getCache for CacheComponent; nothing in this class adds entries.
	 */
	private final Map<Object, TelbetixTable> cache = new HashMap<>();

	public Matrix() {
		super();
	}

	public Matrix(String id) {
		super(id);
	}

	public List<Row> getFilteredRows() {
		return filteredRows;
	}

	/**
	 * Recomputation happens when totals are active or the filtered count differs from the full row
	 * count. Example: 10 data rows filtered down to 4. If the counts match and totals are off, the
	 * given list is kept unchanged.
	 */
	public void setFilteredRows(List<Row> filteredRows) {
		this.filteredRows = filteredRows;
		if (null != this.filteredRows) {
			// Recalculate the footers after filtering
			if (isColumnsTotalsActive()
					|| this.filteredRows.size() != getData().getRows().size()) {
				// Group header and footer rows are removed first, so they are not summed into the
				// footer and not duplicated when the rows are regrouped.
				this.filteredRows = this.filteredRows.stream().filter(c -> !isHeaderRow(c) && !isFooterRow(c)).collect(Collectors.toList());
				if (isColumnsTotalsActive()) {
					this.footerRow = new Row(TelbetixDataComponent.calculateFooterRow((getData()), this.columnTotalValue,
							this.filteredRows));
				}
				// For grouped data, the group header and footer rows are rebuilt around the
				// remaining rows, with totals included when they are active.
				if (getData() instanceof GroupedTable) {
					this.filteredRows = GroupHelper.regroupRows(this.columnTotalValue, (GroupedTable) getData(),
							this.filteredRows, columnsTotalsActive, true);
				}
			}
		} else {
			// A null list clears the footer, so footerColumnValue then returns null.
			this.footerRow = null;
		}
	}

	/**
	 * Returns "" for null and the canonical form for non-image objects. An image with a badge
	 * whose code has more than three ';' parts keeps only the first three, e.g. "A;B;C;D" becomes
	 * "A;B;C". Other images return the full code.
	 */
	public static String getCellImageName(TelbetixObject telbetixObject) {
		if (null == telbetixObject) {
			return "";
		}

		if (telbetixObject.isImage()) {
			String codice = telbetixObject.getCodice();
			if (telbetixObject.objHasImageBadge()) {
				String[] split = codice.split(";");
				if (split.length > 3) {
					return split[0] + ";" + split[1] + ";" + split[2];
				}
			}
			return codice;
		}
		return telbetixObject.getCanonicalForm();
	}

	public static String getImageLibrary(TelbetixObject so) {
		return BoxExbUtil.getImageLibrary(so);
	}

	public static boolean renderButton(TelbetixObject so) {
		return BoxExbUtil.renderButton(so);
	}

	public static boolean renderCommandLink(TelbetixObject so) {
		return BoxExbUtil.renderCommandLink(so);
	}

	public boolean addCssClass(TelbetixObject telbetixObject) {

		// Only buttons get the extra class, and only when their icon is not in the "J4;WEBICO;"
		// family.
		return telbetixObject.isButton() && !buttonIcon(telbetixObject).startsWith("J4;WEBICO;");
	}

	public String buttonIcon(TelbetixObject so) {
		return BoxExbUtil.buttonIcon(so);
	}

	/**
	 * When the flag is null, the toggle starts from hasGroups(), which then reads the setup
	 * attribute, so the configured default is inverted.
	 */
	public void changeColumnsGroupsState() {
		if (this.columnsGroupsActive == null) {
			this.columnsGroupsActive = !hasGroups();
		} else {
			this.columnsGroupsActive = !isColumnsGroupsActive();
		}
	}

	public boolean columnSortDescend(String colName) {
		boolean descend = false;
		// The check avoids unboxing a missing map entry; unsorted columns report ascending
		// (false).
		if (getColumnHasSort(colName)) {
			descend = columnSortValue.get(colName);
		}
		return descend;
	}

	public TelbetixObject footerColumnValue(String colName) {
		if (null != footerRow && null != footerRow.get(colName)) {
			return footerRow.get(colName);
		}
		return null;
	}

	/**
	 * Builds CSS classes from the grouping marker of a row. Example: parametro "FOOTER" with level
	 * code "1" gives "GR-FOOTER GR-FOOTER-LEV1". Rows without the marker get "".
	 */
	public String getGroupedCellClass(Row myRow) {
		String styleClass = "";
		if (null != myRow) {
			if (myRow.containsKey("groupingRowColumnCode")) {
				TelbetixObject type = myRow.get("groupingRowColumnCode");
				styleClass = "GR-" + type.getParametro();
				TelbetixObject lev = myRow.get("groupingRowColumnCodeLevel");
				if (null != lev) {
					styleClass += " GR-" + type.getParametro() + "-LEV" + lev.getCodice();
				}
			}
		}
		return styleClass;
	}

	public String getBtnText(TelbetixObject so) {
		return BoxExbUtil.getBtnText(so);
	}

	public String getBtnTooltip(TelbetixObject so) {
		return BoxExbUtil.getBtnTooltip(so);
	}

	public String getColumnCode() {
		return columnCode;
	}

	public Map<String, Integer> getColumnColsWidth() {
		return columnColsWidth;
	}

	public final String getColumnFilterValue() {
		return dummyColumnFilterValue;
	}

	public Boolean getColumnHasAverage(String colName) {
		return TelbetixDataComponent.getColumnHasAverage(columnTotalValue, colName);
	}

	public Boolean getColumnHasCount(String colName) {
		return TelbetixDataComponent.getColumnHasCount(columnTotalValue, colName);
	}

	public Boolean getColumnHasSort(String colName) {
		if (null != columnSortValue && null != columnSortValue.get(colName)) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public Boolean getColumnHasTotal(String colName) {
		return TelbetixDataComponent.getColumnHasTotal(columnTotalValue, colName);
	}

	public Map<String, Boolean> getColumnSortValue() {
		return columnSortValue;
	}

	/**
	 * Once any custom width is configured, only the map is consulted, so unlisted columns get
	 * null. Otherwise a bar column's width is its integer precision times 5 (e.g. "20" gives 100),
	 * and parseInt throws on non-numeric precision.
	 */
	public Integer getColumnWidth(Column col) {
		if (null != columnColsWidth && !columnColsWidth.isEmpty()) {
			return columnColsWidth.get(col.getCode());
		}

		if (col.getColumnObject().isBar()) {
			return Integer.parseInt(col.getIntegerPrecision()) * 5;
		}

		return null;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.MAT;
	}

	public Iterator<TelbetixObject> getCurrentIterator() {
		return currentIterator;
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public List<Column> getCurrentVisibleColumns() {
		return currentVisibleColumns;
	}

	public Iterator<Column> getCurrentVisibleColumnsIterator() {
		return currentVisibleColumnsIterator;
	}

	@Override
	public String getDebugInfo() {
		if (null != getData()) {
			return getData().getDebugInfo();
		}
		return null;
	}

	public NodeLayout<LinkedList<BoxObject>> getDefaultLayout() {
		// The first layout in the list is treated as the default; an empty or null list gives
		// null.
		return (layouts != null && layouts.size() > 0) ? layouts.get(0) : null;
	}

	public String getDftGroup() {
		return getResolvedAttrValue(SetupFieldType.EXB_DFT_GROUP);
	}

	public String getHeaderCellClass(Column column) {
		if (column != null) {
			TelbetixObject telbetixObject = column.getColumnObject();
			if (null != telbetixObject && null != telbetixObject.getTelbetixClass()
					&& telbetixObject.getTelbetixClass().getTipo().equals("NR")) {
				return "numberCell";
			}
		}
		return "";
	}

	public String getCellAlignment(Column column) {
		if (column != null) {
			TelbetixObject telbetixObject = column.getColumnObject();
			if (null != telbetixObject && null != telbetixObject.getTelbetixClass()
					&& telbetixObject.getTelbetixClass().getTipo().equals("NR")) {
				return "right";
			}
		}
		return "left";
	}

	public String getHeaderIconName(Column column) {
		return column.getCanonicalForm();
	}

	public String getImgField() {
		return getResolvedAttrValue(SetupFieldType.EXB_IMG_FIELD);
	}

	public List<NodeLayout<LinkedList<BoxObject>>> getLayout() {
		return layouts;
	}

	@Override
	public List<TelbeTixMessage> getMessages() {
		return (null != getData()) ? getData().getMessages() : null;
	}

	public String getMobileCellStyle() {
		return getResolvedAttrValue(SetupFieldType.EXB_CELL_STYLE);
	}

	@Override
	public String getRowObject() {
		if (null != getData()) {
			return getData().getRowObject();
		}
		return null;
	}

	public Integer getRowsPerPage() {
		return rowsPerPage;
	}

	public Row getSelectedRow() {
		return selectedRow;
	}

	/**
	 * Reads the cell for columnCode from the selected row. A non-empty column code therefore
	 * requires a selected row to be set.
	 */
	public TelbetixObject getSelectedTelbetixObject() {
		String c = getColumnCode();
		Row r = getSelectedRow();
		TelbetixObject o = null;

		if (null != c && !c.isEmpty()) {
			o = r.get(c);
		}

		return o;
	}

	/**
	 *
	 * @return (int) n riga di default selezionata SelectRow="nr riga" sulla vista da
	 *         attivare
	 */
	public int getSelectRow() {
		// Returns -1 both when the attribute is absent and when it is not an integer.
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SELECT_ROW)) {
			try {
				return Integer.parseInt(getResolvedAttrValue(SetupFieldType.EXB_SELECT_ROW));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	public Boolean getSelFirst() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SEL_FIRST)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SEL_FIRST));
		}
		return Boolean.FALSE;
	}

	@Override
	public Boolean getShowCmdBar() {
		// The command bar is hidden only by an explicit "No"; any other value, or none, shows it.
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SHOW_CMD_BAR) && "No".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SHOW_CMD_BAR))) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public Boolean getShowHeader() {
		// Header defaults to shown when unset, while icons below default to hidden.
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SHOW_HEADER)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SHOW_HEADER));
		}
		return Boolean.TRUE;
	}

	public Boolean getShowIcons() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_ICONE)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_ICONE));
		}
		return false;
	}

	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_TABLE;
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * The third constructor argument carries the code, then a space and the text when the text is
	 * present. Example: code "A01" with text "Red" gives "A01 Red". A null input gives an object
	 * with three empty strings.
	 */
	public TelbetixObject filterBy(TelbetixObject so) {
		return (so == null) ? new TelbetixObject("", "", "")
				: new TelbetixObject("", "", so.getCodice() + ((so.getTesto()) != null ? " " + so.getTesto() : ""));
	}

	/**
	 * A null value or a null or empty filter matches everything. The value must be a
	 * TelbetixObject and the filter a String, or the casts fail. A quoted filter goes to
	 * handleQuotedFilter. Any other filter is a locale-aware, case-insensitive substring test
	 * against the code or the text, e.g. "Ab" matches code "xaby".
	 */
	public boolean handleFilter(Object v, Object filter, Locale locale) {
		boolean ris = true;
		if (filter != null && v != null && !((String) filter).isEmpty()) {
			String filterAsString = (String) filter;
			TelbetixObject so = (TelbetixObject) v;
			Matcher m = FILTER_PATTERN.matcher(filterAsString);
			// The pattern has exactly one capturing group, so the outcome depends on find().
			if (m.find() && m.groupCount() == 1) {
				ris = handleQuotedFilter(filterAsString, so, m.group());
			} else {
				String filterValue = filterAsString.toLowerCase(locale);
				// The code is dereferenced without a null check, so this path expects a non-null
				// code.
				ris = so.getCodice().toLowerCase(locale).contains(filterValue);
				if (so.getTesto() != null) {
					ris = ris || so.getTesto().toLowerCase(locale).contains(filterValue);
				}
			}
		}
		return ris;
	}

	/**
	 * Compares by text when both sides have text (a case-sensitive String.compareTo). Otherwise it
	 * compares progress-bar values when both are progress bars, and falls back to the objects' own
	 * compareTo.
	 */
	public int handleSort(Object s1, Object s2) {
		int ris = 0;
		TelbetixObject so1 = (TelbetixObject) s1;
		TelbetixObject so2 = (TelbetixObject) s2;
		if (so1.getTesto() != null && so2.getTesto() != null) {
			ris = so1.getTesto().compareTo(so2.getTesto());
		} else if (so1.isProgressBar() && so2.isProgressBar()) {
			ris = so1.getValueFromProgressBar().compareTo(so2.getValueFromProgressBar());
		} else {
			ris = so1.compareTo(so2);
		}
		return ris;
	}

	public boolean hasAction() {
		return !getDynamisms().isEmpty();
	}

	public boolean hasCustomWidth() {
		// Compares counts only: true when the number of configured widths equals the number of
		// visible columns.
		return columnColsWidth != null && !columnColsWidth.isEmpty()
				&& columnColsWidth.keySet().size() == getData().getVisibleColumns().size();
	}

	public boolean hasAtLeastOneColumnWithCustomWidth() {
		return columnColsWidth != null && !columnColsWidth.isEmpty()
				&& columnColsWidth.keySet().size() > 0;
	}

	public boolean hasScrollable() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SCROLLABLE)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SCROLLABLE));
		}
		return false;
	}

	public boolean hasForceOneLine() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_FORCE_ONE_LINE)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_FORCE_ONE_LINE));
		}
		return true;
	}

	public String scrollHeight() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SCROLL_HEIGHT)) {
			return getResolvedAttrValue(SetupFieldType.EXB_SCROLL_HEIGHT);
		}
		return "";
	}

	public String scrollWidth() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_SCROLL_WIDTH)) {
			return getResolvedAttrValue(SetupFieldType.EXB_SCROLL_WIDTH);
		}
		return "";
	}

	public String fixedTRow() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_FIXED_T_ROW)) {
			return getResolvedAttrValue(SetupFieldType.EXB_FIXED_T_ROW);
		}
		return "";
	}

	public boolean hasDftGroup() {
		return existsAndNotEmptyAttr(SetupFieldType.EXB_DFT_GROUP)
				&& !getResolvedAttrValue(SetupFieldType.EXB_DFT_GROUP).isEmpty();
	}

	public boolean hasDftTotal() {
		return existsAndNotEmptyAttr(SetupFieldType.EXB_DFT_TOTAL)
				&& !getResolvedAttrValue(SetupFieldType.EXB_DFT_TOTAL).isEmpty();
	}

	public boolean hasFilters() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SHOW_FILTER));
	}

	public boolean hasGroups() {
		// An explicit flag, even false, takes priority over the setup attribute.
		if (columnsGroupsActive != null) {
			return columnsGroupsActive;
		}
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SHOW_GROUP));
	}

	public boolean isDisableSwipe() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_DISABLE_SWIPE)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_DISABLE_SWIPE));
		}
		return false;
	}

	public boolean hasHeaderIcon(Column column) {
		if (getShowIcons() && null != column && null != column.getOgg() && !"".equals(column.getOgg())
				&& column.isTelbetixClassDefined()) {
			return true;
		}
		return false;
	}

	public boolean hasImage() {
		return existsAndNotEmptyAttr(SetupFieldType.EXB_IMG_FIELD);
	}

	public Boolean hasLayoutImage() {
		// The && chain is the whole ternary condition. The "hasImage" string goes through
		// Boolean.valueOf, so only "true" in any case yields true.
		return (getDefaultLayout() != null) && (getDefaultLayout().getAttributes() != null)
				&& getDefaultLayout().getAttributes().get("hasImage") != null
						? Boolean.valueOf((String) getDefaultLayout().getAttributes().get("hasImage"))
						: Boolean.FALSE;

	}

	public boolean hasRowsPerPage() {
		return existsAndNotEmptyAttr(SetupFieldType.EXB_ROWS_PER_PAGE);
	}

	public boolean hasVisibility(Column column) {
		if (null != column && !column.isHidden()) {
			return true;
		}
		return false;
	}

	public boolean isColumnsGroupsActive() {
		return columnsGroupsActive != null && columnsGroupsActive;
	}

	public boolean isColumnsSortActive() {
		return columnsSortActive;
	}

	public boolean isColumnsTotalsActive() {
		return columnsTotalsActive;
	}

	public boolean isEnableSort() {
		// A default grouping turns sorting off whatever the sort setting says; without either
		// setting, sorting is on.
		if (isGroupingActive()) {
			return false;
		}
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_ENABLE_SORT)) {
			return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_ENABLE_SORT));
		}
		return true;
	}

	public boolean isExbView() {
		return viewMode == EXB_MODE;
	}

	public boolean isFiltered() {
		// True when any column, visible or not, carries a non-blank filter value.
		return getData().getColumns().stream()
				.anyMatch(c -> null != c.getColumnFilterValue() && !c.getColumnFilterValue().trim().isEmpty());
	}

	public boolean isGlobalFilter() {
		// Both raw attribute values must be "Yes", without the resolution step the other getters
		// use.
		return "Yes".equalsIgnoreCase(getAttrValue(SetupFieldType.EXB_SHOW_FILTER))
				&& "Yes".equalsIgnoreCase(getAttrValue(SetupFieldType.EXB_GLOBAL_FILTER));
	}

	public boolean isGroupingActive() {
		return existsAndNotEmptyAttr(SetupFieldType.EXB_DFT_GROUP);
	}

	public boolean isHeaderRow(Row row) {
		return GroupHelper.isHeaderRow(row);
	}

	public boolean isFooterRow(Row row) {
		// A row is a footer when its grouping marker's parametro is "FOOTER".
		if (row != null && row.containsKey("groupingRowColumnCode")) {
			return "FOOTER".equals(row.get("groupingRowColumnCode").getParametro());
		}
		return false;
	}

	public boolean isInpView() {
		return viewMode == INP_MODE;
	}

	public boolean isSelectable() {
		return !getDynamisms().isEmpty();
	}

	public boolean isShowTotal() {
		return existsAndNotEmptyAttr(SetupFieldType.EXB_SHOW_TOTAL)
				&& "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SHOW_TOTAL));
	}

	public boolean isViewAsGrid() {
		return !"No".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_VIEW_AS_GRID));
	}

	public boolean objHasIcon(TelbetixObject ogg) {
		// getTelbetixClass() is dereferenced, so a non-null object must have a class; objHasImage
		// has the same requirement.
		if (null != ogg && "J4;ICO".equals(ogg.getTelbetixClass().getCanonicalForm())) {
			return true;
		}
		return false;
	}

	public boolean objHasImage(TelbetixObject ogg) {
		if (null != ogg && "J4;IMG".equals(ogg.getTelbetixClass().getCanonicalForm())) {
			return true;
		}
		return false;
	}

	public boolean objIsDate(TelbetixObject telbetixObjectSelected) {

		// Type "D8" counts as a date only when the code is non-empty; the code must not be null.
		if (telbetixObjectSelected != null && !telbetixObjectSelected.getCodice().isEmpty()) {
			String t = telbetixObjectSelected.getTipo();
			if ("D8".equals(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilt on every call from "COL=width|COL2=width". Entries with no '=' or a leading '=' are
	 * skipped, unknown or hidden columns are skipped, and a non-numeric width throws
	 * NumberFormatException. Example: "A=100|=3|B=50" gives {A=100, B=50} when both columns are
	 * visible.
	 */
	public void resolveColumnColsWidth() {
		columnColsWidth = new LinkedHashMap<String, Integer>();

		if (existsAndNotEmptyAttr(SetupFieldType.EXB_COLS_WIDTH)) {
			String colsWidth = getResolvedAttrValue(SetupFieldType.EXB_COLS_WIDTH);
			String[] split = colsWidth.split("\\|");

			for (String s : split) {
				int equalsPos = s.indexOf("=");
				if (equalsPos > 0) {
					String colName = s.substring(0, equalsPos);
					String width = s.substring(equalsPos + 1);

					if (getData().getColumnByName(colName) != null && !getData().getColumnByName(colName).isHidden()) {
						columnColsWidth.put(colName, Integer.parseInt(width));
					}
				}
			}
		}
	}

	/**
	 * "Label" keeps only the first placeholder, "Value" only the second, and any other value gives
	 * both. A null argument throws in the switch.
	 */
	public String getGroupLabelTemplate(String groupLabelDisplay) {
		String r;
		switch (groupLabelDisplay) {
		case "Label":
			r = "{0}";
			break;
		case "Value":
			r = "{1}";
			break;
		default:
			r = "{0} = {1}";
		}
		return r;
	}

	/**
	 * Parses "COL|COL2,D"; a column is descending only when the text after its first comma is
	 * exactly "D". Example: "DATA,D|NOME" gives {DATA=true, NOME=false}. This method only ever
	 * sets columnsSortActive to true, so an empty setting leaves the previous flag.
	 */
	public void resolveColumnDftSort() {
		String dftSort;
		columnSortValue = new LinkedHashMap<String, Boolean>();
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_DFT_SORT)
				&& !getResolvedAttrValue(SetupFieldType.EXB_DFT_SORT).isEmpty()) {
			columnsSortActive = true;
			dftSort = getResolvedAttrValue(SetupFieldType.EXB_DFT_SORT);
			List<String> columnsToSort = new ArrayList<>();
			// The list created above is replaced immediately by the split result.
			columnsToSort = Arrays.asList(dftSort.split("\\|"));
			for (int i = 0; i < columnsToSort.size(); i++) {
				String colToSort = columnsToSort.get(i);
				Boolean descend = false;
				String field = colToSort;
				int commaPos = colToSort.indexOf(",");
				if (commaPos > 0) {
					field = colToSort.substring(0, commaPos);
					commaPos++;
					descend = colToSort.substring(commaPos).equals("D");
				}
				// A repeated column name keeps its last direction.
				columnSortValue.put(field, descend);
			}
		}
	}

	/**
	 * Sets the column filter values from the filters configured in the setup.
	 */
	public void resolveColumnFilter() {
		// Expects entries "FIELD;OP;VALUE" separated by '|'; parts beyond the third are ignored.
		// Example: "STATO;EQ;10|QTA;GT;5" sets only STATO's filter to "10". Unknown fields are
		// skipped.
		String filters = null;
		if (null != getData()) {
			if (existsAndNotEmptyAttr(SetupFieldType.EXB_FILTER)) {
				filters = getResolvedAttrValue(SetupFieldType.EXB_FILTER);
				if (null != filters && !"".equals(filters.trim())) {
					String[] columnFilters = filters.split("\\|");
					Arrays.stream(columnFilters)
							// Only EQ filters are applied
							.map(columnFilter -> columnFilter.split(";"))
							.filter(fieldOpValue -> fieldOpValue.length >= 3 && fieldOpValue[1].equals("EQ"))
							.forEach(fieldOpValue -> {
								if (null != getData().getColumnByName(fieldOpValue[0])) {
									getData().getColumnByName(fieldOpValue[0]).setColumnFilterValue(fieldOpValue[2]);
								}
							});
				}
			}
		}
	}

	/**
	 * Parses "OP(FIELD)|OP(FIELD)". The operation is the text before '(' and the field runs to ')'
	 * or to the end. Example: "SUM(IMPORTO)|AVG(QTA" gives {IMPORTO=SUM, QTA=AVG}. Each entry must
	 * contain '(', or substring throws. The totals flag comes from the show-total setting,
	 * independently of this list.
	 */
	public void resolveColumnTotalAndCount() {
		String dftTotal;

		columnTotalValue = new HashMap<String, String>();
		columnsTotalsActive = isShowTotal();

		if (hasDftTotal()) {
			dftTotal = getResolvedAttrValue(SetupFieldType.EXB_DFT_TOTAL);

			List<String> columnOperations = new ArrayList<>();
			columnOperations = Arrays.asList(dftTotal.split("\\|"));

			for (int i = 0; i < columnOperations.size(); i++) {
				String operation = columnOperations.get(i).substring(0, columnOperations.get(i).indexOf("("));

				String field = columnOperations.get(i).substring((columnOperations.get(i).indexOf("(") + 1),
						(columnOperations.get(i).indexOf(")") > 0) ? columnOperations.get(i).indexOf(")")
								: columnOperations.get(i).length());

				// A field listed twice keeps its last operation.
				columnTotalValue.put(field, operation);
			}
		}
	}

	public void setColumnCode(String columnCode) {
		this.columnCode = columnCode;
	}

	public void setColumnFilterValue(String columnFilterValue) {
		this.dummyColumnFilterValue = columnFilterValue;
	}

	public void setColumnsGroupsActive(Boolean columnsGroupsActive) {
		this.columnsGroupsActive = columnsGroupsActive;
	}

	public void setColumnsSortActive(boolean columnsSortActive) {
		this.columnsSortActive = columnsSortActive;
	}

	public void setCurrentIterator(Iterator<TelbetixObject> currentIterator) {
		this.currentIterator = currentIterator;
	}

	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}

	public void setCurrentVisibleColumns(List<Column> currentVisibleColumns) {
		this.currentVisibleColumns = currentVisibleColumns;
	}

	public void setCurrentVisibleColumnsIterator(Iterator<Column> currentVisibleColumnsIterator) {
		this.currentVisibleColumnsIterator = currentVisibleColumnsIterator;
	}

	@Override
	public void setData(UITelbetixTable uiTable) {
		super.setData(uiTable);
		// The table gets a reference back to this component each time data is set.
		uiTable.setComponent(this);
	}

	public void updateData() {
		// Re-runs setData with the current table so the back-reference is registered again.
		setData(getData());
	}

	public void setExbView() {
		viewMode = EXB_MODE;
	}

	public void setInpView() {
		viewMode = INP_MODE;
	}

	public void setLayouts(List<NodeLayout<LinkedList<BoxObject>>> layout) {
		this.layouts = layout;
	}

	public void setSelectedRow(Row selectedRow) {
		this.selectedRow = selectedRow;
	}

	public Map<String, String> getColumnTotalValue() {
		return columnTotalValue;
	}

	public boolean isAtLeastOneColumnHasTotal() {

		// Only visible columns count. Wrapping the single stored operation in a list makes
		// contains an equality test with "SUM"; the AVG and COUNT variants below work the same
		// way.
		for (Column column : getData().getVisibleColumns()) {
			if (columnTotalValue.containsKey(column.getCode())) {
				if (Arrays.asList(columnTotalValue.get(column.getCode())).contains("SUM")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAtLeastOneColumnHasAverage() {

		for (Column column : getData().getVisibleColumns()) {
			if (columnTotalValue.containsKey(column.getCode())) {
				if (Arrays.asList(columnTotalValue.get(column.getCode())).contains("AVG")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAtLeastOneColumnHasCount() {

		for (Column column : getData().getVisibleColumns()) {
			if (columnTotalValue.containsKey(column.getCode())) {
				if (Arrays.asList(columnTotalValue.get(column.getCode())).contains("COUNT")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isMultiSelect() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_MULTI_SELECT));
	}

	@Override
	public List<Row> getSelectedRows() {
		return selectedRows;
	}

	@Override
	public void setSelectedRows(List<Row> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public String getPaginatorPosition() {
		if (existsAndNotEmptyAttr(SetupFieldType.EXB_PAGINATOR_POS)) {
			// The configured position is lowercased; "top" is the default.
			return getResolvedAttrValue(SetupFieldType.EXB_PAGINATOR_POS).toLowerCase();
		}
		return "top";
	}

	public void setRowsPerPage(Integer rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	@Override
	public List<Column> getGroupsColumns() {
		return GroupHelper.getGroupsColumns(this);
	}

	@Override
	public void setGroupsColumns(List<Column> l) {
		GroupHelper.setGroupsColumns(l, this);
	}

	public boolean isAtLeastOneColumnHasCmp() {
		if (getData() != null) {
			// True when any visible column has a non-blank cmp value; no data gives false.
			return getData().getVisibleColumns().stream().map(c -> c.getCmp())
					.anyMatch(cmp -> cmp != null && !cmp.trim().isEmpty());
		} else {
			return false;
		}
	}

	public boolean isDraggableColumns() {
		// Column dragging is turned off whenever a default grouping is configured.
		return !hasDftGroup();
	}

	public boolean isShowGrid() {
		// The grid is hidden only by an explicit "No".
		return !existsAndNotEmptyAttr(SetupFieldType.EXB_SHOW_GRID) || !"No".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_SHOW_GRID));
	}

	@Override
	public Map<Object, TelbetixTable> getCache() {
		return cache;
	}

	@Override
	public DebugInfoType getDebugInfoType() {
		if (null != getData()) {
			return getData().getDebugInfoType();
		}
		return null;
	}

	@Override
	public boolean isDraggable() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.EXB_DRAG));
	}

	@Override
	public String getDropMode() {
		return getResolvedAttrValue(SetupFieldType.EXB_DROP_MODE);
	}

}
