/*
 * Builds the client-by-MAC bandwidth report from hm_repo_client_data in two queries. The primary
 * axis, ClientMacAxisBasic, sums byte counters per clientmac and orders by bytes unless the
 * request names an order field. It then replaces each MAC with a looked-up host name and OS type.
 * The single series axis, ext, adds OS, vendor and user names over the same table. Through its
 * SeriesContent, ext restricts itself to the MACs the primary query returned. Both queries apply
 * user profile and SSID filters and share ext's hour-table lookup.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ClientConstants;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.ClientUserBreakDown;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientMacAxis extends AxisSeries implements ClientConstants {
	
	/**
	 * Display name of the axis; convertData in the primary axis writes each row's host name under
	 * this key.
	 */
	public static String NAME = "bandwidth consumer";
	protected String getAxisName(){
		return NAME;
	}
	
	@Override
	protected String getMustMetric(){
		// MAC is also the key both metric maps below define for the clientmac column.
		return "MAC";
	}
	
	private static final MetricTable[] CLIENT = MetricTable.tables("hm_repo_client_data");
	
	/**
	 * Filled lazily by getSeries with the one ext instance, so repeated calls return the same list
	 * and never add ext twice.
	 */
	final List<Axis> series = new ArrayList<Axis>();
	/**
	 * Single series axis, created with the outer object because both query builders call its
	 * hour-table lookup.
	 */
	ClientMacAxisExt ext = new ClientMacAxisExt();
	
	
	@Override
	public List<Axis> getSeries() {
		if(series.isEmpty()){
			series.add(ext);
		}
		
		return series;
	}
	
	@Override
	public Axis getPrimaryAxis() {
		// Each call builds a new primary axis object with its own empty metric map.
		return new ClientMacAxisBasic();
	}

	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList("MAC");
	}
	
	/**
	 * Series axis that fetches descriptive columns for the clients of the main result; it learns
	 * which clients those are only through the SeriesContent given to setContent.
	 */
	public class ClientMacAxisExt extends ClientAxis implements ISeriesContext{
		protected ClientMacAxisExt(){
		}

		@Override
		protected String getMustMetric(){
			return "";
		}


		/**
		 * Stays null until setContent is called; while null, getExtraWhere adds no MAC restriction
		 * and the series covers every client that matches the other filters.
		 */
		SeriesContent content;
		@Override
		public void setContent(SeriesContent _content) {
			this.content = _content;
		}
		
		/**
		 * Filled once on first call; the MAC entry aliases clientmac, the same name that resultId
		 * returns and that the main-response lookup in getExtraWhere reads.
		 */
		Map<String, MetricMapping> map = new HashMap<String, MetricMapping>();
		@Override
		protected Map<?, MetricMapping> metrics() {
			if(map.isEmpty()){
				map.put("MAC", new MetricMapping("clientmac","clientmac", CLIENT));
				map.put("OS/type", new MetricMapping("osname", CLIENT));
				map.put("vendor", new MetricMapping("vendor", CLIENT));
				map.put("UserNames", new MetricMapping("username", CLIENT));
			}
			return map;
		}
		
		@Override
		public String getAxisName() {
			return ClientMacAxis.NAME;
		}
		


		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop(){
				
				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return ClientMacAxis.this.ext.getHourTableInfo(owner, tableName, startTime, endTime);
				}

				@Override
				protected String resultId() {
					return "clientmac";
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable metric) throws Exception {
					Utils.emptyRowsLimit(request);
					String where = "";
					
					// Each filter is an exact match with every single quote doubled before the
					// value goes inside the SQL string literal; a null or empty value adds
					// nothing.
					if(request.getUserProfile() != null && !"".equals(request.getUserProfile())){
						where += " and " + "userProfileName" + "='" + request.getUserProfile().replace("'", "''") + "' ";
					}
					
					if(request.getSsid() != null && !"".equals(request.getSsid())){
						where += " and " + "ssid" + "='" + request.getSsid().replace("'", "''") + "' ";
					}
					// restrict to the clients found by the main (primary axis) query
					if(content != null){
						// Example: main rows with clientmac A and B produce " and clientmac in
						// ('A','B') ".
						StringBuilder builder = new StringBuilder(" and "+"clientmac"+" in (");
						List<Map> mainRespRow = (List<Map>) content.getMainResponse().data;
						if(mainRespRow != null && !mainRespRow.isEmpty()){
							for(Map mainRowMap : mainRespRow){
								// String.valueOf turns a missing clientmac into the text null
								// instead of throwing.
								builder.append("'" + String.valueOf(mainRowMap.get("clientmac")).replace("'", "''"));
								builder.append("',");
							}
							// Drops the trailing comma after the last MAC.
							if(builder.length() > 1){
								builder.deleteCharAt(builder.length() - 1);
							}
								
							
							builder.append(") ");
						}else{
							// With no main response rows the condition is always false, so the
							// series returns no rows.
							builder = new StringBuilder(" and 1=2 ");
						}
						where += builder.toString();
					}

					return where;
				}
				
				@Override
				protected void properties(int column,Map properties,ResultSet result,
						Map<?, MetricMapping> fields, Request request,
						MetricTable metric) throws SQLException {
					// The column index starts from the given value and advances once per mapping,
					// so the column order in the result set must match the iteration order of
					// fields.
					for(Map.Entry<?, MetricMapping> p : fields.entrySet()){
						// Incrementing before the read means the first mapping uses column + 1, so
						// the caller passes the index of the column just before the mapped ones.
						column ++;
						Object eachColumnObj = result.getObject(column);
						// user names of the same client are merged into one comma separated value
						if ("UserNames".equals(p.getKey())){
							// Several rows can carry the same client with different user names; a
							// null or empty name leaves the stored value untouched, and a name not
							// yet listed is appended, so stored alice plus row bob gives
							// alice,bob.
							Object oldValue = properties.get(p.getKey());
							if (eachColumnObj == null || "".equals(eachColumnObj)) {
								continue;
							}
							
							boolean existed = false;
							if (oldValue != null && !"".equals(oldValue)) {
								String oldValueStr = oldValue.toString();
								String[] existedUserNames = oldValueStr.split(",");
								for (int i = 0; i < existedUserNames.length; i++) {
									if (existedUserNames[i].equals(eachColumnObj)) {
										existed = true;
										break;
									}
								}
								
								if (!existed) {
									eachColumnObj = oldValue + "," + eachColumnObj;
								}
							}
						}
						properties.put(p.getKey(), eachColumnObj);
					}
				}
			};
		}
	}
	
	/**
	 * Primary axis: one row per client MAC with summed byte metrics, then host names and OS types
	 * resolved in convertData.
	 */
	public class ClientMacAxisBasic extends Axis {
		/**
		 * Built once by metrics(); its bytes alias is the column the default order by bytes desc
		 * sorts on.
		 */
		Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
		protected ClientMacAxisBasic(){
		}
		
		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {
				
				@Override
				protected void orderby() {
					// A requested order field is resolved against this axis's metric map;
					// otherwise the largest consumers come first.
					if(Utils.hasOrderField(getRequest())){
						sql.append(Utils.getOrderbyString(ClientMacAxisBasic.this.metrics(), (MetricsRequest)getRequest()));
					}else{
						sql.append(" order by bytes desc ");
					}
				}

				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					// Same hour-table lookup as the series, so both queries pick their tables the
					// same way.
					return ClientMacAxis.this.ext.getHourTableInfo(owner, tableName, startTime, endTime);
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable metric) throws Exception {
					String where = "";
					
					if(request.getUserProfile() != null && !"".equals(request.getUserProfile())){
						where += " and " + "userProfileName" + "='" + request.getUserProfile().replace("'", "''") + "' ";
					}
					
					if(request.getSsid() != null && !"".equals(request.getSsid())){
						where += " and " + "ssid" + "='" + request.getSsid().replace("'", "''") + "' ";
					}
					return where;
				}
				
				@Override
				protected List<String> groupByFields(MetricTable metric) {
					// Grouping only by clientmac gives one row per client, the key the series
					// later filters on.
					return Collections.singletonList("clientmac");
				}

				@Override
				protected void convertData(Request request,List<Map> response, Connection conn) throws Exception {
					String fieldName = "clientmac";
					String axisName = ClientMacAxis.this.getAxisName();
					List<String> macRows = new ArrayList<String>();
					// The first pass copies each MAC to the axis name and @bkValue keys and
					// collects all MACs, so one lookup call resolves every row; each row must hold
					// a non-null clientmac because its toString is taken.
					if(response != null){
						for(Map map : response){
							map.put(axisName, map.get(fieldName));
							map.put("@bkValue", map.get(fieldName));
							macRows.add(map.get(fieldName).toString());
						}
						// The returned map holds the host name under the MAC itself and the OS
						// type under the MAC followed by ostype, for example key
						// 001122334455ostype.
						Map<String,String> macHostMapping = Utils.retrieveClientDeviceHostName(conn,macRows, request.getDomain());
						for(Map map : response){
							String macString = (String)map.get(fieldName);
							// Falls back to the MAC when no non-empty host name was found, so the
							// axis column still identifies the client.
							String hostName = macString;
							if (macHostMapping.get(macString) != null && !"".equals(macHostMapping.get(macString))){
								hostName = macHostMapping.get(macString);
							}
							String osTypeString = "ostype";
							String ostype = macHostMapping.get(macString + osTypeString);
							// OS/type is written only when the lookup supplied one; otherwise the
							// row keeps whatever it had.
							if(ostype != null){
								map.put("OS/type", ostype);
							}
							map.put(axisName, hostName);
						}
					}
				}
				
				
			};
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Filled once; bytes sums only the four 2.4 and 5 GHz counters, while wired traffic is
			// reported through its own two metrics.
			if(METRICs.isEmpty()){
				METRICs.put("MAC", new MetricMapping("clientmac","clientmac", CLIENT));
				
				METRICs.put("bytes", new MetricMapping("sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount)","bytes", true, new ClientUserBreakDown("username", true),true,CLIENT));
				
				METRICs.put("inbound 2.4 GHz bytes",new MetricMapping("sum(rx24framebytecount)", true, new ClientUserBreakDown("username", true) ,true,CLIENT));
				METRICs.put("inbound 5 GHz bytes",new MetricMapping("sum(rx5framebytecount)", true,new ClientUserBreakDown("username", true) ,true, CLIENT));
				
				METRICs.put("outbound 2.4 GHz bytes",new MetricMapping("sum(tx24framebytecount)", true, new ClientUserBreakDown("username", true) ,true, CLIENT));
				METRICs.put("outbound 5 GHz bytes",new MetricMapping("sum(tx5framebytecount)", true,new ClientUserBreakDown("username", true) ,true, CLIENT));
				
				METRICs.put("inbound wired bytes",new MetricMapping("sum(rxwiredframebytecount)", true,new ClientUserBreakDown("username", true) ,true, CLIENT));
				METRICs.put("outbound wired bytes",new MetricMapping("sum(txwiredframebytecount)", true,new ClientUserBreakDown("username", true) ,true, CLIENT));
			}
			return METRICs;
		}
	}
	
}
