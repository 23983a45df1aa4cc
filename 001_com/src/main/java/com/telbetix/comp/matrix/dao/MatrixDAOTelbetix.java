/*
 * Loads and reshapes the table data behind a matrix component. A reload clears selection and
 * filter state, fetches a table through the fun, wraps it for the UI, and applies its setup,
 * popup, variables, messages and row object. When the setup changes, the observer works out rows
 * per page and strips earlier wrappers back to the base table. It then re-adds extra columns,
 * sorts and optionally groups the rows, and wraps graphical cells, which are decoded in one batch
 * call. Finally it refreshes filters, column widths, layout and the selected row. Paging events
 * also restore the base data before asking for the next page.
 */
package com.telbetix.comp.matrix.dao;

import com.telbetix.comp.api.ComponentDAO;
import com.telbetix.comp.api.TelbetixTableDAO;
import com.telbetix.comp.webup.dao.FunUtilityDAO;
import com.telbetix.field.InputFieldUtils;
import com.telbetix.field.TelbetixObjectGra;
import com.telbetix.grouping.GroupBy;
import com.telbetix.grouping.GroupHelper;
import com.telbetix.grouping.GroupedTable;
import com.telbetix.gui.PaginatorRequestEvent;
import com.telbetix.setup.SetupChangedEvent;
import com.telbetix.util.LayoutProvider;

import it.zenviro.comp.UITelbetixTable;
import it.zenviro.comp.gui.Webup;
import it.zenviro.comp.matrix.Matrix;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.ExtendedTable;
import it.zenviro.transformer.table.GraphCompTable;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableImpl;
import it.zenviro.transformer.table.TelbetixTableWrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * Data access object for matrix component.
 */
@Dependent
@Default
public class MatrixDAOTelbetix extends TelbetixTableDAO<Matrix> implements MatrixDAO {

  private static final long serialVersionUID = 1L;

  /**
   * Rows per page used when the setup gives none, a blank value, a non-number, or a value of zero
   * or less.
   */
  private static final int DEFAULT_RPP = 50;

  /**
   * Clears selection, filter and column-group state so nothing from the previous data set survives
   * into the new one.
   */
  private static void reset(Matrix m) {
    m.setFilterTags(null);
    m.setSelectedRow(null);
    m.setSelectedRows(null);
    m.setDefaultRowObjectMenu(null);
    m.setColumnsGroupsActive(null);
    m.setFilterComboValue(null);
    m.setFilterModified(false);
    m.setFilteredRows(null);
  }

  @Inject private LayoutProvider layoutProvider;

  @Inject private FunUtilityDAO funUtilityDAO;

  @Override
  public Matrix buildComponent(String f) {
    Matrix m = new Matrix();
    m.setFun(f);
    return m;
  }

  /**
   * Collects each graphical cell that needs decoding, is not loading combo values and has a
   * non-empty code, then decodes them together with a single getMultipleDec call. A list-backed
   * cell adds every object of its list. No call is made when no cell qualifies.
   */
  private void decodeFields(TelbetixTable table) {
    List<TelbetixObject> telbetixObjects = new ArrayList<>();
    table
        .getRows()
        .stream()
        .forEach(
            row ->
                row.entrySet()
                    .stream()
                    .map(entry -> entry.getValue())
                    .filter(so -> so instanceof TelbetixObjectGra)
                    .forEach(
                        v -> {
                          TelbetixObjectGra so = (TelbetixObjectGra) v;
                          if (InputFieldUtils.hasToBeDecoded(so)
                              && !so.isLoadComboValues()
                              && !so.getCodice().isEmpty()) {
                            if (so.isJLTelbetixObject()) {
                              telbetixObjects.addAll(so.getTelbetixObjectList());
                            } else {
                              telbetixObjects.add(so.getTelbetixObject());
                            }
                          }
                        }));
    if (!telbetixObjects.isEmpty()) {
      funUtilityDAO.getMultipleDec(telbetixObjects);
    }
  }

  LayoutProvider getLayoutProvider() {
    return layoutProvider;
  }

  private Matrix loadMatrix(Matrix m, String funToLaunch) {

    // Runs before the new table is set, so old selected or filtered rows cannot refer to rows that
    // are no longer loaded.
    reset(m);

    TelbetixTable table = loadTelbetixTable(funToLaunch);
    m.setData(new UITelbetixTable(table));
    m.setActions(table.getActions());
    applySetup(m, table.getSetup());

    ComponentDAO.applyUIPopup(m, table.getUIPopup());

    executeAndLogAssignments(m, m, table.getVariables());

    m.initHasAtleastOneGColumn();

    List<TelbeTixMessage> sml = table.getMessages();

    sendMessages(m, sml);

    if (m.hasRowObject()) {
      loadRowObject(m);
    }

    m.setActions(table.getActions());
    return m;
  }

  @Override
  public Matrix reload(Matrix matrix, String funToLaunch, Webup webup) {
    return loadMatrix(matrix, funToLaunch);
  }

  void setLayoutProvider(LayoutProvider layoutProvider) {
    this.layoutProvider = layoutProvider;
  }

  /**
   * Paging restores the base table before nextPage, so paging works on the unwrapped data; the
   * current setup and the row object are then applied again, as in loadMatrix.
   */
  public void addPage(@Observes PaginatorRequestEvent<Matrix> e) {
    Matrix m = e.getComp();
    m.setData(getOriginalData(m));
    e.setTable(m.getData());
    nextPage(e);
    applySetup(m, m.getSetup());

    if (m.hasRowObject()) {
      loadRowObject(m);
    }
  }

