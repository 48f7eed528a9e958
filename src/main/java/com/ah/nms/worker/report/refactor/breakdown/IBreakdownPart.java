/*
 * Collects, for a request, metric mappings keyed by breakdown code, metric table and column, and
 * exposes the whole nested map.
 */
package com.ah.nms.worker.report.refactor.breakdown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.util.Map;

public interface IBreakdownPart {

    public void setRequest(Request _request);
    
    public void addBreakdown(Byte breakDown, MetricTable table, String column, MetricMapping mapping);
    
    public Map<Byte, Map<MetricTable, Map<Object, MetricMapping>>> getBreakDowns();
}
