/*
 * Builds a one-row client detail report in two stages. The primary axis, ClientDetailBasic,
 * queries HM_REPO_CLIENT_DATA ordered by timestamp descending with a ROWS entry of 1 and returns
 * the client MAC and AP MAC. The series axis, ClientDetailExtenstion, reads that main response
 * through its SeriesContent, keeps the AP MAC in lastAPMac, and sums bytes grouped by client MAC.
 * Its convertData then reduces the result to the first row and adds the AP name, client host name,
 * OS type and location. getExtraWhere must run before convertData so that lastAPMac is set.
 */
package com.ah.nms.worker.report.axis.list;

import com.ah.common.async.Response;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.by.top.ClientAxis;
import com.ah.nms.worker.report.axis.time.NetworkDevicesBasicTimeAxis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientDetailAxis extends AxisSeries implements
		ApplicationConstants {

	private final static MetricTable[] APP_BANDWIDTH = MetricTable
			.tables("HM_REPO_CLIENT_DATA");
	public static final String NAME = "client detail";
	public static final String M_CLIENT_MAC = "client MAC";
	public static final String M_AP_MAC = "AP MAC";
	public static final String M_CLIENT_HOST_NAME = "client host name";
	public static final String M_OS_TYPE = "OS/type";
	public static final String M_LAST_AP_ASSOCIATED ="last ap associated";
	public static final String M_LOCATION="location";

	public static final String F_CLIENT_MAC="clientmac";

	public static String getAxisName() {
		return NAME;
	}

	/**
	 * Wraps value as a PostgreSQL escape-string literal, doubling backslashes and single quotes.
	 * For example, O'Neil becomes E'O''Neil'.
	 */
	private static String sqlString(Object value) {
		return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Filled once by ClientDetailExtenstion.metrics() and shared by that series. ClientDetailBasic
	 * builds its own map instead.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	final List<Axis> series = new ArrayList<Axis>();
	@Override
	public Axis getPrimaryAxis() {
		return new ClientDetailBasic();
	}


	public static void addClientInfo(Request request, List<Map> response, Connection connection, String keyField) throws SQLException{

	}
	@Override
	public List<Axis> getSeries() {
		// Created once and reused, so every call returns the same extension instance together with
		// its lastAPMac state.
		if (series.isEmpty())
			series.add(new ClientDetailExtenstion() {
			});
		return series;
	}

	public static String getAxisHourTableInfo(long owner, String tableName,
			long startTime, long endTime) {
		return NetworkDevicesBasicTimeAxis.getHourTableInfo_Client(
				owner, tableName, startTime, endTime);
	}
	public class ClientDetailBasic extends Axis {

		@Override
		protected Metrics metrics(final Request request) {
			return new MetricsTop() {

				@Override
				public String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}

				@Override
				protected void orderby() {
					sql.append(" order by timestamp desc ");
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request,
						MetricTable metric)throws Exception {
					Map<String,Object> mapping = new HashMap<String, Object>();
					// Sets a mapping holding only ROWS=1 on the request; combined with the
					// descending timestamp order, the primary query targets a single row.
					mapping.put("ROWS", 1);
					request.setRequest(mapping);
					String extraWhere = "";

					//userProfile in SQL is userProfileName
					if (request.getUserProfile()!=null) {
						extraWhere +=" and "+"userProfileName"+"="+ sqlString(request.getUserProfile())+" ";
					} else if (request.getSsid()!=null) {
						extraWhere += " and "+"ssid" + "="+sqlString(request.getSsid())+" ";
					}

					if (request.existApplication()) {
						extraWhere +=" and "+ "application"+"=" + request.getApplication()+ " ";
					}

					if (request.getUser()!=null) {
						extraWhere +=" and "+ "username"+ "="+sqlString(request.getUser())+" ";
					}

					if (request.getClientDeviceMAC()!=null) {
						extraWhere +=" and "+ "clientmac"+ "="+sqlString(request.getClientDeviceMAC())+" ";
					}

					return extraWhere;
				}
			};
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Returns a fresh map on each call, separate from the outer METRICs, holding only the
			// client MAC and AP MAC.
			Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
			METRICs.put(M_CLIENT_MAC, new MetricMapping(F_CLIENT_MAC, F_CLIENT_MAC, false, null, false,APP_BANDWIDTH));
			METRICs.put(M_AP_MAC, new MetricMapping("apmac", "apmac",false, null, false, APP_BANDWIDTH));

			return METRICs;
		}


		/**
		 * Adds the AP MAC to the base metrics because the series stage reads M_AP_MAC from the
		 * main response rows.
		 */
		protected void preparedMetrics(Map<String, Byte> m) {
			super.preparedMetrics(m);
			m.put(M_AP_MAC, (byte) 0);
		}
	}

	public class ClientDetailExtenstion extends Axis implements  ISeriesContext{

		final Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
		SeriesContent content;
		/**
		 * Written by getExtraWhere from the main response, where each Map row overwrites it so the
		 * last one wins. Read by convertData, which puts it into the first result row.
		 */
		String lastAPMac = null;

		@Override
		public void setContent(SeriesContent _content) {
			this.content = _content;
		}

		@Override
		protected void preparedMetrics(Map<String, Byte> m) {
			super.preparedMetrics(m);
			// The base entries are cleared right after super runs, leaving only the client MAC and
			// bytes.
			m.clear();
			m.put(M_CLIENT_MAC, (byte) 0);
			m.put("bytes", (byte) 0);
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Fills the outer ClientDetailAxis.METRICs only once. bytes sums six rx/tx frame byte
			// counters. Location first reads the client MAC column, and convertData overwrites it
			// when the AP has a mapName.
			if(METRICs.isEmpty()){
			METRICs.put(M_CLIENT_MAC, new MetricMapping(F_CLIENT_MAC,F_CLIENT_MAC, false, null, false, APP_BANDWIDTH));
			METRICs.put("bytes",new MetricMapping("sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)", "bytes", false, null, false,APP_BANDWIDTH));
			METRICs.put(M_OS_TYPE,new MetricMapping("osname","osname", false, null, false,APP_BANDWIDTH));
			METRICs.put(M_LAST_AP_ASSOCIATED,new MetricMapping("apmac","apmac", false, null, false,APP_BANDWIDTH));
			METRICs.put(M_LOCATION,new MetricMapping(F_CLIENT_MAC, F_CLIENT_MAC, false, null, false,APP_BANDWIDTH));

		}
		return METRICs;
	}

		@Override
		protected Metrics metrics(final Request request) {
			return new MetricsTop(){
				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}

				protected String resultId() {
					return F_CLIENT_MAC;
				}

				// Grouping by clientmac alone makes the bytes sum a per-client total.
				protected List<String> groupByFields(MetricTable metric) {
					List<String> al = new ArrayList<String>();
					al.add(F_CLIENT_MAC);
					return al;
				}

				@Override
				protected void convertData(Request request, List<Map> response,
						Connection connection) throws Exception {
					if(response==null ){
						return;
					}

					// Only this first row is kept at the end, and every lookup below writes into
					// it.
					Map oneSizeRet = response.get(0);

					if(oneSizeRet==null){
						return;
					}

					List<String> clientDeviceList = new ArrayList<String>();
					String apMac = lastAPMac;
					// Puts the remembered AP MAC under apmac so that getMacHostname and getAPInfo,
					// which look up by that field, can resolve it.
					response.get(0).put("apmac", lastAPMac);

					for(Map map : response){
						String clientMac = (String)map.get(M_CLIENT_MAC);
						if(clientMac!=null){
							clientDeviceList.add(clientMac);
						}
					}

					// If the AP name lookup fails, the exception is printed and skipped, and the
					// row keeps the value queried from apmac.
					try {
						Map<String, String> apmacHostnameList = Utils.getMacHostname(connection, response, "apmac");

						String apName = apmacHostnameList.get(apMac);

						if (apName!=null) {
							oneSizeRet.put(M_LAST_AP_ASSOCIATED,apName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Map<String, String> clientDevicesMap = Utils.retrieveClientDeviceHostName(connection,clientDeviceList,request.getDomain());
					String mac = (String)oneSizeRet.get(M_CLIENT_MAC);
					String hostName = mac;
					String osTypeString="unknown";
					// The host name and the OS type come from the same lookup map, with the OS
					// type stored under the MAC plus "ostype". A MAC with no non-empty host name
					// keeps the MAC as its name and "unknown" as its OS type.
					if(clientDevicesMap.get(mac) != null && !"".equals(clientDevicesMap.get(mac))){
						hostName = clientDevicesMap.get(mac);
						osTypeString=clientDevicesMap.get(mac+"ostype");
					}

					oneSizeRet.put(M_CLIENT_HOST_NAME, hostName);
					// The host name is also stored under the axis name so that the report row is
					// labelled by it.
					oneSizeRet.put(ClientDetailAxis.getAxisName(),hostName);
					oneSizeRet.put(M_OS_TYPE, osTypeString);


					Map<String, Map<String, String>> mapAP = Utils.getAPInfo(connection, response, "apmac");
					Map<String, String> apInfo = mapAP.get(apMac);
					if(apInfo != null){
						String location = apInfo.get("mapName");
						if(location!=null){
							oneSizeRet.put(M_LOCATION, location);
						}
					}

					// Leaves exactly one row in response, the enriched first row.
					response.clear();
					response.add(oneSizeRet);
				}

				@Override
			    protected String getExtraWhere(Connection connection, Request request,MetricTable metric) throws Exception {

				   Utils.emptyRowsLimit(request);

					String extraWhere = "";

					// With no series content, no AP MAC is taken from a main response and
					// lastAPMac is not updated.
					if(content!=null){
						StringBuilder builder = new StringBuilder();
						Response.ListJAXB mainRespRow =  (Response.ListJAXB)content.getMainResponse().data;
						if ( mainRespRow==null) {
							// 1=2 is always false, so the series query returns no rows when the
							// main response carries no data.
							return " and 1=2 ";
						}
						for(Object mainRow:mainRespRow){
							if(!(mainRow instanceof Map))continue;
							Map mainRowMap = (Map)mainRow;
							lastAPMac =(String)mainRowMap.get(M_AP_MAC);
								builder.append("'"+mainRowMap.get(M_AP_MAC));
								builder.append("',");

						}

						if(builder.length()>1)builder.deleteCharAt(builder.length()-1);

					}

					// The filters here are the same as the primary axis's, so both stages select
					// the same client traffic.
					if (request.getUserProfile()!=null) {
						extraWhere +=" and "+"userProfileName"+"="+ sqlString(request.getUserProfile())+" ";
					} else if (request.getSsid()!=null) {
						extraWhere += " and "+"ssid" + "="+sqlString(request.getSsid())+" ";
					}

					if (request.existApplication()) {
						extraWhere +=" and "+ "application"+"=" + request.getApplication()+ " ";
					}

					if (request.getUser()!=null) {
						extraWhere +=" and "+ "username"+ "="+sqlString(request.getUser())+" ";
					}

					if (request.getClientDeviceMAC()!=null) {
						extraWhere +=" and "+ "clientmac"+ "="+sqlString(request.getClientDeviceMAC())+" ";
					}

					return extraWhere;
				}
			};
		}

	}

	@Override
	public List<String> seriesKeys() {
		// Series rows are matched to the main response by client MAC.
		return Collections.singletonList(M_CLIENT_MAC);
	}

	@Override
	protected String getMustMetric() {
		return "bytes";
	}

	@Override
	protected String getRedundantMetric() {
		return "M_CLIENT_MAC";
	}

}
