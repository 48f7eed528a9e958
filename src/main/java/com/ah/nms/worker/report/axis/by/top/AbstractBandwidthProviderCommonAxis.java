/*
 * Supplies a shared metric set for bandwidth-provider axes built on InterfaceAxis: each metric
 * maps a display name to an SQL aggregate over the per-radio and wired receive and transmit byte
 * counters. The map is built on the first metrics() call and then reused by the instance.
 * Subclasses give the axis name and, where they need it, the group-by columns. Rows are sorted by
 * the summed "bytes" alias. The constant "1" metric named row_index gives subclasses a column to
 * group on when no breakdown is asked for.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.axis.MetricMapping;

import java.util.HashMap;
import java.util.Map;

abstract public class AbstractBandwidthProviderCommonAxis extends
		InterfaceAxis {
	/**
	 * Filled lazily in metrics(); an empty map means it has not been built yet for this instance.
	 */
	Map<String, MetricMapping> mapping = new HashMap<String, MetricMapping>();
	public static final String CACULATEFIELD_BYTES = "bytes";
	protected abstract String getAxisName();
	/**
	 * Returns the same alias that orderbyString sorts on.
	 */
	protected String getMustMetric(){
		return CACULATEFIELD_BYTES;
	}
	public static final String ROW_INDEX = "row_index";
	public String getAxisHourTableInfo(long owner, String tableName,
			long startTime, long endTime) {
		return super.getAxisHourTableInfo(owner, tableName, startTime, endTime);
	}
	@Override
	protected Map<?, MetricMapping> metrics() {
		if(mapping.isEmpty()){
        	mapping.put(ROW_INDEX,        new MetricMapping("1",
                    ROW_INDEX, true, null, false,
                    InterfaceAxis.INTERFACE));
            // Total traffic adds all six counters, so a single row with rx24=100, tx24=50 and the
            // other four at 0 reports 150 bytes.
            mapping.put(CACULATEFIELD_BYTES,        new MetricMapping("sum(rx24bytecount+tx24bytecount+rx5bytecount+tx5bytecount+rxwiredbytecount+txwiredbytecount)",
                                                           CACULATEFIELD_BYTES, true, null,false,
                                                            InterfaceAxis.INTERFACE));
            mapping.put("inbound 2.4 GHz bytes",      new MetricMapping("sum(rx24bytecount)", true,
                                                           null,
                                                           false, InterfaceAxis.INTERFACE));
        
            mapping.put("outbound 2.4 GHz bytes",     new MetricMapping("sum(tx24bytecount)", true,
                                                           null,
                                                           false, InterfaceAxis.INTERFACE));
            mapping.put("inbound 5 GHz bytes",      new MetricMapping("sum(rx5bytecount)", true,
                                                           null,
                                                           false, InterfaceAxis.INTERFACE));
        
            mapping.put("outbound 5 GHz bytes",     new MetricMapping("sum(tx5bytecount)", true,
                                                           null,
                                                           false, InterfaceAxis.INTERFACE));
            mapping.put("inbound wired bytes",      new MetricMapping("sum(rxwiredbytecount)", true,
                                                           null,
                                                           false, InterfaceAxis.INTERFACE));
            mapping.put("outbound wired bytes",     new MetricMapping("sum(txwiredbytecount)", true,
                                                           null,
                                                           false, InterfaceAxis.INTERFACE));
		}
		return mapping;
	}
	
	@Override
	protected String orderbyString() {
		return "order by bytes desc";
	}
	
}
