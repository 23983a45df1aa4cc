/*
 * Base for UI components backed by a UITelbetixTable, with attribute-driven export switches and
 * static helpers that build a footer row of per-column aggregates. setData links the table back to
 * the component, which makes the table rebuild its formula columns and recompute formulas.
 * calculateFooterRow runs rowSum, rowCount and rowAVG over a list of rows and merges their
 * non-empty cells. Each of these is a stream reduction that builds a fresh row at every step. The
 * aggregation map goes from column code to SUM, COUNT or AVG, compared ignoring case.
 */
package it.zenviro.comp;

import it.zenviro.transformer.TelbetixDataStructure;
import it.zenviro.transformer.smeupobj.TelbetixClass;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;

public abstract class TelbetixDataComponent extends BasicTelbetixUIComponent {

  private static final long serialVersionUID = 1L;

  /**
   * Map key that, when mapped to SUM, makes getColumnHasTotal true for every column; the COUNT and
   * AVG checks look only at the column's own key.
   */
  public static final String ALL = "*ALL";
  public static final String SUM = "SUM";
  public static final String COUNT = "COUNT";
  public static final String AVERAGE = "AVG";
  public static final String MIN = "MIN";
  public static final String MAX = "MAX";

  UITelbetixTable data = null;

  private TelbetixTreeNode defaultRowObjectMenu;

  public List<TelbetixObject> originalVisibleColumns;
  private boolean hasAtleastOneGColumn;

  public TelbetixDataComponent() {
  }

  public TelbetixDataComponent(String id) {
	  super(id);
  }

  public UITelbetixTable getData() {
    return data;
  }

  /**
   * Expects a non-null table. setComponent on it rebuilds the columns map with the Formulas
   * attribute columns and recomputes formulas on every row, so the component must already answer
   * attribute lookups.
   */
  public void setData(UITelbetixTable data) {
    this.data = data;
    this.data.setComponent(this);
  }

  @Override
  public boolean showExportToExcel() {
    // An absent or empty ToExcel attribute means enabled; otherwise only Yes, ignoring case, keeps
    // it on, and any other text turns it off. ToPdf and ToTxt below follow the same rule.
    if (existsAndNotEmptyAttribute("ToExcel")) {
      return "Yes".equalsIgnoreCase(getResolvedAttributeValue("ToExcel"));
    }
    return true;
  }

  @Override
  public boolean showExportToPdf() {
    if (existsAndNotEmptyAttribute("ToPdf")) {
      return "Yes".equalsIgnoreCase(getResolvedAttributeValue("ToPdf"));
    }
    return true;
  }

  @Override
  public boolean showExportToTxt() {
    if (existsAndNotEmptyAttribute("ToTxt")) {
      return "Yes".equalsIgnoreCase(getResolvedAttributeValue("ToTxt"));
    }
    return true;
  }

  @Override
  public boolean showToolbarExportButton() {
    // Text export isn't counted: with Excel and PDF off and print disabled, the button hides even
    // if ToTxt is Yes.
    return showExportToExcel() || showExportToPdf() || isPrintEnabled();
  }

  @Override
  public Boolean getShowCmdBar() {
    return true;
  }

  /**
   * @return the defaultRowObjectMenu
   */
  public TelbetixTreeNode getDefaultRowObjectMenu() {
    return defaultRowObjectMenu;
  }

  /**
   * @param defaultRowObjectMenu the defaultRowObjectMenu to set
   */
  public void setDefaultRowObjectMenu(TelbetixTreeNode defaultRowObjectMenu) {
    this.defaultRowObjectMenu = defaultRowObjectMenu;
  }

  /**
   * @return the visibleColumns
   */
  public List<Column> getVisibleColumnsFromComp() {
    // Null when no table is set; otherwise the table's Columns-attribute order or its non-hidden
    // columns.
    return null == getData()?null:getData().getVisibleColumnsFromComp();
  }
  
