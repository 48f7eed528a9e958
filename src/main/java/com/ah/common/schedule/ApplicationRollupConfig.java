package com.ah.common.schedule;

import java.util.Map;

/**
 * Which applications of a client the day and week application rollups keep apart; the others are
 * folded into application 0.
 */
public interface ApplicationRollupConfig {

	/**
	 * In the implementation shown these values are read once from the settings and do not change.
	 */
	int getLimitDayNum();

	int getLimitWeekNum();

	int getLeastAppNumber();

	double getTopAppUsage();

	double getIndividualUsage();

	/**
	 * Owner (VHM) id to its watched application codes (code to code); never null.
	 */
	Map<Long, Map<Integer, Integer>> getWatchAppPerVHM();
}
