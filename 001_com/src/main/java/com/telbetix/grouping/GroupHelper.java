/*
 * Static helpers that turn a table component's flat rows into a grouped list made of header rows,
 * data rows and optional per-group total footers. The group columns come from the component's
 * "DftGroup" attribute, which GroupedTable.calculateGroupBy parses into an ordered set.
 * sortRowsAndReturnGroups puts the group columns ahead of any requested sort. groupRows then
 * builds new header and footer rows, while regroupRows reuses the header and footer rows already
 * in the table and recomputes footer totals. Rows added through addRow get a RowId equal to their
 * position in the output list.
 */
package com.telbetix.grouping;

import static com.telbetix.grouping.GroupedTable.FOOTER;
import static com.telbetix.grouping.GroupedTable.GROUPING_ROW_COLUMN_CODE;
import static com.telbetix.grouping.GroupedTable.GROUPING_ROW_COLUMN_CODE_LEV;
import static com.telbetix.grouping.GroupedTable.HEADER;
import static com.telbetix.grouping.GroupedTable.ROW;

import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTableUtils;
import it.zenviro.webapp.telbetix.model.TelbetixObjectFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

public class GroupHelper {

    public static final String DFT_GROUP = "DftGroup";

    /**
     * Gives false when the attribute, the data or its columns are absent; otherwise reports
     * whether colName is one of the parsed group columns.
     */
    public static boolean isGroupedBy(TelbetixDataComponent comp, String colName) {
        if(null != comp.getResolvedAttributeValue(DFT_GROUP) && null != comp.getData() && null != comp.getData().getColumns()) {           
            Set<GroupBy> groupBy = GroupedTable.calculateGroupBy(comp.getResolvedAttributeValue(DFT_GROUP));
            if (null != groupBy) {
                return groupBy.stream().filter(g -> g.getColumn().equals(colName)).findFirst().isPresent();
            }
        }
        return false;
    }  
    
    /**
     * Columns come back in group order; names with no matching data column are skipped, and the
     * list is empty when there is no grouping.
     */
    public static List<Column> getGroupsColumns(TelbetixDataComponent comp) {
        List<Column> cols = new LinkedList<Column>();
        if(null != comp.getResolvedAttributeValue(DFT_GROUP) && null != comp.getData() && null != comp.getData().getColumns()) {           
            Set<GroupBy> groupBy = GroupedTable.calculateGroupBy(comp.getResolvedAttributeValue(DFT_GROUP));
            if (null != groupBy) {
                groupBy.stream().forEach(g -> {
                   Column c = comp.getData().getColumnByName(g.getColumn());
                   if(null != c)
                       cols.add(c);
                });
            }
        }
        return cols;
    } 
    
    public static void setGroupsColumns(List<Column> l, TelbetixDataComponent comp) {
    }

    /**
     * A header is recognised by the parametro of its groupingRowColumnCode object; rows without
     * that key are never headers.
     */
    public static boolean isHeaderRow(Row row) {
        if (row != null && row.containsKey(GroupedTable.GROUPING_ROW_COLUMN_CODE))
            return GroupedTable.HEADER.equals(row.get(GroupedTable.GROUPING_ROW_COLUMN_CODE).getParametro());
        else
            return false;
    }
    
    /**
     * Same test as isHeaderRow, matched against the FOOTER parametro.
     */
    public static boolean isFooterRow(Row row)
    {
        if (row != null && row.containsKey(GroupedTable.GROUPING_ROW_COLUMN_CODE))
            return GroupedTable.FOOTER.equals(row.get(GroupedTable.GROUPING_ROW_COLUMN_CODE).getParametro());
        else
            return false;
    }    

