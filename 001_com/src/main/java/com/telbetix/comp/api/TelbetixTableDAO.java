/*
 * Gives table component DAOs helpers that enrich a raw table with extra columns, each filled by a
 * further FUN call, and that load the swipe menu and extended UI buttons for the table's row
 * object. All loads go through the service gateway's get, asking for either a TelbetixTable or a
 * TelbetixTreeNode.
 */
package com.telbetix.comp.api;

import com.telbetix.fun.FunHelper;
import com.telbetix.swipe.SwipeHelper;

import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.ExtendedTable;
import it.zenviro.transformer.table.ExtraColumn;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.tree.TelbetixTreeNode;
import it.zenviro.util.ExtraColumnsBuilder;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

public abstract class TelbetixTableDAO<T extends TelbetixDataComponent> extends AbstractComponentDAO<T> {
  
  // Extra columns
  public ExtendedTable addExtraColumns(T component, TelbetixTable rawData) {
    ExtendedTable table = new ExtendedTable(rawData);
    // A missing or blank Formulas attribute returns the wrapper unchanged and skips
    // initColumnsMap.
    if (component.getAttributeValue("Formulas") != null
        && !component.getAttributeValue("Formulas").trim().isEmpty()) {
      List<ExtraColumn> extraColumns =
          ExtraColumnsBuilder.getExtraColumns(component.getAttributeValue("Formulas"), table);
      extraColumns.forEach(ec -> {
        // The column object is resolved against the extra columns added by earlier formulas, so an
        // earlier formula's column can feed a later one.
        ec.setObject(ExtraColumnsBuilder.getColumnObject(table, table.getExtraColumns(), ec.getSourceColumn()));
        String fun = ExtraColumnsBuilder.buildExtraColumnFUN(ec, FunHelper.EXTRA_COLUMN.getFun(), table.getExtraColumns(), rawData);
        // When no FUN can be built, the column is silently left out of the table.
        if (fun != null) {
          ec.setData(loadTelbetixTable(fun));
          // The extra column list starts out null and is created from the first set of calculated
          // columns.
          if (table.getExtraColumns() != null) {
            table.getExtraColumns().addAll(ExtraColumnsBuilder.calculateColumnCode(ec));
          } else {
            table.setExtraColumns(ExtraColumnsBuilder.calculateColumnCode(ec));
          }
        }
      });
      // The columns map is rebuilt once after every formula has been processed, so lookups by name
      // see the new columns.
      table.initColumnsMap();
    }
    return table;
  }
  
  public ExtendedTable addExtraColumn(TelbetixTable rawData, TelbetixObject derivedObj, String sourceColumn) {
    ExtendedTable table = new ExtendedTable(rawData);
    ExtraColumn ec = new ExtraColumn();
    ec.setSourceColumn(sourceColumn);
    ec.setAttribute(Optional.of(derivedObj.getCodice()));
    ec.setParamType(derivedObj.getTipo());
    ec.setRequestedObject(derivedObj.getParametro());
    // getColumnByName must find sourceColumn in the raw table, because its result is dereferenced
    // directly.
    ec.setObject(table.getColumnByName(sourceColumn).getOgg());
    String fun = ExtraColumnsBuilder.buildExtraColumnFUN(ec, FunHelper.EXTRA_COLUMN.getFun(), table.getExtraColumns(), rawData);
    if (fun != null) {
      ec.setData(loadTelbetixTable(fun));
      if (table.getExtraColumns() != null) {
        table.getExtraColumns().addAll(ExtraColumnsBuilder.calculateColumnCode(ec));
      } else {
        table.setExtraColumns(ExtraColumnsBuilder.calculateColumnCode(ec));
      }
    }
    return table;
  }
  
  public void loadRowObject(T comp) {
    String canonicalRowObject = SwipeHelper.getCanonicalRowObject(comp.getData());
    // An empty canonical row object leaves both menus unset. Otherwise it fills the placeholder of
    // each MessageFormat pattern, and two tree loads are made.
    if (!canonicalRowObject.isEmpty()) {
      String rowFun = MessageFormat.format(FunHelper.DEFAULT_SWIPE.getFun(), canonicalRowObject);
      comp.setDefaultRowObjectMenu(loadTreeNode(rowFun));
      String extBtnFun = MessageFormat.format(FunHelper.UI_EXT_BUTTONS.getFun(), canonicalRowObject);
      comp.setUiExtButtons(loadTreeNode(extBtnFun));
    }
  }
  
  public TelbetixTable loadTelbetixTable(String fun) {
    return (TelbetixTable) getTelbetixServiceGateway().get(TelbetixTable.class,
        fun);
  }

  public TelbetixTreeNode loadTreeNode(String fun) {
    return (TelbetixTreeNode) getTelbetixServiceGateway().get(TelbetixTreeNode.class, fun);
  }
  

}