  /**
   * Walks down the wrapper chain until the wrapped table is a TelbetixTableImpl, stepping into the
   * wrapped table whenever it is itself a wrapper. The result is the last wrapper reached if it is
   * a UITelbetixTable, otherwise the current data. For example, a UITelbetixTable that directly
   * wraps a TelbetixTableImpl skips the loop and is returned as is.
   */
  private UITelbetixTable getOriginalData(Matrix m) {
    TelbetixTableWrapper table = m.getData();

    while (table != null
        && table.getWrapped() != null
        && !(table.getWrapped() instanceof TelbetixTableImpl)) {
      if (table instanceof ExtendedTable) {
        ((ExtendedTable) table)
            .getExtraColumns()
            .stream()
            .forEach(
                c -> {
                  // Removes the calculated column from the column map of the matrix's current
                  // data, not from this layer, so extra columns added by an ExtendedTable do not
                  // remain visible.
                  Column column = m.getData().getColumnsMap().remove(c.getCalculatedColumnCode());
                });
      }
      if (table.getWrapped() instanceof TelbetixTableWrapper) {
        table = (TelbetixTableWrapper) table.getWrapped();
      }
    }
    return null != table && table instanceof UITelbetixTable ? (UITelbetixTable) table : m.getData();
  }

  public void setupChanged(@Observes SetupChangedEvent<Matrix> event) {
    Matrix m = event.getComp();
    m.resolveColumnDftSort();
    m.resolveColumnTotalAndCount();
    // Stays 0 when the attribute is absent, blank or not a number, so the check below falls back
    // to 50. For example, "abc" gives 50, "-5" gives 50 and "20" gives 20.
    int rpp = 0;
    if (m.hasRowsPerPage()) {
      String rppString = m.getAttrValue(SetupFieldType.EXB_ROWS_PER_PAGE);
      if (!rppString.trim().isEmpty()) {
        try {
          rpp = Integer.parseInt(rppString);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
    }
    if (rpp <= 0) rpp = DEFAULT_RPP;
    m.setRowsPerPage(rpp);

    if (m.getData() != null) {
      // Rebuilding from the base table keeps repeated setup changes from stacking extra columns,
      // groupings or graphic layers on top of each other.
      m.setData(new UITelbetixTable(addExtraColumns(m, getOriginalData(m))));

      Map<String, Boolean> sortMap = m.getColumnSortValue();
      // Rows are sorted by the column sort map first. The returned groups are then narrowed to
      // columns present in the data, and the LinkedHashSet keeps their order.
      Set<GroupBy> groups = GroupHelper.sortRowsAndReturnGroups(m, sortMap);
      if (null != groups) {
        groups =
            groups
                .stream()
                .filter(g -> m.getData().getColumnsMap().keySet().contains(g.getColumn()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
      }
      // Grouping happens only when at least one valid group remains and the default-group
      // attribute is set and non-empty.
      if (null != groups && !groups.isEmpty() && m.existsAndNotEmptyAttr(SetupFieldType.EXB_DFT_GROUP)) {
        GroupedTable gt = new GroupedTable(m.getData());
        if (m.existsAndNotEmptyAttr(SetupFieldType.EXB_GROUP_LABEL_DISPLAY)) {
          gt.setGroupLabelTemplate(
              m.getGroupLabelTemplate(m.getResolvedAttrValue(SetupFieldType.EXB_GROUP_LABEL_DISPLAY).trim()));
        }

        gt.setGroupBy(groups);
        gt.groupRows(m.getColumnTotalValue(), m.isColumnsTotalsActive());
        m.setData(gt);
      }
      if (m.isAtLeastOneColumnHasCmp()) {
        // Wraps the current data, which may already be grouped. initRows must run before
        // decodeFields, which reads the rows of this table.
        GraphCompTable gcTable = new GraphCompTable(m.getData(), m.getKey());
        gcTable.initRows();
        decodeFields(gcTable);
        m.setData(new UITelbetixTable(gcTable));
      }
      m.resolveColumnFilter();
      m.resolveColumnColsWidth();

      // The filtered rows start as every row of the final table, after grouping and graphic
      // wrapping.
      m.setFilteredRows(m.getData().getRows());

      String layoutName = null;
      // A layout is looked up by mobile cell style only when the matrix is not shown as a grid.
      if (!m.isViewAsGrid()) {
        layoutName = m.getMobileCellStyle();
        m.setLayouts(getLayoutProvider().getLayout(layoutName, m));
      }

      // SelFirst with at least one row picks the first row. Otherwise a 1-based selectRow inside
      // the row count is used: 3 with 5 rows picks index 2. A value of 0 or less clears the
      // selection, and a value beyond the row count leaves the selection unchanged.
      if (m.getSelFirst() && m.getData().getRowCount() > 0) {
        m.setSelectedRow(m.getData().getDataRow(0));
      } else if (m.getSelectRow() > 0 && m.getSelectRow() <= m.getData().getRows().size()) {
        m.setSelectedRow(m.getData().getDataRow(m.getSelectRow() - 1));
      } else if (m.getSelectRow() <= 0) {
        m.setSelectedRow(null);
      }
    }
  }
}
