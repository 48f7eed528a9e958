/*
 * Registers metric mappings in a three-level map, breakdown code to metric table to column,
 * creating each inner map on first use.
 */
package com.ah.nms.worker.report.refactor.breakdown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.util.HashMap;
import java.util.Map;

public class BreakdownPart implements IBreakdownPart {

    /**
     * getBreakDowns hands out this same map, so callers see later additions and can change it.
     */
    Map<Byte, Map<MetricTable, Map<Object, MetricMapping>>> breakDowns = new HashMap<Byte, Map<MetricTable, Map<Object, MetricMapping>>>();
    Request request;

    @Override
    public void setRequest(Request _request) {
        request = _request;
    }

    @Override
    public Map<Byte, Map<MetricTable, Map<Object, MetricMapping>>> getBreakDowns(){
        return breakDowns;
    }

    @Override
    public void addBreakdown(Byte breakDown, MetricTable table, String column, MetricMapping mapping) {
        Map<MetricTable, Map<Object, MetricMapping>> tables = breakDowns.get(breakDown);
        if(tables == null){
            tables = new HashMap<MetricTable, Map<Object, MetricMapping>>();
            breakDowns.put(breakDown, tables);
        }

        Map<Object, MetricMapping> fields = tables.get(table);
        if(fields == null) {
            fields = new HashMap<Object, MetricMapping>();
            tables.put(table, fields);
        }

        // The first mapping registered for a code, table and column is kept; a later one for the
        // same key is ignored, even if different.
        MetricMapping oldMapping = fields.get(column);
        if(oldMapping == null){
            fields.put(column, mapping);
        }
    }
}