  /**
   * True when any column's aggregation equals the function ignoring case, e.g. {A=sum} matches
   * SUM.
   */
  private static boolean isPresent(Map<String, String> columnsAggregationValues, String aggFunction) {
    return columnsAggregationValues.values().stream().filter(v -> aggFunction.equalsIgnoreCase(v)).findAny().isPresent();
  }

  public static Optional<Row> rowAVG(Map<String, String> columnsAggregationValues, UITelbetixTable table, List<Row> l) {
    Row r = null;
    // Sums every numeric column and counts every column whatever its own aggregation, then keeps
    // only numeric, formula-free columns marked AVG. With scale 2, values 10, 20 and 5 give sum 35
    // and count 3, and 35/3 rounds half-even to 11.67. A zero count leaves the average at zero
    // instead of dividing.
    if (null != l && isPresent(columnsAggregationValues, AVERAGE)) {
      Row sumRowTmp = l.stream().reduce(table.newEmptyRow(), sumAccumulator(table, columnsAggregationValues, true));
      table.applyFormulas(sumRowTmp);
      Row countRowTmp = l.stream().reduce(table.newCountRow(), countAccumulator(table, columnsAggregationValues, true));
      r = table.newEmptyRow();
      r.entrySet().stream().filter(e -> e.getValue().isNumber()).filter(e -> null == table.getColumnByName(e.getKey()).getFormula() || table.getColumnByName(e.getKey()).getFormula().trim().isEmpty())
          .filter(e -> getColumnHasAverage(columnsAggregationValues, e.getKey())).forEach(e -> {
            TelbetixObject v = new TelbetixObject(e.getValue().getCanonicalForm());
            TelbetixObject sumObject = sumRowTmp.get(e.getKey());
            BigDecimal avg = BigDecimal.ZERO;
            if (countRowTmp.get(e.getKey()).asNumber().signum() != 0) {
              avg = sumObject.asNumber().divide(countRowTmp.get(e.getKey()).asNumber(), sumObject.getMinimumScale(), BigDecimal.ROUND_HALF_EVEN);
            }
            v.setCodiceFromNumber(avg);
            e.setValue(v);
          });
    }
    return Optional.ofNullable(r);
  }

  public static Optional<Row> rowSum(Map<String, String> columnsAggregationValues, UITelbetixTable table, List<Row> l) {
    Row r = null;
    // Empty when the list is null or no column asks for SUM. The formula cells of the total row
    // are then recomputed from the summed values.
    if (null != l && isPresent(columnsAggregationValues, SUM)) {
      r = l.stream().reduce(table.newEmptyRow(), sumAccumulator(table, columnsAggregationValues, false));
      table.applyFormulas(r);
    }
    return Optional.ofNullable(r);
  }

  public static Optional<Row> rowCount(Map<String, String> columnsAggregationValues, UITelbetixTable table, List<Row> l) {
    Row r = null;
    if (null != l && isPresent(columnsAggregationValues, COUNT)) {
      // Starts from newCountRow so each counted cell begins at zero.
      r = l.stream().reduce(table.newCountRow(), countAccumulator(table, columnsAggregationValues, false));
    }
    return Optional.ofNullable(r);
  }

