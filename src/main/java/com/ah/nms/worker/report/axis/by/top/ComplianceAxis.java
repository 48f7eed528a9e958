/*
 * Counts network devices per configuration compliance status from ah_report_compliance. Every
 * metric is routed to that single table with time filtering switched off. Rows are grouped by
 * status and ordered by device count unless the request names an order field. convertData then
 * labels each row with the policy text for its status under the axis name.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplianceAxis extends Axis {
	public static final String NAME ="configuration compliance";
	public static final String TOTAL_NETWORK_DEVICES = "total network devices"; 
	public static final String TABLE_NAME = "ah_report_compliance";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_DEVICECOUNT_ALIAS = "devicecount";

	public String getAxisName(){
		return NAME;
	}
	
	public ComplianceAxis(){
	}
	
	/**
	 * Single table every metric maps to; the metrics(Object, MetricMapping, Request) override
	 * picks its first and only entry.
	 */
	private static final MetricTable[] CLIENT = new MetricTable[]{new MetricTable(0, TABLE_NAME)}; 
	
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {

			@Override
			protected boolean supportTimeFilter() {
				return false;
			}
			
			@Override
			protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
					Object metric, MetricMapping value, Request request) {
				return fields(metric, value, CLIENT[0]);
			}

			@Override
			protected void orderby() {
				if(Utils.hasOrderField(getRequest())){
					sql.append(Utils.getOrderbyString(ComplianceAxis.this.metrics(), (MetricsRequest)getRequest()));
				}else{
					sql.append(" order by devicecount desc ");
				}
			}
			
			@Override
			protected List<String> groupByFields(MetricTable metric) {
				List<String> ret = new ArrayList<String>();
				ret.add(FIELD_STATUS);
				return ret;
			}
			
			@Override
			protected void convertData(Request request,List<Map> response, Connection conn) {
				if(response != null){
					for(Map map : response){
						// status must come back as an Integer for the cast; the policy text is
						// added under the axis name beside the raw status.
						map.put(ComplianceAxis.this.getAxisName(), Utils.getCompliancePolicyString((Integer)map.get(FIELD_STATUS)));
					}
				}
			}
		};
	}

	@Override
	protected Map<?, MetricMapping> metrics() {
		if(METRICs.isEmpty()){
			// count(*) aliased devicecount is the value the default order clause sorts on, broken
			// down by apmac.
			METRICs.put(TOTAL_NETWORK_DEVICES, new MetricMapping("count(*)",FIELD_DEVICECOUNT_ALIAS, true, new NetworkDeviceCDBreakDown("apmac") , false,CLIENT));
		}
		return METRICs;
	}

}
