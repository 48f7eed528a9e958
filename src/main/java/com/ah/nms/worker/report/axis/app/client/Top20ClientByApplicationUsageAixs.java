/*
 * Ranks client devices by application traffic from the HM_REPO_APP_DATA table. The metric map asks
 * for summed bytes and the client MAC. The MetricsTop subclass groups the query by client MAC,
 * sorts it by bytes descending and adds the request filters from getApplicationExtraWhere. After
 * the query, convertData replaces each MAC with a host name looked up in one batch call, and keeps
 * the MAC as the backing value.
 */
package com.ah.nms.worker.report.axis.app.client;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Top20ClientByApplicationUsageAixs extends Axis implements ApplicationConstants {

	public static final String NAME = "top 20 client by application usage";
	private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
	private static final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	public Top20ClientByApplicationUsageAixs() {
	}

	public static String getAxisName() {
		return Top20ClientByApplicationUsageAixs.NAME;
	}

	/**
	 * metrics() builds this once and returns it unchanged on later calls, so one instance always
	 * hands back the same map.
	 */
	Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (!mapping.isEmpty()) {
			return mapping;
		}
		// Bytes are summed per group. The clientmac column is what the query's group-by returns
		// with each sum.
		mapping.put("bytes", new MetricMapping("sum(bytes)", "bytes", true, null,
				true, APP_BANDWIDTH));
		mapping.put("clientmac", new MetricMapping("clientmac", "clientmac",
				true, null, true, APP_BANDWIDTH));

		return mapping;
	}

	@Override
	protected Metrics metrics(Request request) throws ParseException {
		return new MetricsTop() {
			
			@Override
			protected boolean usingIndex() {
				return Utils.usingIndex(getRequest());
			}

			@Override
			public String getHourTableInfo(long owner, String tableName,
					long startTime, long endTime) {
				// Wraps a filtered select in a subquery aliased to the table name, so the outer
				// SQL can keep using HM_REPO_APP_DATA as its table. The time range includes
				// startTime and excludes endTime.
				String query = "(select * from hm_repo_app_data ";
				query += " where owner=" + owner;
				query += " and timestamp>=" + startTime;
				query += " and timestamp<" + endTime;
				query += ") as ";

				query += TABLE_ALIAS;
				return query;
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				return Collections.singletonList("clientmac");
			}

			@Override
			protected String getExtraWhere(Connection connection,
					Request request, MetricTable mt) {
				return getApplicationExtraWhere(connection, request, mt);
			}

			@Override
			protected void orderby() {
				// Highest traffic comes first, so the top rows are the heaviest clients.
				sql.append(" order by bytes desc ");
			}

			@Override
			protected void convertData(Request request, List<Map> response,
					Connection connection) throws Exception {
				// A null response leaves nothing to convert.
				List<String> macRows = new ArrayList<String>();
				if (response != null) {
					for (Map map : response) {
						macRows.add((String) map.get("clientmac"));
					}
					// Looks up all the MACs in one call instead of one call per row.
					Map<String, String> mapClientInfoMap = Utils.retrieveClientDeviceHostName(connection, macRows, request.getDomain());

					for (Map map : response) {
						String clientMac = (String) map.get("clientmac");
						// @bkValue keeps the raw MAC, while the axis column gets the display name.
						map.put("@bkValue", clientMac);
						String hostNameString = mapClientInfoMap.get(clientMac);

						// A client with no known host name shows its MAC instead.
						if (hostNameString == null) {
							hostNameString = clientMac;
						}
						map.put(Top20ClientByApplicationUsageAixs.getAxisName(), hostNameString);
					}
				}
			}
		};
	}

	/**
	 * Builds extra SQL conditions from the request's optional filters. Each clause starts with "
	 * and " so it can be appended to an existing where clause, and an empty string means no
	 * filter. For a user profile of a'b, the result is " and userProfileName='a''b' ".
	 */
	public static String getApplicationExtraWhere(Connection connection,
			Request request, MetricTable metric) {
		String where = "";

		if (request.getUserProfile() != null) {
			where += " and " + "userProfileName" + "='"
					+ escapeQuotes(request.getUserProfile()) + "' ";
		}
		if (request.getSsid() != null) {
			where += " and " + "ssid" + "='" + escapeQuotes(request.getSsid())
					+ "' ";
		}
		if (request.existApplication()) {
			where += " and " + "application" + "='"
					+ escapeQuotes(request.getApplication()) + "' ";
		}
		// An empty user name adds no clause here, while the profile and SSID are only checked for
		// null.
		if (request.getUser() != null && !"".equals(request.getUser())) {
			where += " and " + "username" + "='" + escapeQuotes(request.getUser())
			+ "' ";
		}
		return where;
	}

	// doubles single quotes so a filter value stays inside its SQL string literal
	private static String escapeQuotes(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

}
