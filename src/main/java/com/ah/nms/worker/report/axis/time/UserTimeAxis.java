/*
 * Supplies a per-user time-series axis over hm_repo_app_data. It has ten metrics: six byte rates,
 * split by direction and by band, and four distinct counts. Every query groups by timestamp and
 * can be limited to a single username taken from the request. The Metrics built by
 * metrics(Request) sets the grouping, the ordering and the user filter, and it copies local time
 * into timestamp before converting the time data. metrics() fills the metric map once, under the
 * instance lock.
 */
package com.ah.nms.worker.report.axis.time;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.breakdown.ApplicationCDBreakDown;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;
import com.ah.nms.worker.report.breakdown.GeneralCDBreakDown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;
import com.ah.nms.worker.report.breakdown.UserClientBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTimeAxis extends Axis {
	/**
	 * This shared instance also shares its single METRICs map with every caller that uses it.
	 */
	public static final  Axis INSTANCE = new UserTimeAxis();

	public static final String INBOUND_24_GHZ_BPS = "inbound 2.4 GHz BPS";
	public static final String OUTBOUND_24_GHZ_BPS = "outbound 2.4 GHz BPS";
	public static final String INBOUND_5_GHZ_BPS = "inbound 5 GHz BPS";
	public static final String OUTBOUND_5_GHZ_BPS = "outbound 5 GHz BPS";
	public static final String INBOUND_WIRED_GHZ_BPS = "inbound wired GHz BPS";
	public static final String OUTBOUND_WIRED_GHZ_BPS = "outbound wired GHz BPS";
	public static final String CLIENTDEVICE_COUNT = "total distinct client devices";
	public static final String NETWORKDEVICE_COUNT = "network devices";
	public static final String SSID_COUNT = "SSIDs";
	public static final String APPLICATION_COUNT = "applications";

	/**
	 * The table named here is the same one used to build TABLE.
	 */
	public static final String BASE_TABLE_NAME = "hm_repo_app_data";

	public static final String FIELD_APMAC = "apmac";
	public static final String FIELD_CLIENTMAC = "clientmac";
	public static final String FIELD_SSID = "ssid";
	public static final String FIELD_USERNAME = " username";
	public static final String FIELD_COLLECTPERIOD = "seconds";
	public static final String FIELD_RX24COUNT = "rx24bytecount";
	public static final String FIELD_TX24COUNT = "tx24bytecount";
	public static final String FIELD_RX5COUNT = "rx5bytecount";
	public static final String FIELD_TX5COUNT = "tx5bytecount";
	public static final String FIELD_RXWIREDCOUNT = "rxwiredbytecount";
	public static final String FIELD_TXWIREDCOUNT = "txwiredbytecount";
	public static final String FIELD_APPLICATION="application";
	public static final String NAME="time for user";

	public String getAxisName() {
		return NAME;
	}
	public UserTimeAxis(){

	}

	private final static MetricTable[] TABLE=MetricTable.tables("hm_repo_app_data");

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop(){
			@Override
			protected List<String> groupByFields(MetricTable metric) {
				this.getRequest();
				String timeField="timestamp";
				List<String> lst=new ArrayList<String>();
				lst.add(timeField);
				return lst;
			}
			@Override
			public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
				return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
			}
			@Override
			protected void orderby() {
				if (Utils.hasOrderField(this.getRequest())) {
					// A requested order field is resolved against this axis's metric map; with no
					// such field, rows are sorted by ascending time.
					sql.append(Utils.getOrderbyString(UserTimeAxis.this.metrics(),(MetricsRequest)this.getRequest()));
				}else{
					sql.append(" order by "+this.getTimeField()+" asc ");
				}
			}
			@Override
			protected String getExtraWhere(Connection connection,Request request,MetricTable metric) {
				// restrict rows to the requested user
				if (request.getUser()!=null && !"".equals(request.getUser())) {

					// Doubling each single quote keeps the name inside the SQL literal, so user
					// a'b becomes username='a''b'.
					return " and  username='"+ request.getUser().replace("'", "''")+"'";
				}
				else{

					// A null or empty user adds no filter, so rows for all users are included.
					return "";
				}
			}
			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws Exception{
				if (response != null) {
					for(Map map: response) {
						// When a row has timelocal, that value replaces timestamp before
						// convertTimeData runs with this axis's name.
						if (map.get("timelocal") != null) {
							map.put("timestamp", map.get("timelocal"));
						}
					}
					Utils.convertTimeData(request, response, UserTimeAxis.this.getAxisName());
				}
			}
		};
	}
	/**
	 * Filled once, on the first call to metrics(), and then reused for every later query.
	 */
	Map<Object,MetricMapping> METRICs=new HashMap<Object,MetricMapping>();
	@Override
	protected synchronized Map<?, MetricMapping> metrics() {
		// The six rates divide a summed byte counter by the summed seconds and break down by
		// client MAC. Each of the four counts uses count(distinct ...) with a breakdown on the
		// column it counts.
		if (METRICs.isEmpty()) {
			//USER CLIENT
			// (1) Inbound (2.4 GHz) byte/s
			METRICs.put(INBOUND_24_GHZ_BPS, new MetricMapping("sum(" + FIELD_RX24COUNT + ")/sum(" + FIELD_COLLECTPERIOD + ")", true,new UserClientBreakDown(FIELD_CLIENTMAC,true,true),true,TABLE));
			// (2) Outbound (2.4 GHz) byte/s
			METRICs.put(OUTBOUND_24_GHZ_BPS, new MetricMapping("sum("+FIELD_TX24COUNT+")/sum("+FIELD_COLLECTPERIOD+")", true,new UserClientBreakDown(FIELD_CLIENTMAC,true,true),true,TABLE));
			// (3) Inbound (5 GHz) bytes/s
			METRICs.put(INBOUND_5_GHZ_BPS, new MetricMapping("sum("+FIELD_RX5COUNT+")/sum("+FIELD_COLLECTPERIOD+")", true,new UserClientBreakDown(FIELD_CLIENTMAC,true,true),true,TABLE));
			// (4) Outbound (5 GHz) bytes/s
			METRICs.put(OUTBOUND_5_GHZ_BPS, new MetricMapping("sum("+FIELD_TX5COUNT+")/sum("+FIELD_COLLECTPERIOD+")", true,new UserClientBreakDown(FIELD_CLIENTMAC,true,true),true,TABLE));
			// (5) Inbound (wired) bytes/s
			METRICs.put(INBOUND_WIRED_GHZ_BPS, new MetricMapping("sum("+FIELD_RXWIREDCOUNT+")/sum("+FIELD_COLLECTPERIOD+")", true,new UserClientBreakDown(FIELD_CLIENTMAC,true,true),true,TABLE));
			// (6) Outbound (wired) bytes/s
			METRICs.put(OUTBOUND_WIRED_GHZ_BPS, new MetricMapping("sum("+FIELD_TXWIREDCOUNT+")/sum("+FIELD_COLLECTPERIOD+")", true,new UserClientBreakDown(FIELD_CLIENTMAC,true,true),true,TABLE));
			// (7) Number of distinct network devices
			METRICs.put(NETWORKDEVICE_COUNT, new MetricMapping("count(distinct "+FIELD_APMAC+")", true,new NetworkDeviceCDBreakDown(FIELD_APMAC),true,TABLE));
			// (8) Number of distinct client devices
			METRICs.put(CLIENTDEVICE_COUNT, new MetricMapping("count(distinct "+FIELD_CLIENTMAC+")", true,new ClientDeviceCDBreakDown(FIELD_CLIENTMAC),true,TABLE));
			// (9) Number of distinct SSID
			METRICs.put(SSID_COUNT, new MetricMapping("count(distinct "+FIELD_SSID+")", true,new GeneralCDBreakDown(FIELD_SSID),true,TABLE));
			// (10) Number of distinct application
			METRICs.put(APPLICATION_COUNT, new MetricMapping("count(distinct "+FIELD_APPLICATION+")", true,new ApplicationCDBreakDown(FIELD_APPLICATION),true,TABLE));
		}
		// Later calls skip the filling step and return the same ten entries.
		return METRICs;
	}

}
