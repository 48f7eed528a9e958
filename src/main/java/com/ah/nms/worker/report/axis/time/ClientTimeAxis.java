/*
 * Builds a time-series axis over the client data table: rows are grouped by timestamp, optionally
 * filtered by client MAC, user profile and SSID, and ordered by the requested field or by
 * ascending time. After the query, any `timelocal` value replaces `timestamp`, and the rows go to
 * `Utils.convertTimeData` under this axis's name. The six metrics cover signal strength, SNR,
 * transmit and receive bytes per second, and transmit and receive airtime share, each broken down
 * by username. A static shared instance is created at class load, and its metric map is filled on
 * first use.
 */
package com.ah.nms.worker.report.axis.time;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.ClientConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.IntFormatMetric;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.RateFormatMetric;
import com.ah.nms.worker.report.axis.by.top.ClientAxis;
import com.ah.nms.worker.report.breakdown.ClientUserBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientTimeAxis extends Axis implements ClientConstants {

	/**
	 * Created when the class loads; its metric map stays empty until `metrics()` is first called.
	 */
	public final static Axis INSTANCE = new  ClientTimeAxis();
	public final static String RSSI ="Received Signal Strength Indication";
	public final static String SNR  ="Signal-to-Noise Ratio";
	public final static String OUTOUND_BPS ="average transmitting BPS";
	public final static String INBOUND_BPS ="average receiving BPS";
	public final static String OUTBOUND_AIRTIME ="transmitting AirTime %";
	public final static String INBOUND_AIRTIME  ="receiving AirTime %";
	
	/**
	 * The leading space carries into the SQL, giving "avg( rssi)" and "avg( averageSNR)".
	 */
	public final static String FIELD_RSSI =" rssi";
	public final static String FIELD_SNR =" averageSNR";
	
	public String getAxisName() {
		return NAME;
	}
	
	/**
	 * Filled on the first `metrics()` call and reused after that.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public ClientTimeAxis() {
		super();
	}
	
	public final static String NAME = "time for client device";
	private final static MetricTable [] TABLES = MetricTable.tables("hm_repo_client_data");
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
	       public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
	           return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
	       }
			
			@Override
			protected void orderby() {
				final Request request = getRequest();
				if (Utils.hasOrderField(request)) {
					// The request is cast to `MetricsRequest`, so any other `Request` type throws
					// `ClassCastException` here.
					sql.append(Utils.getOrderbyString(ClientTimeAxis.this.metrics(), (MetricsRequest) request));
				}else{
					sql.append(" order by " + getTimeField() + " asc ");
				}
			}
			
			@Override
			protected String getExtraWhere(Connection conn, Request request, MetricTable table) {
				// The MAC clause assigns rather than appends because it comes first; for example,
				// MAC aa with SSID x gives " and clientmac='aa'  and ssid='x' ".
				String where = "";
				// quoted values have embedded single quotes doubled
				if (request.getClientDeviceMAC() != null) {
					where = " and " + "clientmac" + "='"+String.valueOf(request.getClientDeviceMAC()).replace("'", "''")+"' ";
				}
				// Each later filter appends, so any mix of the three may be present.
				if (request.getUserProfile() != null) {
					where = where + " and " + "userProfileName" + "='"+String.valueOf(request.getUserProfile()).replace("'", "''")+"' ";
				}
				if (request.getSsid() != null) {
					where = where + " and " + "ssid" + "='"+String.valueOf(request.getSsid()).replace("'", "''")+"' ";
				}
				return where;
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				// The request is fetched but unused; grouping is always on the timestamp column
				// alone.
				getRequest();
				String timeField = "timestamp" ;
				List<String> lst = new ArrayList<String>();
				lst.add(timeField);
				return lst;
			}

			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
				if (response != null) {
					for (Map map : response) {
						// A local time value takes the place of the timestamp before time
						// conversion reads the rows.
						if(map.get("timelocal") != null){
							map.put("timestamp", map.get("timelocal"));
						}
					}
					Utils.convertTimeData(request, response, ClientTimeAxis.this.getAxisName());
				}
			}
		};
	}
		
	@SuppressWarnings("unchecked")
	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// Signal strength is averaged within each bucket and formatted as an integer metric.
			METRICs.put(RSSI, new IntFormatMetric("avg("+FIELD_RSSI+")",true, new ClientUserBreakDown("username", true, true),true,TABLES));
			
			METRICs.put(SNR,  new RateFormatMetric("avg("+FIELD_SNR+")",true, new ClientUserBreakDown("username", true, true),true,TABLES));
			
			// Total bytes are divided by total collection period, for example 6000 bytes over 60
			// gives 100. A bucket whose periods sum to 0 yields 0 instead of dividing.
			METRICs.put(OUTOUND_BPS, new IntFormatMetric("case when sum(collectperiod)=0 then 0 else sum(tx24framebytecount+tx5framebytecount)/sum(collectperiod) end",true, new ClientUserBreakDown("username", true, true),true,TABLES));
			METRICs.put(INBOUND_BPS, new IntFormatMetric("case when sum(collectperiod)=0 then 0 else sum(rx24framebytecount+rx5framebytecount)/sum(collectperiod) end",true, new ClientUserBreakDown("username", true, true),true,TABLES));

			// The 1.0 factor forces decimal division; for example, airtime 15 + 15 over period 300
			// gives 0.1 rather than 0.
			METRICs.put(OUTBOUND_AIRTIME, new RateFormatMetric("case when sum(collectperiod)=0 then 0 else 1.0*sum(tx24airtime+tx5airtime)/sum(collectperiod) end",true, new ClientUserBreakDown("username", true, true),true,TABLES));
			METRICs.put(INBOUND_AIRTIME , new RateFormatMetric("case when sum(collectperiod)=0 then 0 else 1.0*sum(rx24airtime+rx5airtime)/sum(collectperiod) end",true, new ClientUserBreakDown("username", true, true),true,TABLES));
		}
		return METRICs;
	}
	
}
