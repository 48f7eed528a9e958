/*
 * Pairs a metric table with a named function and a grouping column. The static factory builds one
 * instance for each table that MetricTable.tables returns for a base name. Equality and hashing
 * look at the table, the sample and the grouping field, so instances that differ only in function
 * name count as equal.
 */
package com.ah.nms.worker.report.axis;

import java.util.Objects;

public class SingleFieldFunction extends MetricFunction {
    String groupField;
    /**
     * The result has the same length and order as the table array, and every entry shares the same
     * function name and group field.
     */
    public static SingleFieldFunction[] tables(String minutes, String _function, String groupField) {
        MetricTable tables[] = MetricTable.tables(minutes);
        SingleFieldFunction[] functions = new SingleFieldFunction[tables.length];
        for (int i = 0; i < tables.length; i++) {
            functions[i] = new SingleFieldFunction(tables[i], _function, groupField);
        }
        return functions;
    }
    
    protected SingleFieldFunction(MetricTable table, String _function, String groupField){
        super(table, _function);
        setGroupField(groupField);
    }

    /**
     * @return the groupField
     */
    public String getGroupField() {
        return groupField;
    }

    /**
     * @param groupField the groupField to set
     */
    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }
    
    @Override
    public int hashCode(){
        // The hash comes from the concatenated text, so a null groupField hashes as the text
        // "null".
        return ("" + table + sample + groupField).hashCode();
    }

    @Override
    public boolean equals(Object object){
        if(object instanceof SingleFieldFunction){
            SingleFieldFunction mt = (SingleFieldFunction)object;
            // The function name passed to the superclass is not compared here.
            if(table.equals(mt.table) && sample == mt.sample && Objects.equals(groupField, mt.getGroupField())){
                return true;
            }
        }
        return false;
    }
}
