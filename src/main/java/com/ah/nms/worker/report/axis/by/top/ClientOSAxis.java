/*
 * Reports bandwidth per client OS type and adds each type's share of all client bytes. The primary
 * axis, topAxis, groups client rows by osname. totalBytesAxis is both the only series and the
 * calculated axis, and it sums all six wireless and wired byte counters into one total. When a
 * request asks for percent usage, preparedMetrics swaps that metric for the total. convertAxisData
 * later divides each row's bytes by the first total row to fill percent usage.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.CaculateAxisSeries;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientOSAxis extends CaculateAxisSeries {
	
	public static String NAME = "bandwidth consuming OS/type";

	/**
	 * Alias of the total column; convertAxisData reads the total back from the calculated response
	 * under this name.
	 */
	static final String CALCULATED_TOTAL_BYTES = "calculatedtotalbytes";
	static final String PERCENT_USAGE = "percent usage";
	
	TopClientOSAxis topAxis = new TopClientOSAxis();
	CalculateTotalBytesAxis totalBytesAxis = new CalculateTotalBytesAxis();
	final List<Axis> series = new ArrayList<Axis>();
	
	@Override
	public List<Axis> getSeries() {
		if(series.isEmpty()){
			series.add(this.totalBytesAxis);
		}
		return series;
	}
	
	@Override
	public Axis getCaculatedAxis() {
		return totalBytesAxis;
	}
	
	
	@Override
	protected void preparedMetrics(Map<String, Byte> metrics) {
		super.preparedMetrics(metrics);
		// percent usage is derived from the total bytes query
		if(metrics.containsKey(PERCENT_USAGE)){
			metrics.remove(PERCENT_USAGE);
			metrics.put(CALCULATED_TOTAL_BYTES, (byte) 0);
		}
	}

	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList("osname");
	}
	
	public class TopClientOSAxis extends ClientAxis {

		@Override
		protected String getAxisName() {
			return ClientOSAxis.NAME;
		}

		@Override
		protected String getGroupByField(MetricTable metric){
			return "osname";
		}
	}

	@Override
	public Axis getPrimaryAxis() {
		return topAxis;
	}
	
	
	public class CalculateTotalBytesAxis extends Axis {
		Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
		public CalculateTotalBytesAxis(){
		}
		
		@Override
		protected Map<?, MetricMapping> metrics() {
			if(METRICs.isEmpty()){
				final String type = "calculatedtotalbytes"; 
				METRICs.put(type, new MetricMapping("sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)",type, true,  null,true, ClientAxis.CLIENT));
			}
			return METRICs;
		}

		// The total reads the same source as the per-OS rows, also the sub-query of the minute sample.
		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {
				@Override
				protected String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
					return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}
			};
		}
	}


	@Override
	protected void convertAxisData(Request request, List<Map> response) {
		// Nothing is written when there is no calculated response or it has no rows, so the rows
		// then lack percent usage.
		if(this.caculatedResponse != null && ((List<Map>)this.caculatedResponse.data).size() > 0){
			long totalBytes = Long.parseLong(((List<Map>)this.caculatedResponse.data).get(0).get(ClientOSAxis.CALCULATED_TOTAL_BYTES) + "");
			for(Map data : response){
				long bytes = 0;
				// bytes may arrive as a map carrying the raw number under original, or as the
				// plain value; both are parsed as long.
				Object bytesObject = data.get("bytes");
				if(bytesObject instanceof Map){
					Map bytesMap = (Map)bytesObject;
					bytes = Long.parseLong(bytesMap.get("original") + "");
				}else{
					bytes = Long.parseLong(data.get("bytes") + "");
				}
				
				// share of the total in percent, truncated to two decimals
				double value = 0;
				// A zero total gives 0 instead of dividing; otherwise 1 of 3 bytes gives 0.3333,
				// times 10000 truncates to 3333, and dividing by 100 yields 33.33.
				if(totalBytes == 0){
					value = 0;
				}else{
					value = (double)bytes / (double)totalBytes;
					value = (int)(value * 10000);
					value = value / 100;
				}
				data.put(ClientOSAxis.PERCENT_USAGE, value);
			}
		}
	}
	
	
}
