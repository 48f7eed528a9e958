package com.ah.common.schedule.tranmit;

import com.ah.common.schedule.GroupInfo;

/**
 * Source of rollup jobs and the way to run them.
 */
public interface IBasicResponse {

	/**
	 * The next job, null when there is none.
	 */
	GroupInfo getGroupInfo();

	/**
	 * Runs the job; the result type is left to the implementation.
	 */
	Object executeGroupInfo(GroupInfo info);

	void stop();
}