    /**
     * Group columns enter the sort first as ascending (FALSE), then sortMap is merged in. A group
     * column keeps its position but takes the caller's direction, and other keys are appended.
     * Example: DftGroup "A|B" and sortMap {C=true, A=true} give cols [A,B,C] and descs
     * [true,false,true]. Returns null when the component has no DftGroup.
     */
    public static Set<GroupBy> sortRowsAndReturnGroups(TelbetixDataComponent comp, Map<String, Boolean> sortMap) {
        Set<GroupBy> groups = null;
        Map<String, Boolean> sortMapTot = new LinkedHashMap<String, Boolean>();
        if(null != comp.getResolvedAttributeValue(DFT_GROUP)) { 
            groups = GroupedTable.calculateGroupBy(comp.getResolvedAttributeValue(DFT_GROUP));
            groups.stream().forEach(g -> sortMapTot.put(g.getColumn(), Boolean.FALSE));
        }
        sortMap.entrySet().forEach(s -> {
            Boolean b = sortMapTot.merge(s.getKey(), s.getValue(), (key, value) -> s.getValue());
        });
        
        String[] cols = new String[sortMapTot.size()];
        boolean[] descs = new boolean[sortMapTot.size()];
        int x = 0;
        for (Entry<String, Boolean> entry : sortMapTot.entrySet()) {
            cols[x] = entry.getKey();
            descs[x] = entry.getValue();
            x++;
        }

        // With no group columns and an empty sortMap, the data is left unsorted.
        if(sortMapTot.size()>0)
            comp.getData().sortBy(cols, descs);

        return groups;
    }
    
    /**
     * RowId is set to "NR;;" plus the list size before the add, so the third row added gets NR;;2.
     */
    public static void addRow(GroupedTable table, List<Row> grs, Row r, boolean resolve) {
        if(resolve)
            TelbetixTableUtils.resolveRow(table.getColumns(), r);
        r.remove("RowId");
        r.put("RowId", new TelbetixObject("NR;;"+grs.size()));        
        grs.add(r);
    }    

    /**
     * Unlike groupRows, creates no rows: it looks up the existing header and footer rows in
     * table.getRows() by level and code, and only refreshes the footer totals.
     */
    public static List<Row> regroupRows(Map<String, String> columnsAggregationValues,
            GroupedTable table, List<Row> filteredRows, boolean addFooter,
            boolean resolve) {

        if (null == filteredRows || filteredRows.isEmpty()) {
            return filteredRows;
        }

        // groupingBy into a LinkedHashMap keeps groups in first-appearance order; each key maps
        // the group column names to the classifier's value objects.
        Map<Map<String, TelbetixObject>, List<Row>> groupedRows = filteredRows.stream()
                .collect(Collectors.groupingBy(GroupedTable.classifierBy(table.getGroupBy()),
                        LinkedHashMap::new, Collectors.toList()));

        List<Row> grs = new LinkedList<Row>();

        Iterator<Entry<Map<String, TelbetixObject>, List<Row>>> iterator = groupedRows.entrySet()
                .iterator();
        Map<String, TelbetixObject> prevK = null;
        while (iterator.hasNext()) {
            Entry<Map<String, TelbetixObject>, List<Row>> group = iterator.next();        
            Map<String, TelbetixObject> k = group.getKey();
            List<Row> l = group.getValue();
            boolean startAdd = false;
            // lev is the position of the key entry being examined, 0 for the first group column,
            // and it never exceeds 5.
            Integer lev = -1;
            Map<String, TelbetixObject> groups = new HashMap<String, TelbetixObject>();
            for (Entry<String, TelbetixObject> c : k.entrySet()) {
                if (lev < 5)
                    lev = lev + 1;
                if (null != table.getColumnByName(c.getKey())) {
                    groups.put(c.getKey(), c.getValue());
                    // A header is emitted for every level of the first group, and wherever a
                    // column's value differs from the previous key. Once one level changes,
                    // startAdd forces headers for all deeper levels. Example: previous {A=1,B=x}
                    // and current {A=1,B=y} give no header for A and a level-1 header for B.
                    if (startAdd
                            || null == prevK
                            || (prevK.containsKey(c.getKey()) && !c.getValue().equals(
                                    prevK.get(c.getKey()))))
                    {
                        // With the default template "{0} = {1}" the label reads like "Year =
                        // 2020", using the column text and the locale-formatted value.
                        String code = MessageFormat.format(table.getGroupLabelTemplate(),
                                table.getColumnByName(c.getKey()).getText(),
                                new TelbetixObjectFormatter().format(c.getValue(), table.getLocale()));                        
                        Integer grpLev = lev;
                        startAdd = true;
                        // Matches both the level and the label code; when no such header exists,
                        // nothing is emitted for this level.
                        Row header = table
                                .getRows()
                                .stream()
                                .filter(r -> null != r.get(GROUPING_ROW_COLUMN_CODE_LEV)
                                        && grpLev.toString().equals(
                                                r.get(GROUPING_ROW_COLUMN_CODE_LEV).getCodice()))
                                .filter(r -> null != r.get(GROUPING_ROW_COLUMN_CODE)
                                        && code
                                                .equals(r.get(GROUPING_ROW_COLUMN_CODE)
                                                        .getCodice())).findFirst().orElse(null);
                        if (null != header) {
                            grs.add(header);
                        }
                        if (addFooter) {
                            // Footers are identified by "TOTAL" plus the hash of groups, which
                            // holds the group values up to this level, matching the code
                            // addFooterRow writes.
                            Row grpFooterRow = table
                                    .getRows()
                                    .stream()
                                    .filter(r -> null != r.get(GROUPING_ROW_COLUMN_CODE_LEV)
                                            && grpLev.toString().equals(
                                                    r.get(GROUPING_ROW_COLUMN_CODE_LEV).getCodice()))
                                    .filter(r -> null != r.get(GROUPING_ROW_COLUMN_CODE)
                                            && ("TOTAL"
                                                    + Integer.toString(groups.hashCode()))
                                                    .equals(r.get(GROUPING_ROW_COLUMN_CODE)
                                                            .getCodice())).findFirst().orElse(null);      
                            if(null != grpFooterRow) {
                                // Totals cover every group whose key agrees with groups, so a
                                // level-0 footer sums all of its subgroups.
                                List<Row> rowsGr = getRowsForGroupSum(groupedRows, groups);
                                Map<String, TelbetixObject> grpFooterRowNew = TelbetixDataComponent
                                        .calculateFooterRow(table, columnsAggregationValues, rowsGr);
                                // The grouping code and level are dropped from the recomputed map
                                // so that putAll keeps the existing footer's identity.
                                grpFooterRowNew.remove(GROUPING_ROW_COLUMN_CODE);
                                grpFooterRowNew.remove(GROUPING_ROW_COLUMN_CODE_LEV);
                                grpFooterRow.putAll(grpFooterRowNew);
                                grs.add(grpFooterRow);
                            }                            
                        }
                    }
                }              
            }
            for (Row m : l) {
                grs.add(m);
            }
            prevK = k;
        } 
        return grs;
    }              

