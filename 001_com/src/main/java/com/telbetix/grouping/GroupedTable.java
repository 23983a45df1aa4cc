/*
 * Wraps a UITelbetixTable and presents grouped rows. getRows returns the list built by groupRows
 * rather than the wrapped rows, and added rows go into that list through GroupHelper.addRow. Two
 * hidden columns tag each row with its role (HEADER, ROW, FOOTER) and its group level. The class
 * also holds the parsed group-by set and the label template and locale used for header labels.
 * Until groupRows runs, getRows returns null and getRowCount returns 0.
 */
package com.telbetix.grouping;

import it.zenviro.comp.UITelbetixTable;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GroupedTable extends UITelbetixTable
{
	private static final long serialVersionUID = 1L;
    public static final String GROUPING_ROW_COLUMN_CODE = "groupingRowColumnCode";
    public static final String GROUPING_ROW_COLUMN_CODE_LEV = "groupingRowColumnCodeLevel";
    public static final String HEADER = "HEADER";
    public static final String FOOTER = "FOOTER";
    public static final String ROW = "ROW";
    public enum GroupOperation {SUM, COUNT, AVERAGE};    
    /**
     * {0} receives the column text and {1} the formatted group value.
     */
    public String groupLabelTemplate = "{0} = {1}";    
    private List<Row> groupedRows = null;
    private Set<GroupBy> groupBy;
    private Locale locale = Locale.ITALY;
    
    
    public Set<GroupBy> getGroupBy()
    {
        return groupBy;
    }

    public void setGroupBy(Set<GroupBy> groupBy)
    {
        this.groupBy = groupBy;
    }

    /**
     * groupBy is still null at this point, so initColumnsMap only adds the two grouping columns;
     * group columns are hidden only by a later call made once groupBy is set.
     */
    public GroupedTable(UITelbetixTable telbetixTable)
    {
        super(telbetixTable.getWrapped());
        setComponent(telbetixTable.getComponent());
        initColumnsMap();
    }

    public void groupRows(Map<String,String> columnsAggregationValues, boolean addFooter)
    {
        groupedRows = GroupHelper.groupRows(columnsAggregationValues,this, getWrapped().getRows(), addFooter, true);
    }
    
    @Override
    public int getRowCount()
    {
        return null == getRows() ? 0 : getRows().size();
    }
    
    @Override
    public Row newCountRow()
    {
        Row r = newEmptyRow();
        // Every column except the grouping code column is set to "NR;;0".
        r.entrySet().stream().filter(e -> !GROUPING_ROW_COLUMN_CODE.equals(e.getKey())).forEach(e -> e.setValue(new TelbetixObject("NR;;0"))); 
        return r;
    }  

    /**
     * The label is stored as the codice of the grouping object, which is what regroupRows matches
     * on.
     */
    public Row createHeader(String code, Integer lev)
    {
        Row header = newEmptyRow();
        TelbetixObject so = new TelbetixObject("JG;" + HEADER + ";");
        so.setCodice(code);
        header.put(GROUPING_ROW_COLUMN_CODE, so);
        header.put(GROUPING_ROW_COLUMN_CODE_LEV, new TelbetixObject("JG;" + HEADER + ";" +lev.toString()));
        return header;
    }    
    
    @Override
    public Row addEmptyRow()
    {
        Row row = getWrapped().addEmptyRow();
        GroupHelper.addRow(this,groupedRows,row,true);
        return row;
    }
    
    @Override
    public void addRow(Map<String, TelbetixObject> map)
    {
        addRow(new Row(map));
    }

    @Override
    public void addRow(Row r)
    { 
        GroupHelper.addRow(this,groupedRows,r,true);
    }

    @Override
    public List<Row> getRows()
    {        
        return groupedRows;
    }

    /**
     * Looks for the grouped row tagged ROW with number iRow+1, scanning forward from index iRow,
     * since headers and footers only push data rows further down. Example: iRow 0 searches for "1"
     * from position 0. Returns null if the scan reaches the end.
     */
    @Override
    public Row getDataRow(Integer iRow) 
    {
        Integer i = iRow;
        String rowNumber =Integer.toString(iRow+1);
        while(i>=0 && i<getRows().size()) {
          Row gr = getRows().get(i);  
          if(gr.get(GROUPING_ROW_COLUMN_CODE).getParametro().equals(ROW) && rowNumber.equals(gr.get(GROUPING_ROW_COLUMN_CODE).getCodice())) 
              return gr;
          i++;
        }
        return null;
    }     
    
    /**
     * Each row's key maps every group column, in groupBy order, to an object built from the cell's
     * testo, falling back to its codice when testo is null or empty.
     */
    public static Function<Row, Map<String, TelbetixObject>> classifierBy(Set<GroupBy> groupBy)
    {
        return rr -> {                      
            LinkedHashMap<String, TelbetixObject> group = new LinkedHashMap<String, TelbetixObject>();
            groupBy.stream().forEach(g -> group.put(g.getColumn(), new TelbetixObject("", "", (null != rr.get(g.getColumn()).getTesto() && !rr.get(g.getColumn()).getTesto().isEmpty()) ? rr.get(g.getColumn()).getTesto() : rr.get(g.getColumn()).getCodice())));
        return group;
        };
    }

    @Override
    public Collection<Column> getColumns()
    {
        return Collections.unmodifiableCollection(getColumnsMap().values());
    }
    
    @Override
    public void initColumnsMap() 
    {
        if (null != getWrapped() && null != getWrapped().getColumnsMap())
        {
            Map<String, Column> columnsMap = getWrapped().getColumnsMap();
            Column groupInfo = new Column(GROUPING_ROW_COLUMN_CODE);
            groupInfo.setIO("H");
            columnsMap.put(GROUPING_ROW_COLUMN_CODE,groupInfo);
           
            Column groupInfolev = new Column(GROUPING_ROW_COLUMN_CODE_LEV);
            groupInfolev.setIO("H");
            columnsMap.put(GROUPING_ROW_COLUMN_CODE_LEV,groupInfolev);            
            
            if(null != getGroupBy()) {
                columnsMap.values().forEach(c -> {
                    // Columns named by a group marked hidden get IO "H".
                    if(getGroupBy().stream().filter(g -> g.isHidden()).map(g -> g.getColumn()).collect(Collectors.toSet()).contains(c.getCode())) {
                        c.setIO("H");
                    }
                });
            }
        }
    }    
    
    /**
     * Splits on "|"; a trailing ",H" marks a group as hidden and is stripped from the name, and
     * blank entries are dropped. Example: "YEAR|CLIENT, H" gives YEAR visible and CLIENT hidden,
     * in that order.
     */
    public static Set<GroupBy> calculateGroupBy(String dftGroup)
    {
        return Arrays.stream(dftGroup.split("\\|")).map(v -> {
            GroupBy groupBy = new GroupBy();
            groupBy.setColumn(v.replaceAll("\\,\\s*H", "").trim());
            if(groupBy.getColumn().equals("")) {
                return null;
            }
            groupBy.setHidden(v.matches(".*\\,\\s*H"));
            return groupBy;
        }).filter(g -> null != g).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    public void initGroupBy(String dftGroup) {
        this.groupBy = calculateGroupBy(dftGroup);
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public String getGroupLabelTemplate()
    {
        return groupLabelTemplate;
    }

    public void setGroupLabelTemplate(String groupLabelTemplate)
    {
        this.groupLabelTemplate = groupLabelTemplate;
    }  
}
