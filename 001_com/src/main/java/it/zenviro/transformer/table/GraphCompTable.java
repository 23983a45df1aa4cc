/*
 * Wraps a TelbetixTable and, once initRows has run, exposes rebuilt rows in which cells of graphic
 * columns are TelbetixObjectGra wrappers carrying the row index, compKey and a GraphComp. Group
 * header and footer rows pass through as the original instances. getRows returns null until
 * initRows is called, and the built list does not follow later changes to the wrapped table.
 */
package it.zenviro.transformer.table;

import com.telbetix.field.TelbetixObjectGra;
import com.telbetix.grouping.GroupHelper;

import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.smeupobj.input.GraphComp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphCompTable extends TelbetixTableWrapper {

    private static final long serialVersionUID = 1L;

    private final static Logger LOGGER = LoggerFactory.getLogger(GraphCompTable.class);

    /**
     * Null until initRows builds it.
     */
    private List<Row> rows = null;

    private final String compKey;

    public GraphCompTable(TelbetixTable telbetixTable, String compKey) {
        super(telbetixTable);
        this.compKey = compKey;
    }

    public void initRows() {
        rows = new ArrayList<>();

        // i counts every wrapped row, headers and footers included, and becomes the index set on
        // each wrapper.
        for (int i = 0; i < getWrapped().getRows().size(); i++) {
            Row r = getWrapped().getRows().get(i);
            if (GroupHelper.isHeaderRow(r) || GroupHelper.isFooterRow(r)) {
                rows.add(r);
            } else {

                // A LinkedHashMap keeps the source row's column order.
                Map<String, TelbetixObject> graphCompRow = new LinkedHashMap<String, TelbetixObject>();
                for (Map.Entry<String, TelbetixObject> entry : r.entrySet()) {
                    String k = entry.getKey();
                    TelbetixObject v = entry.getValue();

                    LOGGER.debug("*** Getting column by name: {}", k);
                    Column c = getColumnByName(k);
                    Object o;

                    // A column's own GraphComp takes precedence over a cmp template.
                    if (c != null && c.getGraphComp() != null) {
                        o = new TelbetixObjectGra(v, c, r);
                        
                        ((TelbetixObjectGra) o).setIndex(i);
                        ((TelbetixObjectGra) o).setCompKey(compKey);
                        ((TelbetixObjectGra) o).setGraphComp(c.getGraphComp());
                    } else if (c != null && c.getCmp() != null && c.getCmp().contains("[")) {
                        // A cmp containing "[" is resolved against this row's values and then
                        // parsed, so the GraphComp can differ from row to row.
                        o = new TelbetixObjectGra(v, c, r);

                        ((TelbetixObjectGra) o).setIndex(i);
                        ((TelbetixObjectGra) o).setCompKey(compKey);
                        String resolvedCmp = TelbetixTableUtils.resolveVarFromRow(c.getCmp(), r);
                        LOGGER.trace("*** Resolved cmp i: {}", resolvedCmp);
                        ((TelbetixObjectGra) o).setGraphComp(GraphComp.fromString(resolvedCmp));
                    } else {
                        // Cells of other columns, or with no matching column, stay the original
                        // object.
                        o = v;
                    }
                    // raw put: the value may be a TelbetixObjectGra
                    ((Map) graphCompRow).put(k, o);
                }
                rows.add(new Row(graphCompRow));
            }
        }
    }

    @Override
    public List<Row> getRows() {
        return rows;
    }

}