    /**
     * Builds a new list: for each group it adds fresh header rows, a footer right after each
     * header when addFooter is set, then the group's data rows, numbering every row via addRow.
     */
    public static List<Row> groupRows(Map<String, String> columnsAggregationValues, GroupedTable table, List<Row> filteredRows, boolean addFooter, boolean resolve) {

        if(null == filteredRows || filteredRows.isEmpty()){
            return filteredRows;
        }
        
        Map<Map<String, TelbetixObject>, List<Row>> rows = filteredRows.stream()
                .collect(Collectors.groupingBy(GroupedTable.classifierBy(table.getGroupBy()), LinkedHashMap::new, Collectors.toList()));

        List<Row> grs = new LinkedList<Row>();

        Iterator<Entry<Map<String, TelbetixObject>, List<Row>>> iterator = rows.entrySet().iterator();
        Map<String, TelbetixObject> prevK = null;
        Integer iRow = 1;
        while (iterator.hasNext()) {
            Entry<Map<String, TelbetixObject>, List<Row>> group = iterator.next();

            Map<String, TelbetixObject> k = group.getKey();
            List<Row> l = group.getValue();
            boolean startAdd = false;
            Integer lev = -1;
            Map<String,TelbetixObject> groups = new HashMap<String,TelbetixObject>();
            for (Entry<String, TelbetixObject> c : k.entrySet()) {
            		if(lev < 5)
                    lev = lev + 1;
                if(null != table.getColumnByName(c.getKey())) {
                    groups.put(c.getKey(),c.getValue());
                    if(startAdd || null == prevK || (prevK.containsKey(c.getKey()) && !c.getValue().equals(prevK.get(c.getKey()))))
                    {
                        String code = MessageFormat.format(table.getGroupLabelTemplate(), table.getColumnByName(c.getKey()).getText(), new TelbetixObjectFormatter().format(c.getValue(), table.getLocale()));
                        startAdd = true;
                        Row header = table.createHeader(code, lev);
                        GroupHelper.addRow(table,grs,header,resolve);
                        if(addFooter){
                            // The footer is placed directly after its header, ahead of the group's
                            // data rows.
                            addSumForGroup(columnsAggregationValues,table,grs,rows,groups,lev,resolve);
                        }
                    }
                }              
            }
            for (Row m : l) {
                // Data rows get a running 1-based number across all groups, which
                // GroupedTable.getDataRow looks up. The level column keeps the lev reached after
                // the key loop.
                m.put(GROUPING_ROW_COLUMN_CODE, new TelbetixObject("JG;" + ROW +";"+iRow.toString()));
                m.put(GROUPING_ROW_COLUMN_CODE_LEV, new TelbetixObject("JG;" + HEADER +";"+lev.toString()));
                iRow++;
                GroupHelper.addRow(table,grs,m,resolve);
            }
            prevK = k;
        } 
        return grs;
    }  
    
