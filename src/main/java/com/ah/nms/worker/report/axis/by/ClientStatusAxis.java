/*
 * Produces a one-row "system information" report. The row holds the number of currently connected
 * client sessions, the peak concurrent client total over the last 24 hours, and whatever the
 * system info provider returns for the requested metrics. As an AxisSeries, its only series is
 * CaculateAxis, whose respond runs its own SQL instead of using mapped columns. The primary axis,
 * OnlineUserAxisBasic, lists device MACs from view_hm_repo_hiveap. merge simply returns the first
 * series response. CaculateAxis receives the primary response through setContent, and getWhereSQL
 * builds an apmac filter from it.
 */
package com.ah.nms.worker.report.axis.by;

import com.ah.common.async.Response;
import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ClientConstants;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientStatusAxis extends AxisSeries implements ClientConstants{

	protected final Logger logger = Logger.getLogger(getClass());
	public static final String NAME = "system information";

	public static final String TABLE_NAME = "view_hm_repo_hiveap";
	private static final MetricTable[] TABLE = new MetricTable[]{new MetricTable(0, TABLE_NAME)};
	
	public static final String CURRENTCLIENTCOUNT = "current active client count";
	public static final String MAXCLIENTCOUNT = "max concurrent client devices";
	public static final String DEVICE_UP = "network devices - up";
	public static final String DEVICE_DOWN = "network devices - down";
	public static final String DEVICE_NEW = "network devices - unmanaged";
	public static final String DEVICE_ALARM = "network devices - alarmed";
	public static final String DEVICE_OUTDATE = "network devices - disconfigured";
	
	/**
	 * getSeries fills this list lazily with a single CaculateAxis and returns the same list on
	 * later calls.
	 */
	final List<Axis> series = new ArrayList<Axis>();

	 public String getAxisName() { return NAME; }
	
	public class CaculateAxis extends Axis implements ISeriesContext {

		SeriesContent content;

		/**
		 * Most metrics point at the placeholder column Temp_Field_A. The actual values are put
		 * into the row by respond, keyed by the metric names.
		 */
		Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();

		@Override
		protected  Map<?, MetricMapping> metrics() {
			if (mapping.isEmpty()) {
				mapping.put(CURRENTCLIENTCOUNT, new MetricMapping("Temp_Field_A", TABLE));
				mapping.put(MAXCLIENTCOUNT, new MetricMapping("Temp_Field_B", TABLE));
				mapping.put(DEVICE_UP, new MetricMapping("Temp_Field_A", TABLE));
				mapping.put(DEVICE_DOWN, new MetricMapping("Temp_Field_A", TABLE));
				mapping.put(DEVICE_NEW, new MetricMapping("Temp_Field_A", TABLE));
				mapping.put(DEVICE_ALARM, new MetricMapping("Temp_Field_A", TABLE));
				mapping.put(DEVICE_OUTDATE, new MetricMapping("Temp_Field_A", TABLE));
			}
			return mapping;
		}

		@Override
		public Response respond(MetricsRequest request) throws Exception {
			// The response holds a list with exactly one map, so the report always comes back as
			// one row.
			Response response = new Metrics();
			List<Map> datas = new Response.ListJAXB();
			Map map = new Response.MapJAXB();

			map.put(CURRENTCLIENTCOUNT, getCurrentCount());
			map.put(MAXCLIENTCOUNT, getMaxClientCount());
			// This putAll runs last, so any provider key equal to one of the two count names
			// overwrites the count computed just above.
			map.putAll(getSystemInfo(request));			

			datas.add(map);
			response.data = datas;
			return response;
		}
		
		private long getCurrentCount() throws Exception {

			try {
				// The first element of the HM query result is parsed as a long. Any failure, such
				// as an empty result or a non-numeric value, yields 0.
				return Long.parseLong(getHMQuery().executeQuery(getCurrentSQL())
						.get(0).toString());
			} catch (Exception e) {
				return 0;
			}
		}

		private int getMaxClientCount() throws Exception {

			int clientCount = 0;
			// Uses the report read datasource for the request's domain. try-with-resources closes
			// the result set, the statement and the connection in that order. When MAX finds no
			// rows it returns a single SQL NULL, and getInt reads that as 0.
			try (Connection connection = Connections.connectByHost("DataSource|report|read", getRequest().getDomain());
					Statement stmt = connection.createStatement();
					ResultSet rs = stmt.executeQuery(getMaxSQL())) {
				if(rs.next()){
					clientCount = rs.getInt(1);
				} else {
					clientCount = 0;
				}
			}
			return clientCount;
		}

		private String getCurrentSQL() {

			StringBuilder sql = new StringBuilder();
			// The domain is inlined as a bare value without quotes, so the owner column is
			// compared against it directly.
			sql.append("select count(*) from ah_clientsession where owner=")
					.append(getRequest().getDomain()).append(
						" and connectstate = 1 ");
			return sql.toString();
		}

		// highest per-timestamp client total over the last 24 hours
		private String getMaxSQL() {

			StringBuilder sql = new StringBuilder();
			// The window is 24 * 3600 * 1000L = 86,400,000 ms back from now. For example, one
			// timestamp with 2.4 GHz 3, 5 GHz 4 and wired 1 sums to 8; MAX then keeps the highest
			// such per-timestamp sum.
			sql.append("select MAX(clientCount) from  ").append("(select sum(client24Count+client5Count+clientwiredCount) clientCount from ").append("max_clients_count")
					.append(" where owner=")
					.append(getRequest().getDomain()).append(" and globalflg = false")
					.append(" and timestamp >= ")
					.append(System.currentTimeMillis() - 24 * 3600 * 1000L).append(" and timestamp < ")
					.append(System.currentTimeMillis()).append(" group by timestamp ")
					.append(") as A ");
			return sql.toString();
		}

		private String getWhereSQL(String ssidFieldName) {
			StringBuilder sbWhere = new StringBuilder();
			
			// Reads the primary axis's rows from content. This means setContent must have run
			// before this method is called.
			List<Map> datas = (List<Map>) content.getMainResponse().data;
			StringBuilder builder = new StringBuilder();
			// If there are no device rows, the method writes 1=2, which matches nothing, instead
			// of producing an invalid empty in().
			if (datas != null && datas.size() > 0) {
				builder.append(" apmac in(");
				for (Map map : datas) {
					builder.append(quote(map.get("MAC")) + ",");
				}
				// Removes the trailing comma. For example, MACs a and b give " apmac in('a','b')
				// ".
				builder.deleteCharAt(builder.length() - 1);
				builder.append(") ");
			} else {
				builder.append(" 1=2 ");
			}

			Request request = getRequest();
			// The user profile and SSID filters are each optional. Each one is appended with its
			// own leading " and ", after the MAC condition.
			if (request.getUserProfile() != null)
				sbWhere.append(" and userProfileName=" + quote(request.getUserProfile()) + " ");

			if (request.getSsid() != null)
				sbWhere.append(" and " + ssidFieldName + "=" + quote(request.getSsid()) + " ");
			return builder.toString() + sbWhere.toString();
		}

		private String quote(Object value) {
			// Doubles any single quotes inside the value. String.valueOf turns a null into the
			// text 'null'.
			return "'" + String.valueOf(value).replace("'", "''") + "'";
		}

		@Override
		public void setContent(SeriesContent content) {
			this.content = content;
		}
	}

	@Override
	public List<Axis> getSeries() {
		if (series.isEmpty()){
			series.add(new CaculateAxis());
		}
		return series;
	}

	@Override
	public Response merge() {
		// Returns the first series response, which here comes from the lone CaculateAxis.
		// Iterating an empty map would throw NoSuchElementException.
		return seriesResponse.values().iterator().next();
	}
	
	@Override
	public Axis getPrimaryAxis(){
		// A new primary axis is created on every call.
		return new OnlineUserAxisBasic();
	}
	
	public class OnlineUserAxisBasic extends Axis {
		@Override
		 protected  Map<?, MetricMapping> metrics() {
	        Map<Object,MetricMapping> mapping=new HashMap<Object, MetricMapping>();
	        mapping.put("MAC", new MetricMapping("apmac",TABLE));
			return mapping;
		 }
		 @Override
		 protected String getMustMetric() {
			 return "MAC";
		 }
		 
		public OnlineUserAxisBasic() {
		}

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {
				@Override
				protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
						Object metric, MetricMapping mapping, Request request) {
					// Every metric is resolved against the single view table, whatever table its
					// mapping names.
					return fields(metric, mapping,TABLE[0]);
				}
				@Override
				protected void from_where(MetricTable metric, CharSequence buffer,String time) {
					// The buffer text is appended directly after the table name, so it must supply
					// its own leading space or clause.
					sql.append(" from ").append(metric.table).append(buffer);
				}
				@Override
				protected void prepare(PreparedStatement statement,long start,int sample,long end) throws SQLException {
					// Only the start time and the sample are forwarded; the end time is not used
					// here.
					prepare(scopes, statement,start,sample);
				}
			};
		}
	}
	
	private Map getSystemInfo(MetricsRequest request){
		
		// The provider is queried with the domain and the requested metrics. Its map is logged at
		// debug level and then merged into the single response row.
		Map map = getHMQuery().getSystemInfoProvider().getSystemInfo(request.getDomain(), request.getMetrics());
		
		logger.debug(">>> getSystemInfo : " + map.toString());
		return map;
	}
}
