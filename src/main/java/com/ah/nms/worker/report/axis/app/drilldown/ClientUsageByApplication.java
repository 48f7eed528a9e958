/*
 * Builds a report of client usage for one application. The primary axis sums bytes per client MAC
 * from the application data table, largest totals first. It filters by the request's user profile
 * or SSID, application, user and client MAC. A single cached series then fetches each client's
 * latest row in the time range and keeps only clients that appear in the primary result. It adds
 * AP and client host names, OS type and the primary byte totals, then sorts by usage. The series
 * reads the primary result through the content passed to setContent; without that content its
 * result ends up empty.
 */
package com.ah.nms.worker.report.axis.app.drilldown;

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
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings({"serial", "unchecked"})
public class ClientUsageByApplication extends AxisSeries implements
		ApplicationConstants {

	public static final String NAME = "client usage by application";

	protected final Logger logger = Logger.getLogger(getClass());
	
	public static String MAC = "MAC";
	public static final String M_CLIENT_MAC = "clientmac";
	public static final String TABLE_NAME = "hm_repo_app_data";
	
	
	// The single table behind every metric mapping here; the outer metrics() reads it as TABLE[0].
	private static final MetricTable[] TABLE = MetricTable
	.tables("HM_REPO_APP_DATA");
	@Override
	protected String getMustMetric() {
		return M_CLIENT_MAC;
	}
	
	// Empty until the first call to ClientUsageExtenstion.metrics(), which fills it. That same map
	// is then returned to every later caller.
	Map< Object, MetricMapping> METRICs=new HashMap<Object, MetricMapping>();
	
	public static String getAxisName(){
		return NAME;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal.
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	// Maps every metric onto the one table and appends " from <table>" plus the given buffer; the
	// timeStamp argument is not used. Statements are prepared from scopes, time and sample only,
	// so exclusionMS is not passed on.
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop(){

			@Override
			protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
					Object metric, MetricMapping mapping, Request request) {
				return fields(metric, mapping, TABLE[0]);
			}
			@Override
			protected void from_where(MetricTable metric, CharSequence buffer,String timeStamp) {
				sql.append(" from ").append(metric.table).append(buffer);
			}
			
            @Override
            protected void prepare(PreparedStatement statement,
                    long milliSeconds, int sample, long exclusionMS)
                    throws SQLException {
                prepare(scopes, statement, milliSeconds, sample);
            }
			
		};
	}
	
	public class ClientUsageBasic extends Axis{

		@Override
		protected Map<?, MetricMapping> metrics() {
			Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
			METRICs.put(M_CLIENT_MAC, new MetricMapping(M_CLIENT_MAC, M_CLIENT_MAC,
						false,null, false, TABLE));
			// The "bytes" alias is what orderby() sorts on, and what convertData later reads from
			// the main response as a Long.
			METRICs.put("bytes", new MetricMapping("sum(bytes)","bytes",false,null,false, TABLE));
			return METRICs;
		}

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop(){
				
				@Override
				public String getHourTableInfo(long owner, String tableName,long startTime, long endTime){
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}
				
				@Override
				protected void orderby(){
					sql.append(" order by ").append("bytes").append(" desc ");
				}
				
				@Override
				protected List<String> groupByFields(MetricTable metric){
					List<String> al=new ArrayList<String>();
					al.add(M_CLIENT_MAC);		
					return al;
				}				
				
				
				@Override
				protected String getExtraWhere(Connection conn, Request request,MetricTable metric) throws Exception{
					Map<String, Object> mapping=new HashMap<String, Object>();
					// Sets the request's mapping to a new map holding only ROWS = 20, before any
					// filter text is built.
					mapping.put("ROWS", 20);
					request.setRequest(mapping);
					String where = "";
					// A user profile wins over an SSID, so at most one of the two is applied. For
					// example, profile guest and application 5 give " and userProfileName='guest'
					// and application=5 ".
					if (request.getUserProfile() != null) {
						where += " and " + "userProfileName" + "='"
								+ ClientUsageByApplication.escapeSql(request.getUserProfile()) + "' ";
					} else if(request.getSsid()!=null) {
						where += " and " + "ssid"+ "='" + ClientUsageByApplication.escapeSql(request.getSsid()) + "' ";
					}
					
					if(request.existApplication()){
						where += " and " + "application" + "=" + request.getApplication()+" ";
					}
					
					if (request.getUser() != null) {
						where += " and " + "username" + "='"
								+ ClientUsageByApplication.escapeSql(request.getUser()) + "' ";
					}
					if(request.getClientDeviceMAC()!=null){
						where += " and " + "clientmac" + "='"
							+ ClientUsageByApplication.escapeSql(request.getClientDeviceMAC()) + "' ";
					}
					return where;
				}
			};			
		}
		
	}
	
	public class ClientUsageExtenstion extends Axis implements ISeriesContext{

		final Map< Object, MetricMapping> mapping=new HashMap<Object, MetricMapping>();
        /**
         * Set through setContent; convertData reads the primary axis result from its main
         * response.
         */
        SeriesContent content;
        String lastAPMac;
        @Override
        public void setContent(SeriesContent _content) {
                this.content=_content;
        }
		@Override
		protected void preparedMetrics(Map<String, Byte> metrics) {
			super.preparedMetrics(metrics);
		}
		
		@Override 
		protected Map<?, MetricMapping> metrics(){
				// Filled only while the shared outer map is empty, so repeated calls do not re-add
				// entries.
				if(ClientUsageByApplication.this.METRICs.isEmpty()){
					ClientUsageByApplication.this.METRICs.put(M_CLIENT_MAC, new MetricMapping(M_CLIENT_MAC, M_CLIENT_MAC, false,null, false,TABLE));
					ClientUsageByApplication.this.METRICs.put(M_OS_TYPE, new MetricMapping(M_CLIENT_MAC, M_CLIENT_MAC, false,null,false,TABLE));
					ClientUsageByApplication.this.METRICs.put(M_LAST_AP_ASSOCIATED, new MetricMapping("apmac", "apmac", false,null, false,TABLE));
					ClientUsageByApplication.this.METRICs.put(M_USER, new MetricMapping("username", "username", false,null, false,TABLE));
				}
				return ClientUsageByApplication.this.METRICs;
		}

		@Override
		protected Metrics metrics(Request request) {
			
			return new MetricsTop(){
				
				@Override
				protected boolean supportScopeInCustomerSQL(MetricTable metricTable) {
					return false;
				}
				
				@Override
				protected String getHourTableInfo(long owner,String tableName,long startTime, long endTime){
					return AbstractAIAxis.getHourTableInfo(owner, tableName,startTime, endTime);
				}

				@Override
				protected String resultId() {
					return M_CLIENT_MAC;
				}
				
				@Override
                public String getCustomerTableInfo(Request request,
                        MetricTable metricTable, String scopeWhere,String breakdownField) {
					String tableName = metricTable.table;
					// Minute samples read the base table and month samples the monthly table; any
					// other sample keeps the metric table's own name.
					if(MetricTable.MINUTE_SAMPLE == request.getSample().intValue()){
						tableName = "HM_REPO_APP_DATA";
					} else if(MetricTable.MONTH_SAMPLE == request.getSample().intValue()){
						tableName = "HM_REPO_APP_DATA_MONTH";
					}
					// latest row per client within the time range
					String sqlText="";					
					// The inner query orders each client's rows newest first, and DISTINCT ON
					// keeps the first row per client. For example, a client with rows at
					// timestamps 100 and 200 inside [start, end) yields only the row at 200.
					sqlText=
					" select distinct on("+M_CLIENT_MAC+") "+M_CLIENT_MAC+","+"apmac"+",TIMESTAMP,"+"username"+" from ( select * FROM "+
					tableName +" where timestamp>="+request.getStartTime()+" and timestamp<"+request.getEndTime()+" and "+"application" +"="+
					request.getApplication() + " " +					
					" ORDER BY "+M_CLIENT_MAC+",TIMESTAMP DESC) as AA ";
					return sqlText;									
				}
			
				
				@SuppressWarnings({ "rawtypes"})
				@Override
				protected void convertData(Request request, List<Map> response,
						Connection conn) throws Exception {					
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					Map<String,Long> clientBytes = new HashMap<String, Long>();
					// A null response list or a null first row leaves the response untouched.
					if (response == null) {
						return;
					}					
					Map firstRow = response.get(0);
					if (firstRow == null) {
						return;
					}
					List<String> clientDeviceList = new ArrayList<String>();
					List<String> apMacsList = new ArrayList<String>();
					
					// With no content set, the client list stays empty, so every row is filtered
					// out below and the response is cleared.
					if (ClientUsageExtenstion.this.content != null) {
						Response.ListJAXB mainRespRow = (Response.ListJAXB)ClientUsageExtenstion.this.content.getMainResponse().data;
						if (mainRespRow == null) {
							return;
						}
						for (Object mainRow : mainRespRow) {
							if (!(mainRow instanceof Map)) {
								continue;
							}
							Map mainRowMap = (Map) mainRow;
							clientDeviceList.add((String) mainRowMap.get(M_CLIENT_MAC));
							// Byte totals come from the primary axis, keyed by client MAC, and
							// later become the Usage value of each series row.
							clientBytes.put((String) mainRowMap.get(M_CLIENT_MAC), ((Long) mainRowMap.get("bytes")).longValue());
						}
					}
										
					Map<String, String> apmacHostnameList = new HashMap<String, String>();
					// If the AP name lookup fails, the error is printed and the empty map is kept,
					// so AP values stay as they were read.
					try {
						apmacHostnameList = Utils.getMacHostname(conn, response, M_LAST_AP_ASSOCIATED);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Map<String, String> clientDevicesMap = Utils.retrieveClientDeviceHostName(conn, clientDeviceList,request.getDomain());
					// Keeps only series rows whose client MAC was in the primary result, which
					// limits the series to the same top clients.
					for (Map map : response) {
						if (clientDeviceList.contains(map.get(M_CLIENT_MAC))) {
							rows.add(map);
						}						
					}
					for (Map map : rows) {

						String clientMac = (String) map.get(M_CLIENT_MAC);
						String apmac = (String) map.get(M_LAST_AP_ASSOCIATED);
						if(clientMac ==null)	
							continue;
						// Defaults apply when no device record is found: the host name is the MAC
						// itself and the OS type is "unknown".
						String hostName = clientMac;
						String osTypeString = "unknown";
						String apName = apmacHostnameList.get(apmac);
						long bytes = clientBytes.get(clientMac);					
						
						if (apName != null) {
							map.put(M_LAST_AP_ASSOCIATED, apName);
						}
						if (clientDevicesMap.get(clientMac) != null) {
							hostName = clientDevicesMap.get(clientMac);
							// The OS type is held in the same map under the client MAC followed by
							// the suffix "ostype".
							osTypeString = clientDevicesMap.get(clientMac+"ostype");
						}

						// The raw MAC is kept under @bkValue, while the axis-name column shows the
						// host name.
						map.put("@bkValue", clientMac);
						map.put(ClientUsageByApplication.getAxisName(), hostName);
						map.put(M_OS_TYPE, osTypeString);
						map.put(M_USAGE, bytes);					
					}
					// The caller's list is cleared and refilled in place, so it holds the enriched
					// rows sorted by usage.
					ClientUsageByApplication.this.sort(rows);
					response.clear();
					for (Map map : rows) {
						response.add(map);
					}				
				}
			};
		}				
	}

	@Override
	public Axis getPrimaryAxis() {
		return new ClientUsageBasic();
	}
		
	// Cached so getSeries hands out the same series object on every call.
	final List<Axis> series=new ArrayList<Axis>();	
	public static final String M_OS_TYPE="OS/type";
	public static final String M_LAST_AP_ASSOCIATED="last ap associated";
	public static final String M_USER="users";
	public static final String M_USAGE="Usage";

	@Override
	public List<Axis> getSeries() {
		
		if (series.isEmpty()){
			series.add(new ClientUsageExtenstion() {});
		}

		return series;
	}

	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList(M_CLIENT_MAC);
	}	
	
	// Sorts rows by the Long under Usage, largest first. For example, usages 500, 900, 500 become
	// 900, 500, 500. Collections.sort is stable, so rows with equal usage keep their earlier
	// order.
	public void sort(List<Map<String, Object>> list) {
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				return ((Long) o1.get(M_USAGE)).longValue() > ((Long) o2.get(M_USAGE)).longValue() ? -1
						: ((Long) o1.get(M_USAGE)).longValue() == ((Long) o2.get(M_USAGE)).longValue() ? 0
								: 1;
			}
		});
    }	
	
}
