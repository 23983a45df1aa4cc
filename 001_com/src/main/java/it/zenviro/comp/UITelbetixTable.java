/*
 * Table wrapper that ties a TelbetixTable to a UI component, adding formula columns declared in
 * the component's Formulas attribute and recomputing formula cells. Every row addition and
 * setComponent rerun applyFormulas over all rows. For each row this builds a variable context from
 * cell literals and rebuilds each formula cell through createCellTelbetixObject. Visible columns
 * come from the pipe-separated Columns attribute or from the non-hidden columns. Variable lookup
 * falls back to the component when the wrapped table has no context.
 */
package it.zenviro.comp;

import com.telbetix.interpreter.RowVariableContext;
import com.telbetix.interpreter.VariableContext;

import it.zenviro.comp.matrix.Formulas;
import it.zenviro.transformer.smeupobj.TelbetixClass;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.ExtendedTable;
import it.zenviro.transformer.table.ExtraColumn;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class UITelbetixTable extends TelbetixTableWrapper {

  private static final long serialVersionUID = 1L;

  private TelbetixUIComponent component;

  /**
   * @return the component
   */
  public TelbetixUIComponent getComponent() {
    return component;
  }

  /**
   * @param component the component to set
   */
  public void setComponent(TelbetixUIComponent component) {
    // The component is stored first because initColumnsMap and applyFormulas read its Formulas
    // attribute. Formula columns must be in the map before rows are recomputed.
    this.component = component;
    initColumnsMap();
    applyFormulas();
  }

  @Override
  public VariableContext getVariableContext() {
    return null == getWrapped().getVariableContext() ? getComponent() : getWrapped().getVariableContext();
  }

  public UITelbetixTable(TelbetixTable telbetixTable) {
	  super(telbetixTable);
    // There is no component yet, so getFormulas is empty and only cells that already carry a
    // formula are rebuilt.
    initColumnsMap();
    applyFormulas();
  }

  public void addRow(Map<String, TelbetixObject> map) {
    addRow(new Row(map));
  }

  @Override
  public void addRow(Row r) {
	getWrapped().addRow(r);
    // Recomputes every row, not only the added one.
    applyFormulas();
  }

  @Override
  public Row addNewRow(Map<Column, String> map) {
    Row row = getWrapped().addNewRow(map);
    applyFormulas();
    return row;
  }

  @Override
  public Row addEmptyRow() {
    Row row = getWrapped().addEmptyRow();
    applyFormulas();
    return row;
  }

  @Override
  public Row newEmptyRow() {
    return getWrapped().newEmptyRow();
  }

  public Row newCountRow() {
    Row r = newEmptyRow();
    r.entrySet().stream().forEach(e -> {
      // Each cell gets the same fixed starting value, which TelbetixDataComponent's count
      // reduction uses as its zero point.
      TelbetixObject object = e.setValue(new TelbetixObject("NR;;0"));
    });
    return r;
  }

  public TelbetixObject createCellTelbetixObject(RowVariableContext rowVariableContext, Column c) {
    // Parents the row context on the table's context, which is the wrapped table's own or the
    // component.
    rowVariableContext.setParentVariableContext(getVariableContext());
    TelbetixClass telbetixClass = new TelbetixClass();
    // Change listeners stay off while class, formula and context are set, and are switched back on
    // at the end.
    telbetixClass.setDisableChangeListener(true);
    // Splits the column's object code: the first two characters become the tipo and the rest the
    // parametro, e.g. ABCD gives AB and CD. Codes of two or fewer characters become the tipo
    // alone.
    if (c.getOgg().length() > 2) {
      telbetixClass.setTipo(c.getOgg().substring(0, 2));
      telbetixClass.setParametro(c.getOgg().substring(2));
    } else
      telbetixClass.setTipo(c.getOgg());
    UITelbetixObject telbetixObject = new UITelbetixObject();
    telbetixObject.setDisableChangeListener(true);
    telbetixObject.setTelbetixClass(telbetixClass);
    String formula = c.getFormula();
    if (null != formula && !formula.trim().isEmpty()) {
      telbetixObject.setScriptEngine(scriptEngine());
      telbetixObject.setFormula(c.getFormula());
    }
    telbetixObject.setVariableContext(rowVariableContext);
    if (telbetixObject.isNumber()) {
      // Numeric cells take the column's decimal precision as their minimum scale, which rowAVG
      // uses when dividing.
      telbetixObject.setMinimumScale(c.decimalPrecision());
    }
    telbetixClass.setDisableChangeListener(false);
    telbetixObject.setDisableChangeListener(false);
    return telbetixObject;
  }

  @Override
  public Collection<Column> getColumns() {
    return Collections.unmodifiableCollection(getColumnsMap().values());
  }

  public void initColumnsMap() {
    if (null != getWrapped() && null != getWrapped().getColumnsMap()) {
      // Adds the formula columns to the wrapped table's own map, replacing any column with the
      // same code; repeated calls put the same keys again.
      getFormulas().ifPresent(formulas -> getWrapped().getColumnsMap().putAll(formulas.getFormulasColumnMap()));
    }
  }

  protected Optional<Formulas> getFormulas() {
    Optional<Formulas> formulas = Optional.ofNullable(null);
    if (null != getComponent() && getComponent().existsAndNotEmptyAttribute("Formulas")) {
      // A new Formulas is parsed from getAttributeValue on every call.
      formulas = Optional.of(new Formulas(getComponent().getAttributeValue("Formulas")));
    }
    return formulas;
  }

  private Optional<String> getOverridenColumns() {
    Optional<String> cols = Optional.ofNullable(null);
    // Needs the component to be set, unlike getFormulas.
    if (getComponent().existsAndNotEmptyAttribute("Columns")) {
      cols = Optional.of(getComponent().getResolvedAttributeValue("Columns"));
    }
    return cols;
  }

  @Override
  public List<Row> getRows() {
    return getWrapped().getRows();
  }

  public Row getDataRow(Integer iRow) {
	  return iRow >= 0 && iRow < getRows().size() ? getRows().get(iRow) : null;
  }

  @Override
  public Column getColumnByName(String name) {
    return getColumnsMap().get(name);
  }

  private void applyFormulas() {
    if (null != getWrapped() && null != getWrapped().getRows()) {
      getWrapped().getRows().stream().forEach(map -> applyFormulas(map));
    }
  }

  public void applyFormulas(Row row) {
    RowVariableContext rowVariableContext = new RowVariableContext();
    // Numbers are wrapped in parentheses, e.g. -5 becomes (-5), so a substituted value stays one
    // operand. Non-numeric null literals become empty strings, and null cells are left out.
    rowVariableContext.putAll(row.entrySet().stream().filter(e -> e.getValue() != null)
        .collect(Collectors.toMap(e -> e.getKey(), e -> (e.getValue().isNumber() ? "(" + e.getValue().getAsPrimitiveLiteral() + ")" : e.getValue().getAsPrimitiveLiteral() == null ? "" : e.getValue().getAsPrimitiveLiteral()))));
    row.entrySet().forEach(e -> {
      if (null != e.getValue() &&
          null != e.getValue().getFormula() &&
          !e.getValue().getFormula().trim().isEmpty()) {
        // The context was built before this loop, so rebuilt formula cells see the row's values
        // from before this pass.
        e.setValue(createCellTelbetixObject(rowVariableContext, getColumnByName(e.getKey())));
      }
    });
    // Formula columns from the attribute are then added to the row, or replace existing cells with
    // the same code.
    getFormulas().ifPresent(formulas -> row.putAll(formulas.getFormulasColumnMap().values().stream().collect(Collectors.toMap(e -> e.getCode(), e -> createCellTelbetixObject(rowVariableContext, e)))));

  }

  public String getVisibleColumnName(int visibleColumnIndex) {
    return getVisibleColumns().get(visibleColumnIndex).getCode();
  }

  @Override
  public List<Column> getVisibleColumns() {
    List<Column> result = new LinkedList<>();
    // Hidden columns show only for MAT and EXU components whose webup is in debug mode.
    if (!(getComponent().getComponentType().equals(ComponentType.MAT) || getComponent().getComponentType().equals(ComponentType.EXU)) || !getComponent().getWebup().isDebug()) {
      result.addAll(getVisibleColumnsFromComp());
    } else {
      result.addAll(getColumnsMap().values());
    }
    return result;
  }

  public List<Column> getVisibleColumnsFromComp() {
    List<Column> result = new LinkedList<>();
    Optional<String> overridenCols = getOverridenColumns();
    if (overridenCols.isPresent()) {
      // Order follows the attribute, unknown codes are dropped and repeats are kept: A|X|A with X
      // unknown gives A, A.
      String[] cols = overridenCols.get().split("\\|");
      for (String columnsCode : cols) {
        Column c = getColumnByName(columnsCode);
        if (c != null) {
          result.add(c);
        }
      }
    } else {
      result.addAll(getColumnsMap().values().stream().filter(c -> !c.isHidden()).collect(Collectors.toList()));
    }
    return result;

  }

  public List<ExtraColumn> getExtraColumns() {
	  // Null unless the wrapped table is an ExtendedTable.
	  return getWrapped() instanceof ExtendedTable ? ((ExtendedTable) getWrapped()).getExtraColumns() : null;
  }  

}
