/*
 * Builds report series for application traffic from one owner's HM_REPO_APP_DATA rows within a
 * time range. The primary axis (ApplicationBandwidthBasic) groups by application code, sums bytes,
 * counts distinct clients, devices and users, and turns codes into names. The calculated axis sums
 * bytes over the same filters, and convertAxisData divides each row's bytes by that total to fill
 * "percent usage". The top axis asks a database function for the top user, SSID, network device
 * and client device of each application in the main response, which it receives through
 * setContent. All three read through getHourTableInfo with the same profile, SSID, application and
 * user filters, and subclasses supply only the axis name that keys each row's display name.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.CaculateAxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.SingleFieldFunction;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;
import com.ah.nms.worker.report.breakdown.GeneralCDBreakDown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * use for Application Identification Axis, is abstract
 *
 */
public abstract class AbstractAIAxis extends CaculateAxisSeries
		implements ApplicationConstants {
	/**
	 * The one metric table every mapping here reads; its name matches TABLE_ALIAS, the alias
	 * getHourTableInfo gives its subquery.
	 */
	private static final MetricTable[] APP_BANDWIDTH = MetricTable
			.tables("HM_REPO_APP_DATA");
	/**
	 * Primary axis; AppTopAxis.getFunctionParam also reads its "bytes" mapping.
	 */
	ApplicationBandwidthBasic basicAxis = new ApplicationBandwidthBasic();
	ApplicationCaculateAxis caculatedAxis = new ApplicationCaculateAxis();
	AppTopAxis appTopAxis = new AppTopAxis();
	/**
	 * Filled once by getSeries; final, so every call returns the same list instance.
	 */
	final List<Axis> series = new ArrayList<>();

	/**
	 * for caculate bytes percent
	 */
	public final static String CACULATED_BYTES = "caculated_bytes";
	private static final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	private static final String FIELD_TOPVALUE = "top_value";

	@Override
	protected String getRedundantMetric() {
		return "group";
	}

	@Override
	protected String getMustMetric() {
		return "bytes";
	}

	/**
	 * if contain percent usage, will replace percent usage with the caculated
	 * bytes metric
	 */
	@Override
	protected void preparedMetrics(Map<String, Byte> m) {
		// The caller's map is changed in place: "percent usage" is swapped for CACULATED_BYTES,
		// whose total convertAxisData later turns back into a per-row "percent usage" value.
		super.preparedMetrics(m);
		if (m.containsKey("percent usage")) {
			m.remove("percent usage");
			m.put(CACULATED_BYTES, (byte) 0);
		}
	}

	@Override
	public List<Axis> getSeries() {
		// Only the first call adds the calculated and top axes, so later calls add no duplicates;
		// the primary axis is served by getPrimaryAxis instead.
		if (series.isEmpty()) {
			series.add(caculatedAxis);
			series.add(appTopAxis);
		}
		return series;
	}

	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList("application");
	}

	@Override
	public Axis getPrimaryAxis() {
		return basicAxis;
	}

	@Override
	public Axis getCaculatedAxis() {
		return caculatedAxis;
	}

	@Override
	protected void convertAxisData(Request request, List<Map> response) {
		// Runs only when the inherited caculatedResponse has at least one row, otherwise rows get
		// no "percent usage"; the total is the first row's CACULATED_BYTES, parsed through its
		// string form so any numeric type is accepted.
		if (null != caculatedResponse && ((List) caculatedResponse.data).size() > 0) {
			long caculated_bytes = Long.parseLong(""
					+ ((Map) ((List) caculatedResponse.data).get(0))
							.get(CACULATED_BYTES));
			for (Map data : response) {
				
				long bytes = 0;
				Object bytesObject = data.get("bytes");
				// A row's bytes may be a map holding the raw number under "original" or a plain
				// value; both are parsed through their string form.
				if(bytesObject instanceof Map){
					Map bytesMap = (Map)bytesObject; 
					bytes = Long.parseLong(""+bytesMap.get("original"));
				}else{
					bytes = Long.parseLong(""+data.get("bytes"));
				}

				double value = 0;
				// A zero total leaves the share at 0 and avoids dividing by zero; otherwise the
				// ratio is truncated to a percentage with two decimals: 1234 of 5000 gives 0.2468,
				// times 10000 is 2468 after the int cast, divided by 100.0 is 24.68.
				if (caculated_bytes != 0) {
					value = (double) bytes / caculated_bytes;
					value = (int) (value * 10000);
					value /= 100.0;
				}
				data.put("percent usage", value);
			}
		}

	}

	/**
	 * use application identification table
	 * 
	 * @return
	 */
	public static String getHourTableInfo(long owner, String tableName,
			long startTime, long endTime) {
		// Derived table of one owner's rows with startTime <= timestamp < endTime, aliased so
		// metric SQL can name it like a table; owner 5, start 100, end 200 gives "(select * from
		// hm_repo_app_data  where owner=5 and timestamp>=100 and timestamp<200) as
		// HM_REPO_APP_DATA".
		String query = ("(select * from hm_repo_app_data " + " where owner="
				+ owner + " and timestamp>=" + startTime
				+ " and timestamp<" + endTime + "" + ") as "
				+ TABLE_ALIAS + "") + "";
		// aggregation over the per-second table, built but not returned
		String secondsQuery = ("(select owner,apmac,timestamp,clientmac,sum(tx24framecount) tx24framecount,sum(tx5framecount) tx5framecount,sum(txwiredframecount) txwiredframecount,sum(rx24framecount) rx24framecount,sum(rx5framecount) rx5framecount,sum(rxwiredframecount) rxwiredframecount,sum(tx24bytecount) tx24bytecount,sum(tx5bytecount) tx5bytecount,sum(txwiredbytecount) txwiredbytecount,sum(rx24bytecount) rx24bytecount,sum(rx5bytecount) rx5bytecount,sum(rxwiredbytecount) rxwiredbytecount,application,max(seconds),osname,username,userprofilename,vlan,ssid,app_hostname from (" + "select owner,apmac,timestamp,clientmac,"+
				"case when radiotype=1 then packetsUpLoad else 0 end tx24framecount,"+
				"case when radiotype=2 then packetsUpLoad else 0 end tx5framecount,"+
				"case when radiotype=3 then packetsUpLoad else 0 end txwiredframecount,"+
				"case when radiotype=1 then packetsDownLoad else 0 end rx24framecount,"+
				"case when radiotype=2 then packetsDownLoad else 0 end rx5framecount,"+
				"case when radiotype=3 then packetsDownLoad else 0 end rxwiredframecount,"+
				"case when radiotype=1 then bytesUpLoad else 0 end tx24bytecount,"+
				"case when radiotype=2 then bytesUpLoad else 0 end tx5bytecount,"+
				"case when radiotype=3 then bytesUpLoad else 0 end txwiredbytecount,"+
				"case when radiotype=1 then bytesDownLoad else 0 end rx24bytecount,"+
				"case when radiotype=2 then bytesDownLoad else 0 end rx5bytecount,"+
				"case when radiotype=3 then bytesDownLoad else 0 end rxwiredbytecount,"+
				"application,seconds,osname,username,userprofilename,vlan,ssid,hostname app_hostname from hm_appdata_seconds where owner="
				+ owner + " and timestamp>" + startTime
				+ " and timestamp<" + endTime + ") " + "as A GROUP BY " + 
				"owner,apmac,clientmac,application,osname,username,userprofilename,vlan,ssid,app_hostname,"+
				"timestamp) as " + TABLE_ALIAS + "") + "";
		return query;
	}

	/**
	 * doubles single quotes so the value stays inside a sql string literal
	 */
	private static String escapeLiteral(Object value) {
		// For example it's becomes it''s; a null value becomes the text null through
		// String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * renders an application code as a numeric sql literal
	 */
	private static long numericLiteral(Object value) {
		// Surrounding whitespace is trimmed and non-numeric text throws NumberFormatException, so
		// the SQL gets a parsed number, not the raw text; " 42 " gives 42.
		return Long.parseLong(String.valueOf(value).trim());
	}

	/**
	 * where sql
	 * @return
	 */
	public static String getApplicationExtraWhere(Connection connection,
			Request request, MetricTable metric) {
		// Each present filter adds a clause starting with " and ", so the result is appended after
		// an existing condition and stays empty when no filter is set; profile and SSID are
		// skipped only when null, the user also when empty.
		String where = "";
		if (request.getUserProfile() != null) {
			where += (" and " + "userProfileName" + "=\'" + escapeLiteral(request.getUserProfile()) + "\' ");
		}
		if (request.getSsid() != null) {
			where += (" and " + "ssid" + "=\'" + escapeLiteral(request.getSsid()) + "\' ");
		}
		// existApplication decides whether the filter applies; the code goes into the SQL
		// unquoted, as a number.
		if (request.existApplication()) {
			where += (" and " + "application" + "=" + numericLiteral(request.getApplication())
					+ " ");
		}
		if (request.getUser() != null && !"".equals(request.getUser())) {
			where += (" and " + "username" + "=\'" + escapeLiteral(request.getUser()) + "\' ");
		}
		return where;
	}

	/**
	 * name of the axis, also used as the result key of the application name
	 * @return axisName
	 */
	public abstract String getAxisName();	

	/**
	 * caculate axis
	 */
	class ApplicationCaculateAxis extends Axis implements ApplicationConstants {

		protected ApplicationCaculateAxis() {
			super();
		}

		@Override
		protected Metrics metrics(final Request request) {
			// Same hour table and filters as the primary axis but with no groupByFields or
			// resultId; convertAxisData reads the CACULATED_BYTES value of its first row as the
			// total.
			return new MetricsTop() {
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
					
				}

				protected String getExtraWhere(Connection connection,
						Request request, MetricTable mt) {
					return AbstractAIAxis.getApplicationExtraWhere(connection,
							request, mt);
				}

				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
					
				}
			};
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			Map<Object, MetricMapping> METRICs = new HashMap<>();
			// The only metric of this axis, keyed by the name preparedMetrics inserts; the map is
			// rebuilt on every call.
			METRICs.put(CACULATED_BYTES, new MetricMapping("sum(" + "bytes" + ")",
					"bytes", false, null, false, APP_BANDWIDTH));
			return METRICs;
		}
	}

	/**
	 * get Top SSId,user etc
	 *
	 */
	public class AppTopAxis extends Axis implements ISeriesContext {
		/**
		 * Set through setContent from the main series; while null, getExtraWhere adds no
		 * application list.
		 */
		SeriesContent content;

		public AppTopAxis() {
			super();
		}

		private SingleFieldFunction[] createSingleFieldFunction(
				String groupField) {
			// Every top metric reads HM_REPO_APP_DATA through the database function
			// f_query_app_bandwidth_top, varied only by the column to rank.
			return SingleFieldFunction.tables(TABLE_ALIAS,
					"f_query_app_bandwidth_top", groupField);
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// "top client device" and "top client host" both rank clientmac; convertData rewrites
			// only the host entry to a host name.
			Map<Object, MetricMapping> mapping = new HashMap<>();
			/*
			 * client user
			 */
			mapping.put("top user", new MetricMapping(FIELD_TOPVALUE,
					createSingleFieldFunction("username")));
			/*
			 * SSID
			 */
			mapping.put("top SSId", new MetricMapping(FIELD_TOPVALUE,
					createSingleFieldFunction("ssid")));
			/*
			 * network device
			 */
			mapping.put("top network device", new MetricMapping(FIELD_TOPVALUE,
					createSingleFieldFunction("apmac")));
			/*
			 * client device
			 */
			mapping.put("top client device", new MetricMapping(FIELD_TOPVALUE,
					createSingleFieldFunction("clientmac")));
			/*
			 *  client mac, will convert client mac to host name
			 */
			mapping.put("top client host", new MetricMapping(FIELD_TOPVALUE,
					createSingleFieldFunction("clientmac")));
			return mapping;
		}

		/**
		 * several metrics require sql over sql sample:select
		 * max(bytes),application where ... group by application
		 */
		@Override
		protected Metrics metrics(final Request request)
				throws ParseException {
			return new MetricsTop() {
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
					
				}

				@Override
				public String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);

				}

				// Collects the "top client host" MACs of all rows, looks up their host names in
				// one batch for the request's domain, then writes back each host name, or the MAC
				// itself when the lookup gives null or empty.
				protected void convertData(Request request, List<Map> response,
						Connection connection) throws Exception {
					if (response != null && response.size() > 0) {
						String fieldName = "top client host";
						List<String> macRows = new ArrayList<>();
						for (Map map : response) {
							if (map.get(fieldName) != null) {
								macRows.add(map.get(fieldName).toString());
							}
						}
						Map<String, String> macHostMapping = Utils
								.retrieveClientDeviceHostName(connection,
										macRows, request.getDomain());
						for (Map map : response) {
							String mac = (String) map.get(fieldName);
							String hostName = mac;
							if (macHostMapping.get(mac) != null
									&& !"".equals(macHostMapping.get(mac))) {
								hostName = macHostMapping.get(mac);
							}
							map.put("top client host", hostName);
						}
					}
				}

				protected void from_where(MetricTable metric,
						CharSequence buffer, String timeStamp) {
					// Appends the table, then the caller's buffer and time condition, right after
					// " from " on the inherited sql builder.
					sql.append(
							" from ").append(metric.table)
							.append(buffer).append(timeStamp);
				}

				protected String getExtraSelect(Request request,
						MetricTable metric) {
					// Selects the application code next to each top value; resultId names it as
					// the row key.
					return "application";
				}

				protected String getFunctionParam(MetricTable metric) {

					// Only function tables take parameters: the ranked column, a comma, then the
					// field of the primary axis's "bytes" mapping.
					if (!(metric instanceof SingleFieldFunction)) {
						return "";
					}
					SingleFieldFunction sff = (SingleFieldFunction) metric;
					// This call also fills basicAxis's mapping cache if the primary axis has not
					// built it yet.
					Map<?, MetricMapping> map = basicAxis.metrics();
					MetricMapping field = map
							.get("bytes");
					return sff.getGroupField() + "," + field.getField();
				}

				protected String resultId() {
					return "application";
				}

				protected String getExtraWhere(Connection connection,
						Request request, MetricTable metric) throws Exception {
					Utils.emptyRowsLimit(request);
					String where = "";
					// With main-series content the query is limited to its rows' application
					// codes; a null list or one with no map rows returns the always-false " and
					// 1=2 ", so no top rows come back. Codes 3 and 7 build "3,7,", the trailing
					// comma is dropped, and the clause is " and application in (3,7) ".
					if (content != null) {
						StringBuilder builder = new StringBuilder();
						Response.ListJAXB mainRespRow = (Response.ListJAXB) content
								.getMainResponse().data;
						if (mainRespRow == null) {
							return " and 1=2 ";
						}
						for (Object mainRow : mainRespRow) {
							if (!(mainRow instanceof Map)) {
								continue;
							}
							Map mainRowMap = (Map) mainRow;
							builder.append(mainRowMap
									.get("application"));
							builder.append(",");
						}
						if (builder.length() == 0) {
							return " and 1=2 ";
						}
						if (builder.length() > 1) {
							builder.deleteCharAt(builder.length() - 1);
						}
						where = (" and " + "application" + " in ("
								+ builder.toString() + ") ");
					}
					// These filters repeat getApplicationExtraWhere so top values are drawn from
					// the same filtered rows as the main series.
					if (request.getUserProfile() != null) {
						where += (" and " + "userProfileName" + "=\'"
								+ escapeLiteral(request.getUserProfile()) + "\' ");
					}
					if (request.getSsid() != null) {
						where += (" and "	+ "ssid" + "=\'" + escapeLiteral(request.getSsid()) + "\' ");
					}
					if (request.existApplication()) {
						where += (" and " + "application" + "="
								+ numericLiteral(request.getApplication()) + " ");
					}
					if (request.getUser() != null && !"".equals(request.getUser())) {
						where += (" and " + "username" + "=\'"
								+ escapeLiteral(request.getUser()) + "\' ");
					}
					return where;
				}
			};
		}

		/**
		 * set caculate response
		 */
		@Override
		public void setContent(SeriesContent _content) {
			// Must be called before the top query builds its where clause for the application
			// restriction to apply.
			content = _content;
		}

	}

	/**
	 * primary axis
	 *
	 */
	public class ApplicationBandwidthBasic extends Axis {
		/**
		 * Cache filled by the first metrics() call and returned as is afterwards; orderby and
		 * AppTopAxis also call metrics().
		 */
		Map<Object, MetricMapping> mapping = new HashMap<>();

		public ApplicationBandwidthBasic() {
			super();
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Every metric reads APP_BANDWIDTH; the three distinct counts carry breakdown objects
			// naming the column they break down by.
			if (!mapping.isEmpty()) {
				return mapping;
			}
			/*
			 * bytes
			 */
			mapping.put("bytes", new MetricMapping("sum(" + "bytes" + ")",
					"bytes", true, null, true, APP_BANDWIDTH));
			/*
			 * client devices
			 */
			mapping.put("client devices", new MetricMapping(
					"count( distinct " + "clientmac" + ")", true,
					new ClientDeviceCDBreakDown("clientmac"), true,
					APP_BANDWIDTH));
			/*
			 * network devices
			 */
			mapping.put("network devices",
					new MetricMapping("count( distinct " + "apmac" + ")", true,
							new NetworkDeviceCDBreakDown("apmac"), true,
							APP_BANDWIDTH));
			/*
			 * last time
			 */
			String timeField = "timestamp";
			// Newest timestamp in raw form; convertData converts it for the request.
			mapping.put("last time",
					new MetricMapping("max(" + timeField + ")", APP_BANDWIDTH));
			/*
			 * users
			 */
			mapping.put("users", new MetricMapping(
					"count( distinct " + "username" + ")", true,
					new GeneralCDBreakDown("username"), true, APP_BANDWIDTH));
			return mapping;
		}

		/**
		 * several metrics require sql over sql sample:select
		 * max(bytes),application where ... group by application
		 */
		@Override
		protected Metrics metrics(final Request request)
				throws ParseException {
			return new MetricsTop() {
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
					
				}

				@Override
				public String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);

				}

				// One row per application code, which resultId also uses as the row key.
				protected List<String> groupByFields(MetricTable metric) {
					return Collections.singletonList("application");
				}

				protected String resultId() {
					return "application";
				};

				protected String getExtraWhere(Connection connection,
						Request request, MetricTable mt) {
					return AbstractAIAxis.getApplicationExtraWhere(connection,
							request, mt);
				}

				protected void orderby() {
					// A requested order field becomes SQL built from this axis's mappings;
					// otherwise rows come largest bytes first.
					if (Utils.hasOrderField(getRequest())) {
						sql.append(Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(),
								(MetricsRequest) getRequest()));
					} else {
						sql.append(" order by " + "bytes" + " desc ");
					}

				};

				protected void convertData(Request request, List<Map> response,
						Connection connection) throws Exception {
					// Application info for the domain is loaded once and looked up per row by
					// code.
					Map<Integer, Map<String, Object>> mapApplicationAll = Utils
							.getApplicationInfo(connection, request.getDomain());
					if (response != null) {
						for (Map map : response) {
							// The cast expects the code as Integer; @bkValue keeps the numeric
							// code while the axis-name key gets the display name, falling back to
							// the code as text, e.g. 42 becomes "42".
							int application = (Integer) map
									.get("application");
							map.put("@bkValue", application);
							String appName = "" + application;
							Map<String, Object> mapApplication = mapApplicationAll
									.get(application);
							if (mapApplication != null) {
								String s = (String) mapApplication
										.get("appName");
								if (s != null) {
									appName = s;
								}
								// "group" is set only when the info carries a group name, so some
								// rows may lack it.
								if (mapApplication.get("appGroupName") != null) {
									map.put(
											"group",
											mapApplication
													.get("appGroupName"));
								}
							}
							if (map.get("last time") != null) {
								long originalValue = (Long) map
										.get("last time");
								map.put("last time", Utils.getConvertTimeData(
										request, originalValue));
							}
							// The key comes from the subclass through getAxisName.
							map.put(AbstractAIAxis.this.getAxisName(), appName);
						}
					}
				}
			};
		}

	}

}
