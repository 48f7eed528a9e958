/*
 * Produces a time series of inbound, outbound and total bytes per second for one switch port. The
 * hourly table source is replaced by a subquery over hm_switch_port_period_stats for the owner and
 * time window. That subquery is aliased as HM_REPO_SWITCH_PERIOD, which is the table the metrics
 * are bound to. The extra where clause picks the device MAC and port, rows are grouped and sorted
 * by timestamp, and convertData copies each timestamp under the axis name.
 */
package com.ah.nms.worker.report.axis.list.drilldown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.InterfaceConstants;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortUtilizationOverTimeAxis extends Axis implements InterfaceConstants {

    public static final String BASE_TABLENAME = "HM_REPO_SWITCH_PERIOD";

    private static final MetricTable[] INTERFACE_DATA = MetricTable.tables(BASE_TABLENAME);
    
    @Override
    protected Metrics buildMetrics(Request request,
            Map<String, Byte> reqMetrics) throws Exception {
        return super.buildMetrics(request, reqMetrics);
    }
    
    public static final String NAME = "switch port over time";
    
    public static final String TIME_STAMP = "timestamp";

    public static final String TOTAL_BPS = "total BPS";  
    
    Map<Object,MetricMapping> METRICs = new HashMap<Object,MetricMapping>();

    public String getAxisName(){
		return NAME;
	}
    
    public PortUtilizationOverTimeAxis() {
        super();
    }

    @Override
    protected void preparedMetrics(Map<String, Byte> m) {
	}
    
    @Override
    protected Metrics metrics(final Request request) {
        return new MetricsTop() {
            
            @Override
            public String getHourTableInfo(long owner, String tableName,
                    long startTime, long endTime) {
            	// The subquery text replaces the hour table for the given owner and time window.
            	return getAxisHourTableInfo(owner, tableName, startTime, endTime);
            }
            
            @Override
            protected String getExtraWhere(Connection conn, Request request, MetricTable metric) {
                // Begins with "and", so it is meant to follow an existing where condition. Both
                // the device MAC and the port name have their single quotes doubled.
                return "and " + "apmac" + " = '" + PortDetailsAxis.escapeSqlLiteral(request.getClientDeviceMAC()) + "' and " + "portName" + " = '" + PortDetailsAxis.escapeSqlLiteral(request.getPort()) + "' "; 
            }
            
            @Override
            protected List<String> groupByFields(MetricTable metric) {
                // Grouping only by timestamp gives one row per collection time, with the byte sums
                // totalled inside it.
                List<String> al = new ArrayList<String>();
                al.add(TIME_STAMP);
                return al;
            }
            
            @Override
            protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
                if (response != null && response.size() > 0) {
                    for (Map map : response) {
                        // timestamp must come back as a non-null Long, or the cast and unboxing
                        // fail.
                        long timestamp = (Long) map.get(TIME_STAMP);
                        map.put(getAxisName(), timestamp);
                    }
                }
                return;
            }
            
            @Override
            protected void orderby(){
                // Ascending time order, so the series runs oldest to newest.
                sql.append(" order by " + TIME_STAMP + " asc ");
            };
		};
    }

    @Override
	protected Map<?,MetricMapping> metrics() {
		//Top Metrics
        if (METRICs.isEmpty()) {
        	METRICs.put(TIME_STAMP,
                    new MetricMapping(TIME_STAMP, false, null, false, INTERFACE_DATA));
        	// The 1.0 factor forces floating-point division. Example: rx sums of 6000 bytes with
        	// an average collectPeriod of 60 give 100.0.
        	METRICs.put("inbound BPS", new MetricMapping("(1.0*sum(rxBytesCount))/avg(collectPeriod)",  false, null, false, INTERFACE_DATA)); 
        	METRICs.put("outbound BPS", new MetricMapping("(1.0*sum(txBytesCount))/avg(collectPeriod)",  false, null, false, INTERFACE_DATA));
        	// Total divides the combined rx and tx sum by the same average period, so it equals
        	// inbound plus outbound for a group.
        	METRICs.put(TOTAL_BPS, new MetricMapping("(1.0*sum(rxBytesCount+ txBytesCount))/avg(collectPeriod)",  false, null, false, INTERFACE_DATA));
        }
        return METRICs;
    }

	/**
	 * tableName is not used; the subquery always reads hm_switch_port_period_stats. It selects
	 * only the columns the metrics and extra filters refer to.
	 */
	public static String getAxisHourTableInfo(long owner, String tableName, long startTime, long endTime) {
		
		StringBuilder tableInfo = new StringBuilder();
		String timestamp = "timestamp";
		String collectPeriod = "collectPeriod";
		String portName = "portName";
		String txBytesCount="txBytesCount";
		String rxBytesCount="rxBytesCount";
		
		tableInfo.append("(SELECT ");
		tableInfo.append(txBytesCount).append(",")
		.append(rxBytesCount).append(",")
		.append(collectPeriod).append(",")
		.append(timestamp).append(",")		
		.append("owner").append(",")
		.append(" apmac").append(",")
		.append(portName);
		
		
		tableInfo.append(" from ").append("hm_switch_port_period_stats")
		.append(" ");
		tableInfo.append(" where ").append("owner").append("=").append(owner);
		
		tableInfo.append(" and ");
		// The window is half-open: timestamp >= startTime and < endTime.
		tableInfo.append(timestamp).append(">=").append(startTime);
		tableInfo.append(" and ");
		tableInfo.append(timestamp).append("<").append(endTime);

		// The alias must match BASE_TABLENAME so that metric expressions bound to INTERFACE_DATA
		// resolve against this subquery.
		tableInfo.append("  ) as ").append(BASE_TABLENAME);

		return tableInfo.toString();
	}
}
