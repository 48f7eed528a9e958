/*
 * Supplies SQL fragments that group results by application code and name, adding the Application
 * table joined on its appcode.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.BreakDown;

public class ApplicationBreakDown extends BreakDown {

	public static ApplicationBreakDown INSTANCE = new ApplicationBreakDown();

	@Override
	public String breakDownKey() {
		return "application";
	}

	@Override
	public String groupBy() {
		return "application, Application.appname";
	}

	@Override
	public String tables() {
		return ", Application";
	}

	@Override
	public String join() {
		// The leading " and " means this is appended to an existing condition.
		return " and application = Application.appcode ";
	}

}