  public static Boolean getColumnHasAverage(Map<String, String> columnsAggregationValues, String colName) {
    if (null != columnsAggregationValues && null != columnsAggregationValues.get(colName) && AVERAGE.equalsIgnoreCase(columnsAggregationValues.get(colName))) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  public static Boolean getColumnHasCount(Map<String, String> columnsAggregationValues, String colName) {
    if (null != columnsAggregationValues && null != columnsAggregationValues.get(colName) && COUNT.equalsIgnoreCase(columnsAggregationValues.get(colName))) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Unlike the COUNT and AVG checks, SUM also applies to every column when the *ALL key maps to
   * SUM.
   */
  public static Boolean getColumnHasTotal(Map<String, String> columnsAggregationValues, String colName) {
    if (null == columnsAggregationValues) {
      return Boolean.FALSE;
    }
    if (null != columnsAggregationValues.get(colName) && SUM.equalsIgnoreCase(columnsAggregationValues.get(colName))) {
      return Boolean.TRUE;
    }
    if (null != columnsAggregationValues.get(ALL) && SUM.equalsIgnoreCase(columnsAggregationValues.get(ALL))) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  private static BinaryOperator<Row> sumAccumulator(UITelbetixTable table, Map<String, String> columnsAggregationValues, boolean all) {
    // Sequential reduce: m1 is the running result and m2 the next data row. Each step makes a new
    // empty row and fills only numeric, formula-free columns that carry a total, or all of them
    // when all is set; other cells stay empty.
    return (m1, m2) -> {
      Row r = table.newEmptyRow();
      r.entrySet().forEach(e -> {
        if ((null == table.getColumnByName(e.getKey()).getFormula() || table.getColumnByName(e.getKey()).getFormula().isEmpty()) && e.getValue().isNumber() && (all || getColumnHasTotal(columnsAggregationValues, e.getKey()))) {
          e.getValue().setCodiceFromNumber(m1.get(e.getKey()).asNumber().add(m2.get(e.getKey()).asNumber()));
        }

      });
      return r;
    };

  }

  private static BinaryOperator<Row> countAccumulator(UITelbetixTable table, Map<String, String> columnsAggregationValues, boolean all) {
    return (m1, m2) -> {
      Row r = table.newEmptyRow();
      r.entrySet().forEach(e -> {
        if (all || getColumnHasCount(columnsAggregationValues, e.getKey())) {
          e.getValue().setTelbetixClass(new TelbetixClass("NR", ""));
          // A cell adds one when the data row has it with a non-blank codice, e.g. codici x, blank
          // and y give 2.
          e.getValue().setCodiceFromNumber(m1.get(e.getKey()).asNumber().add((null != m2.get(e.getKey()) && !"".equals(m2.get(e.getKey()).getCodice().trim())) ? BigDecimal.ONE : BigDecimal.ZERO));
        }

      });
      return r;
    };
  }

  public static Map<String, TelbetixObject> calculateFooterRow(UITelbetixTable table, Map<String, String> columnsAggregationValues, List<Row> l) {
    // Later merges overwrite earlier ones, so for one column an AVG value replaces a COUNT value,
    // which replaces a SUM value. Cells with null or empty codice are not copied.
    Map<String, TelbetixObject> footerRow = new HashMap<>();

    rowSum(columnsAggregationValues, table, l).ifPresent(row -> row.entrySet().forEach(entry -> {
      if (entry.getValue().getCodice() != null && !entry.getValue().getCodice().isEmpty())
        footerRow.put(entry.getKey(), entry.getValue());
    }));
    rowCount(columnsAggregationValues, table, l).ifPresent(row -> row.entrySet().forEach(entry -> {
      if (entry.getValue().getCodice() != null && !entry.getValue().getCodice().isEmpty())
        footerRow.put(entry.getKey(), entry.getValue());
    }));
    rowAVG(columnsAggregationValues, table, l).ifPresent(row -> row.entrySet().forEach(entry -> {
      if (entry.getValue().getCodice() != null && !entry.getValue().getCodice().isEmpty())
        footerRow.put(entry.getKey(), entry.getValue());
    }));
    return footerRow;
  }

  public boolean hasNextButton() {
    return getUIPopup() != null && getUIPopup().getNextButton() != null;
  }

  public List<Row> getSelectedRows() {
    // The base returns null and setSelectedRows ignores its argument.
    return null;
  }

  public void setSelectedRows(List<Row> selectedRows) {
  }

  public void initHasAtleastOneGColumn() {
    // Leaves the flag unchanged when no table or columns are set, so call it after setData.
    if (getData() != null && getData().getColumns() != null) {
      hasAtleastOneGColumn = getData().getColumns().stream().anyMatch(c -> c.isGColumn());
    }
  }

  public boolean isHasAtleastOneGColumn() {
    return hasAtleastOneGColumn;
  }

  public void setHasAtleastOneGColumn(boolean hasAtleastOneGColumn) {
    this.hasAtleastOneGColumn = hasAtleastOneGColumn;
  }
  
  @Override
  public TelbetixDataStructure getTelbetixDataStructure() {
    return getData();
  }


}