    /**
     * Collects the rows of every group whose key equals all entries in groups, treated as a prefix
     * of the key. Example: groups {A=1} gathers both {A=1,B=x} and {A=1,B=y}. The loop stops
     * checking a key at its first mismatch.
     */
    private static List<Row> getRowsForGroupSum(Map<Map<String, TelbetixObject>, List<Row>> rows, Map<String, TelbetixObject> groups) { 
        Iterator<Entry<Map<String, TelbetixObject>, List<Row>>> iterator = rows
                .entrySet().iterator();
        List<Row> tempRows = new ArrayList<Row>();
        while (iterator.hasNext()) {
            Entry<Map<String, TelbetixObject>, List<Row>> group = iterator.next();
            Map<String, TelbetixObject> k = group.getKey();            
            boolean valid = true;
            for (Entry<String, TelbetixObject> c : groups.entrySet()) {
                String key = c.getKey();
                TelbetixObject groupSo = c.getValue();
                TelbetixObject rowSo = k.get(key);
                valid = valid && groupSo.equals(rowSo);
                if (!valid) {
                    break;
                }
            }
            if (valid) {
                tempRows.addAll(group.getValue());
            }
        }
        return tempRows;
    }
    
    /**
     * Uses the same prefix matching as getRowsForGroupSum, then passes the group-value hash to
     * addFooterRow as the footer id.
     */
    private static void addSumForGroup(Map<String, String> columnsAggregationValues, GroupedTable table, List<Row> grs,
             Map<Map<String, TelbetixObject>, List<Row>> rows, Map<String, TelbetixObject> groups, Integer lev, boolean resolve) {
        Iterator<Entry<Map<String, TelbetixObject>, List<Row>>> iterator = rows
                .entrySet().iterator();
        List<Row> tempRows = new ArrayList<Row>();
        while (iterator.hasNext()) {
            Entry<Map<String, TelbetixObject>, List<Row>> group = iterator.next();
            Map<String, TelbetixObject> k = group.getKey();            
            boolean valid = true;
            for (Entry<String, TelbetixObject> c : groups.entrySet()) {
                String key = c.getKey();
                TelbetixObject groupSo = c.getValue();
                TelbetixObject rowSo = k.get(key);
                valid = valid && groupSo.equals(rowSo);
                if (!valid) {
                    break;
                }
            }
            if (valid) {
                tempRows.addAll(group.getValue());
            }
        }
        addFooterRow(columnsAggregationValues, table, grs, tempRows, lev, resolve, Integer.toString(groups.hashCode()));
                
    }    
    
    /**
     * No footer is added when calculateFooterRow yields an empty map; otherwise its code is
     * "TOTAL" plus idGrp and its level is lev.
     */
    private static void addFooterRow(Map<String,String> columnsAggregationValues, GroupedTable table, List<Row> grs, List<Row> l, Integer lev, boolean resolve, String idGrp) {
        Map<String, TelbetixObject> footerRow = TelbetixDataComponent.calculateFooterRow(table,columnsAggregationValues,l);
        if(!footerRow.isEmpty()) {
            footerRow.put(GROUPING_ROW_COLUMN_CODE, new TelbetixObject("JG;" + FOOTER +";"+"TOTAL"+ idGrp));
            footerRow.put(GROUPING_ROW_COLUMN_CODE_LEV, new TelbetixObject("JG;" + FOOTER +";"+lev));            
            GroupHelper.addRow(table,grs,new Row(footerRow),resolve);
        }
    }
}
