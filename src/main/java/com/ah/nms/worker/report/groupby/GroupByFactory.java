/*
 * Holds a static registry from IGroupBy codes to single-column groupings; only the device, SSID
 * and user profile codes are registered.
 */
package com.ah.nms.worker.report.groupby;

import java.util.HashMap;
import java.util.Map;

public class GroupByFactory {
	
	/**
	 * Filled once in the static block; any other code, such as PORT_GROUP_BY, looks up as null.
	 */
	static Map<Integer, IGroupBy> groupBysMapping = new HashMap<Integer, IGroupBy> ();
	
	static {
		groupBysMapping.put(IGroupBy.DEVICE_GROUP_BY, new OneFieldGroupBy("apmac"));
		groupBysMapping.put(IGroupBy.SSID_GROUP_BY, new OneFieldGroupBy("ssid"));
		groupBysMapping.put(IGroupBy.USERPROFILE_GROUP_BY, new OneFieldGroupBy("userProfileName"));
	}
	
	public static Map<Integer, IGroupBy> getAllGroupBy(){
		return groupBysMapping;
	}
}
