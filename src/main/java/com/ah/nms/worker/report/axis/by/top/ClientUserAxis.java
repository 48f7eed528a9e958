/*
 * Reports bandwidth per user name from hm_repo_client_data and enriches each user with application
 * data. The primary axis, ClientUserAxisBasic, groups client rows by username, sums byte counters
 * and orders by bytes unless the request names an order field. One series axis, built lazily in
 * getSeries, reads the f_bwuser function over HM_REPO_APP_DATA for the top application and last
 * client MAC. That series selects username and names it as its result id. Both queries share
 * getAxisExtraWhere, so the user profile, SSID, user and application filters apply to each.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ClientConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricFunction;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.breakdown.ClientUserBreakDown;
import com.ah.nms.worker.report.breakdown.UserClientBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientUserAxis extends AxisSeries implements ClientConstants {
	public static String NAME = "bandwidth user";
	
	private static final MetricTable[] CLIENT = MetricTable.tables("hm_repo_client_data");

	/**
	 * Function source for the series metrics; both series mappings read from it rather than from
	 * the client table.
	 */
	private static final MetricFunction[] FUNCTIONS = MetricFunction.tables(
			"HM_REPO_APP_DATA", "f_bwuser");
	public static final String TOP_APPLICATION = "top application";
	public static final String LAST_CLIENT_MAC = "last client MAC";

	/**
	 * Holds the one anonymous series axis after the first getSeries call.
	 */
	final List<Axis> series = new ArrayList<Axis>();
	public static final String FIELD_APPLICATION = "application";

	/**
	 * Each non-empty filter is appended as an exact match with single quotes doubled, so user
	 * O'Neil adds and username='O''Neil'; with no filters set the result is empty text.
	 */
	protected String getAxisExtraWhere(Connection connection, Request request, MetricTable metric) {
		String where = "";

		if (request.getUserProfile() != null
				&& !"".equals(request.getUserProfile())) {
			where += " and " + "userProfileName" + "='"
					+ request.getUserProfile().replace("'", "''") + "' ";
		}

		if (request.getSsid() != null && !"".equals(request.getSsid())) {
			where += " and " + "ssid" + "='" + request.getSsid().replace("'", "''") + "' ";
		}

		if (request.getUser() != null && !"".equals(request.getUser())) {
			where += " and " + "username" + "='" + request.getUser().replace("'", "''") + "' ";
		}

		// The application filter is gated by existApplication rather than a null test, and its
		// value passes through String.valueOf before quoting.
		if (request.existApplication()) {
			where += " and " + FIELD_APPLICATION + "='"
					+ String.valueOf(request.getApplication()).replace("'", "''") + "' ";
		}

		return where;
	}

	@Override
	public List<Axis> getSeries() {
		if (series.isEmpty()) {
			series.add(new Axis() {

				final Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();

				@Override
				protected Map<?, MetricMapping> metrics() {
					if (mapping.isEmpty()) {
						// Both series metrics read plain columns from the function results:
						// application here and clientmac for the last client MAC.
						mapping.put(TOP_APPLICATION, new MetricMapping(
								FIELD_APPLICATION, true, null, false,
								FUNCTIONS));

						mapping.put(LAST_CLIENT_MAC, new MetricMapping(
								"clientmac", true, null, false, FUNCTIONS));
					}
					return mapping;
				}

				@Override
				protected Metrics metrics(Request request) {
					return new MetricsTop() {

						@Override
						protected String getHourTableInfo(long owner,
								String tableName, long startTime, long endTime) {
							return AbstractAIAxis.getHourTableInfo(owner,
									tableName, startTime, endTime);
						}

						@Override
						protected String getExtraWhere(Connection connection,Request request,
								MetricTable metric) throws Exception {
							// The row-limit helper runs before the shared filter, as in the MAC
							// axis series.
							Utils.emptyRowsLimit(request);
							return ClientUserAxis.this.getAxisExtraWhere(connection, request, metric);
						}

						@Override
						protected String getExtraSelect(Request request, MetricTable metric) {
							// username is selected alongside the metrics so each series row
							// carries the key that resultId names.
							return "username";
						}

						@Override
						protected String resultId() {
							return "username";
						}
					};
				}
			});
		}
		return series;
	}

	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList("username");
	}

	/**
	 * Primary axis: one row per username with summed byte metrics.
	 */
	public class ClientUserAxisBasic extends Axis {
		public ClientUserAxisBasic() {
			super();
		}

		@Override
		protected String getMustMetric() {
			// bytes is the required metric and also the alias the default order clause sorts on.
			return "bytes";
		}

		Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {

				@Override
				protected void orderby() {
					// A requested order field is resolved against this axis's metric map;
					// otherwise the heaviest users come first.
					if (Utils.hasOrderField(getRequest())) {
						sql.append(Utils.getOrderbyString(ClientUserAxisBasic.this.metrics(),(MetricsRequest) getRequest()));
					} else {
						sql.append(" order by bytes desc ");
					}
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable metric) {
					return ClientUserAxis.this.getAxisExtraWhere(connection, request, metric);
				}

				@Override
				protected List<String> groupByFields(MetricTable metric) {
					return ClientUserAxisBasic.this.getGroupByFields(metric);
				}

				@Override
				protected void convertData(Request request, List<Map> response, Connection conn) {
					if (response != null) {
						for (Map map : response) {
							// Copies username into the axis name key so the display column shows
							// the user.
							map.put(ClientUserAxis.NAME, map.get("username"));
						}
					}
				}

				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}
			};
		}
		

		@Override
		protected Map<?, MetricMapping> metrics() {
			if (METRICs.isEmpty()) {
				// Filled once; bytes sums the four 2.4 and 5 GHz counters only, and wired bytes
				// stay separate metrics.
				METRICs.put("bytes", new MetricMapping(
						"sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount)", "bytes", true,
						new UserClientBreakDown("clientmac"), true, CLIENT));
				METRICs.put("inbound 2.4 GHz bytes", new MetricMapping("sum(rx24framebytecount)",
						true, new UserClientBreakDown("clientmac"), true, CLIENT));
				METRICs.put("inbound 5 GHz bytes", new MetricMapping("sum(rx5framebytecount)",
						true, new UserClientBreakDown("clientmac"), true, CLIENT));

				METRICs.put("outbound 2.4 GHz bytes", new MetricMapping("sum(tx24framebytecount)",
						true, new UserClientBreakDown("clientmac"), true, CLIENT));
				METRICs.put("outbound 5 GHz bytes", new MetricMapping("sum(tx5framebytecount)",
						true, new UserClientBreakDown("clientmac"), true, CLIENT));

				METRICs.put("inbound wired bytes", new MetricMapping("sum(rxwiredframebytecount)",
						true, new ClientUserBreakDown("username",true), true, CLIENT));
				METRICs.put("outbound wired bytes", new MetricMapping("sum(txwiredframebytecount)",
						true, new ClientUserBreakDown("username",true), true, CLIENT));
			}
			return METRICs;
		}

		/**
		 * Returns a new list on each call, so a caller may change it without affecting later
		 * queries.
		 */
		protected List<String> getGroupByFields(MetricTable metric) {
			List<String> lst = new ArrayList<>();
			lst.add("username");
			return lst;
		}
	}

	@Override
	public Axis getPrimaryAxis() {
		// Each call builds a new primary axis with an empty metric map.
		return new ClientUserAxisBasic();
	}
}
