/*
 * Supplies the application rollup limits and builds the map of watched applications for each
 * owner. The five limits are parsed once, when the single shared instance is created at class
 * load. Each is read through C3P0DBPool.getProperty, so a system property of the same name
 * overrides the settings file. A missing key returns null and its trim throws, so class
 * initialization fails. The watch lists are queried through DataBaseUtil on every call.
 */
package com.ah.common.schedule;

import java.util.HashMap;
import java.util.Map;

/**
 * Application rollup limits from the settings (app.rollup.*) and the watch lists from the owners'
 * application profiles.
 */
public class ApplicationRollupConfigImpl implements ApplicationRollupConfig {

	/**
	 * Created eagerly with the class, so any bad limit setting surfaces on first use of the class.
	 */
	private static final ApplicationRollupConfigImpl instance = new ApplicationRollupConfigImpl();

	// watched built-in and custom applications of every owner (cf. Utils.initWatchList)
	private static final String WATCH_LIST = "select p1.owner, a1.appcode from appprofile_app r1, application a1, application_profile p1"
			+ " where r1.app_id = a1.id and r1.profile_id = p1.id"
			+ " union select p1.owner, a1.appcode from appprofile_custom_app r1, custom_application a1, application_profile p1"
			+ " where r1.customapp_id = a1.id and r1.profile_id = p1.id";

	/**
	 * The trim allows whitespace around the value in the settings file, but the value must still
	 * parse as a number.
	 */
	private final int limitDayNum = Integer.parseInt(C3P0DBPool.getProperty("app.rollup.limit.day").trim());
	private final int limitWeekNum = Integer.parseInt(C3P0DBPool.getProperty("app.rollup.limit.week").trim());
	private final int leastAppNumber = Integer.parseInt(C3P0DBPool.getProperty("app.rollup.least").trim());
	private final double topAppUsage = Double.parseDouble(C3P0DBPool.getProperty("app.rollup.top.usage").trim());
	private final double individualUsage = Double.parseDouble(C3P0DBPool.getProperty("app.rollup.individual.usage").trim());

	public static ApplicationRollupConfigImpl getInstance() {
		return instance;
	}

	@Override
	public int getLimitDayNum() {
		return limitDayNum;
	}

	@Override
	public int getLimitWeekNum() {
		return limitWeekNum;
	}

	@Override
	public int getLeastAppNumber() {
		return leastAppNumber;
	}

	@Override
	public double getTopAppUsage() {
		return topAppUsage;
	}

	@Override
	public double getIndividualUsage() {
		return individualUsage;
	}

	/**
	 * Read from the database on each call, so profile changes count from the next rollup; empty
	 * when the query fails.
	 */
	@Override
	public Map<Long, Map<Integer, Integer>> getWatchAppPerVHM() {
		Map<Long, Map<Integer, Integer>> watched = new HashMap<Long, Map<Integer, Integer>>();
		// Each row is an Object[] of {owner, appcode}. The union drops duplicate pairs found in
		// both profile tables. A failed query yields an empty list, so the result is an empty map
		// rather than an exception.
		for (Object row : DataBaseUtil.executeQuery(WATCH_LIST)) {
			// Casting to Number accepts whichever integer type the driver returns for these
			// columns.
			Long owner = ((Number) ((Object[]) row)[0]).longValue();
			Integer application = ((Number) ((Object[]) row)[1]).intValue();
			// Rows are grouped by owner: (7,12), (7,40), (9,12) become {7={12=12, 40=40},
			// 9={12=12}}.
			Map<Integer, Integer> applications = watched.get(owner);
			if (applications == null) {
				applications = new HashMap<Integer, Integer>();
				watched.put(owner, applications);
			}
			// Each code is mapped to itself, so callers can test membership with get or
			// containsKey. A repeated code simply overwrites its entry.
			applications.put(application, application);
		}
		return watched;
	}
}
