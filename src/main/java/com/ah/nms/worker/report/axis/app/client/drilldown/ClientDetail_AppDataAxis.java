/*
 * Builds a client detail report from HM_REPO_APP_DATA in two steps. The primary axis,
 * ClientDetailBasic, reads client and AP MAC rows newest first under the request filters. The
 * single series, ClientDetailExtenstion, then reads summed bytes per client MAC and takes its AP
 * state from the primary result held in its SeriesContent. Its getExtraWhere stores the AP MAC in
 * lastAPMac and convertData reads it later, so the filter step must run before conversion on the
 * same instance. Conversion folds the series result into one row with host name, OS type, last AP
 * name and map location.
 */
package com.ah.nms.worker.report.axis.app.client.drilldown;

import com.ah.common.async.Response;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.axis.list.ClientDetailAxis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientDetail_AppDataAxis extends ClientDetailAxis implements
		ApplicationConstants {
	private static final MetricTable[] APP_BANDWIDTH = MetricTable
			.tables("HM_REPO_APP_DATA");
	public static final String NAME = "client detail by app";
	/**
	 * The extension's metrics() fills this lazily, and every extension instance of this outer
	 * object shares it.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public static String getAxisName() {
		return NAME;
	}

	@Override
	protected String getMustMetric() {
		return "bytes";
	}

	@Override
	protected String getRedundantMetric() {
		return "M_CLIENT_MAC";
	}

	public static void addClientInfo(Request request, List<Map> response,
			Connection connection, String trendName) throws SQLException {
	}

	public static String getAxisHourTableInfo(long owner, String tableName,
			long startTime, long endTime) {
		// Delegates to AbstractAIAxis, so this class and its inner axes read from the same hour
		// table source.
		return AbstractAIAxis.getHourTableInfo(owner, tableName,
				startTime, endTime);
	}

	// doubles single quotes so a filter value stays inside its SQL string literal
	private static String escapeQuotes(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public Axis getPrimaryAxis() {
		// Returns a new basic axis on each call.
		return new ClientDetailBasic();
	}

	public class ClientDetailBasic extends Axis {

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {
				@Override
				public String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName,
							startTime, endTime);
				}

				@Override
				protected void orderby() {
					// Newest rows come first.
					sql.append(" order by timestamp desc ");
				}

				@Override
				protected String getExtraWhere(Connection connection,
						Request request, MetricTable metric) throws Exception {
					// Puts a ROWS value of 1 into the request through setRequest before the
					// filters are built.
					Map<String, Object> mapping = new HashMap<String, Object>();
					mapping.put("ROWS", 1);
					request.setRequest(mapping);
					String where = "";
					// A user profile takes precedence: the SSID is used only when no profile is
					// set, so at most one of the two filters is applied.
					if (request.getUserProfile() != null) {
						where += " and " + "userProfileName" + "='"
								+ escapeQuotes(request.getUserProfile()) + "' ";
					} else if (request.getSsid() != null) {
						where += " and " + "ssid" + "='" + escapeQuotes(request.getSsid())
								+ "' ";
					}

					if (request.existApplication()) {
						where += " and " + "application" + "='"
								+ escapeQuotes(request.getApplication()) + "' ";
					}

					// Any non-null user, even an empty one, adds a username clause.
					if (request.getUser() != null) {
						where += " and " + "username" + "='" + escapeQuotes(request.getUser())
								+ "' ";
					}

					// Narrows the rows to the single client MAC under detail.
					if (request.getClientDeviceMAC() != null) {
						where += " and " + "clientmac" + "='"
								+ escapeQuotes(request.getClientDeviceMAC()) + "' ";
					}
					return where;
				}
			};
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Builds a fresh map on each call, so nothing is cached at this level.
			Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
			METRICs.put("client MAC", new MetricMapping(
					"clientmac", "clientmac", false, null,
					false, APP_BANDWIDTH));
			METRICs.put("AP MAC", new MetricMapping("apmac",
					"apmac", false, null, false, APP_BANDWIDTH));
			return METRICs;
		}

		@Override
		protected void preparedMetrics(Map<String, Byte> m) {
			super.preparedMetrics(m);
			// Adds AP MAC, with value 0, to the prepared set after the parent has filled it.
			m.put("AP MAC", (byte) 0);
		}
	}

	// ---------- extension ------------//
	public class ClientDetailExtenstion extends Axis implements ISeriesContext {

		final Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
		SeriesContent content;
		/**
		 * Holds the AP MAC that getExtraWhere reads from the primary result and convertData writes
		 * into the first row. It stays null until getExtraWhere has run with content set.
		 */
		String lastAPMac;

		@Override
		public void setContent(SeriesContent content) {
			this.content = content;
		}

		@Override
		protected void preparedMetrics(Map<String, Byte> m) {
			super.preparedMetrics(m);
			// Drops whatever the parent prepared, so only client MAC and bytes are requested.
			m.clear();
			m.put("client MAC", (byte) 0);
			m.put("bytes", (byte) 0);
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Fills the outer METRICs only once, so later calls and other extension instances
			// reuse the same entries. The location metric reads the clientmac column, and
			// convertData replaces it with a map name when AP info is found.
			if (METRICs.isEmpty()) {
				METRICs.put("client MAC", new MetricMapping(
						"clientmac", "clientmac", false,
						null, false, APP_BANDWIDTH));
				METRICs.put("bytes", new MetricMapping("sum(bytes)", "bytes",
						false, null, false, APP_BANDWIDTH));
				METRICs.put("OS/type", new MetricMapping("osname", "osname",
						false, null, false, APP_BANDWIDTH));
				METRICs.put("last ap associated", new MetricMapping(
						"apmac", "apmac", false, null,
						false, APP_BANDWIDTH));
				METRICs.put("location", new MetricMapping("clientmac",
						"clientmac", false, null, false, APP_BANDWIDTH));
			}
			return METRICs;
		}

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {

				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName,
							startTime, endTime);
				}

				@Override
				protected String resultId() {
					return "clientmac";
				}

				@Override
				protected List<String> groupByFields(MetricTable metric) {

					List<String> al = new ArrayList<String>();
					al.add("clientmac");
					return al;
				}

				/**
				 * compact the clients data into one row; get the last AP
				 * association; get the client location
				 */
				@Override
				protected void convertData(Request request,
						List<Map> response, Connection connection)
						throws Exception {
					// Leaves a null result, an empty result, or one whose first row is null
					// untouched.
					if (response == null || response.isEmpty()) {
						return;
					}

					Map firstRow = response.get(0);

					if (firstRow == null) {
						return;
					}

					List<String> clientDeviceList = new ArrayList<String>();
					String apMac = lastAPMac;
					// The query groups by client MAC only, so the AP MAC comes from the primary
					// result rather than from this query.
					response.get(0).put("apmac", ClientDetailExtenstion.this.lastAPMac);
					for (Map map : response) {
						String clientMac = (String) map.get("client MAC");
						if (clientMac != null) {
							clientDeviceList.add(clientMac);
						}
					}

					// A failed AP name lookup is printed and skipped, so host name, OS and
					// location are still filled.
					try {
						Map<String, String> apmacHostnameList = Utils
								.getMacHostname(connection, response, "apmac");
						String apName = apmacHostnameList.get(apMac);
						if (apName != null) {
							firstRow.put("last ap associated", apName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Map<String, String> clientDevicesMap = Utils.retrieveClientDeviceHostName(connection, clientDeviceList,request.getDomain());
					String mac = (String) firstRow.get("client MAC");
					String hostName = mac;
					String osTypeString = "unknown";
					// Host name and OS type come from the same lookup map; for MAC m1 the OS is
					// read under the key m1ostype. If the host name is missing or empty, the MAC
					// stands in and OS/type is "unknown". If a host name is found but there is no
					// ostype entry, OS/type becomes null.
					if (clientDevicesMap.get(mac) != null && !"".equals(clientDevicesMap.get(mac))) {
						hostName = clientDevicesMap.get(mac);
						osTypeString = clientDevicesMap.get(mac + "ostype");
					}
					firstRow.put("client host name", hostName);
					firstRow.put(ClientDetail_AppDataAxis.getAxisName(), hostName);
					firstRow.put("OS/type", osTypeString);

					// get the client location
					Map<String, Map<String, String>> mapAP = Utils.getAPInfo(connection, response, "apmac");
					// Location is taken from the AP info of lastAPMac, not from each row's AP.
					Map<String, String> apInfo = mapAP.get(apMac);
					if (apInfo != null) {
						String location = apInfo.get("mapName");
						if (location != null) {
							firstRow.put("location", location);
						}
					}
					// Only the first row survives, so the series returns a single compacted client
					// row.
					response.clear();
					response.add(firstRow);
				}

				@Override
				protected String getExtraWhere(Connection connection,
						Request request, MetricTable metric) throws Exception {

					// Runs before any filter is built and acts on the request's row limit.
					Utils.emptyRowsLimit(request);

					String where = "";

					if (content != null) {
						StringBuilder builder = new StringBuilder();
						Response.ListJAXB mainRespRow = (Response.ListJAXB) content
								.getMainResponse().data;
						
						if (mainRespRow == null) {
							// A null primary result gives a condition that matches no rows, so the
							// series returns nothing.
							return " and 1=2 ";
						}
		
						for (Object mainRow : mainRespRow) {
							if (!(mainRow instanceof Map)) {
								continue;
							}
		
							Map mainRowMap = (Map) mainRow;
							// Each map row overwrites lastAPMac, so after the loop it holds the AP
							// MAC of the last such row.
							lastAPMac =  (String) mainRowMap.get("AP MAC");
							builder.append("'");
							builder.append(mainRowMap.get("AP MAC"));
							builder.append("'");
							builder.append(",");
						}
						if (builder.length() > 1) {
							builder.deleteCharAt(builder.length() - 1);
						}
					}
					
					// Same precedence as the basic axis: the profile wins, and the SSID applies
					// only without one.
					if (request.getUserProfile() != null) {
						where += " and " + "userProfileName" + "='"
								+ escapeQuotes(request.getUserProfile()) + "' ";
					} else if (request.getSsid() != null) {
						where += " and " + "ssid" + "='"
								+ escapeQuotes(request.getSsid()) + "' ";
					}

					if (request.existApplication()) {
						where += " and " + "application" + "='"
								+ escapeQuotes(request.getApplication()) + "' ";
					}

					// Only null is skipped, so an empty user still adds a clause.
					if (request.getUser() != null) {
						where += " and " + "username" + "='" + escapeQuotes(request.getUser())
								+ "' ";
					}

					if (request.getClientDeviceMAC() != null) {
						where += " and " + "clientmac" + "='"
								+ escapeQuotes(request.getClientDeviceMAC()) + "' ";
					}
					return where;
				}

			};
		}
	}

	final List<Axis> series = new ArrayList<Axis>();

	@Override
	public List<Axis> getSeries() {
		if (series.isEmpty()) {
			series.add(new ClientDetailExtenstion() {
			});
		}

		return series;
	}

	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList("client MAC");
	}

}
