/*
 * Groups results by SSID name, reaching SSId_profile from the device's configuration template
 * through the config_template_SSId link table. tables is final, so subclasses cannot change the
 * table list.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.BreakDown;

import java.util.Collections;
import java.util.List;

public class SSId extends BreakDown {

	@Override
	public String breakDownKey() {
		return groupBy();
	}
	
	@Override
	public String groupBy() {
		return "SSId_profile.SSId";
	}
	
	@Override
	public final String tables() {
		return ", config_template_SSId, SSId_profile";
	}

	@Override
	public String join() {
		return " and hive_AP.template_id = config_template_SSId.config_template_id and config_template_SSId.SSId_profile_id = SSId_profile.id";
	}
	
	/**
	 * One shared instance, wrapped as an immutable one-element list.
	 */
	public static final List<? extends BreakDown> BREAK_DOWN = Collections.singletonList(new SSId());

}
