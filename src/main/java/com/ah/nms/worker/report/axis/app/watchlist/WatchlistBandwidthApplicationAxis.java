/*
 * Reports total bytes per application, limited to the owner's watchlist applications and to the
 * request's user profile, SSID, application and user filters, ordered by bytes descending.
 * prepareWatchlist stores the watchlist in WATCHLIST, and getExtraWhere adds it through
 * getApplicationExtraWhere and getWatchList, so WATCHLIST must be filled before the WHERE clause
 * is built or the query returns no rows. convertData then puts each application's display name
 * under the axis name and its id under "@bkValue".
 */
package com.ah.nms.worker.report.axis.app.watchlist;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchlistBandwidthApplicationAxis extends Axis implements ApplicationConstants {
	public static final String NAME = "watchlist bandwidth application";

	private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
	private static final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	
	public WatchlistBandwidthApplicationAxis() {
	}
	public static String getAxisName() {
		return NAME;
	}

	/**
	 * Built on the first metrics() call and reused; it holds only the bytes sum.
	 */
	Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
	protected Map<?, MetricMapping> metrics() {
		if (!mapping.isEmpty()) {
			return mapping;
		}
		mapping.put("bytes", new MetricMapping(
				"sum(bytes)", "bytes", true, null, true, APP_BANDWIDTH));

		return mapping;
	}
	
	@Override
	protected Metrics metrics(final Request request) throws ParseException {
		return new MetricsTop() {
			@Override
			protected boolean usingIndex() {
				return Utils.usingIndex(getRequest());
			}
			@Override
			public void prepareWatchlist(Connection connection, long owner) {
				WatchlistBandwidthApplicationAxis.this.WATCHLIST = Utils.initWatchList(connection, owner);
			}
			
			@Override
			public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
				// Same owner and half-open [startTime, endTime) derived table as the other
				// watchlist axis, aliased HM_REPO_APP_DATA.
				return "(select * from hm_repo_app_data  "
						+ "where owner=" + owner
						+ " and timestamp>=" + startTime
						+ " and timestamp<" + endTime
						+ ") as " + TABLE_ALIAS + ""; 
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				return Collections.singletonList("application");
			}

			@Override
			protected String resultId() {
				return "application";
			}

			@Override
			protected String getExtraWhere(Connection connection, Request request, MetricTable mt) {
				return WatchlistBandwidthApplicationAxis.this.getApplicationExtraWhere(connection, request, mt);
			}
			@Override
			protected void orderby() {
				sql.append(" order by bytes desc ");
			}

			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
				// Loads the domain's application info once, keyed by id; each row gets its id
				// under "@bkValue" and a display name that falls back to the id as text.
				Map<Integer, Map<String, Object>> mapApplicationAll =Utils.getApplicationInfo(connection,request.getDomain().longValue());
				if (response != null) {
					for (Map map : response) {
						int application = (Integer)map.get("application");
						
						map.put("@bkValue",application);
						
						String appName = ""+application;
						Map<String, Object> mapApplication = mapApplicationAll.get(application);
						if(mapApplication != null){
							String s = (String)mapApplication.get("appName");
							if (s != null) {
								appName = s;
							}
						}
						
						map.put(WatchlistBandwidthApplicationAxis.getAxisName(), appName);
					}
				}
			}
		};
	}

	
	/**
	 * Adds a clause for each filter the request sets, doubling single quotes in text values, and
	 * always ends with the watchlist clause, so results stay within watchlist applications.
	 */
	public String getApplicationExtraWhere(Connection connection, Request request, MetricTable metric) {
		String where = "";
		if (request.getUserProfile() != null) {
			where += (" and userProfileName='" + String.valueOf(request.getUserProfile()).replace("'", "''") + "' ");
		}
		if (request.getSsid() != null) {
			where += (" and ssid='" + String.valueOf(request.getSsid()).replace("'", "''") + "' ");
		}

		if (request.existApplication()) {
			where += (" and application=" + request.getApplication() + " ");
		}

		if ((request.getUser() != null) && (!"".equals(request.getUser()))) {
			where += (" and username='" + String.valueOf(request.getUser()).replace("'", "''") + "' ");
		}
		
		where += getWatchList(request.getDomain().longValue());
		
		return where;
	}
	/**
	 * Text placed inside the application "in ( … )" list; it stays empty until prepareWatchlist
	 * sets it.
	 */
	public String WATCHLIST = "";
	/**
	 * With WATCHLIST "3,7" it returns " and application in ( 3,7 ) "; an empty WATCHLIST gives "
	 * and 1 = 2 ", which matches no row. The owner argument is not read.
	 */
	public String getWatchList(long owner)
	{
		String where = "";
		String appString = " ( ";
		appString += (WATCHLIST + " ) ");
		where += " and application in " + appString;
		if (WATCHLIST.length() < 1)
		{
			return " and 1 = 2 ";	
		}
		return where;
	}
}
