/*
 * Answers a report request with the currently active administrators, fetched directly from
 * getHMQuery() rather than through SQL metrics. Rows are sorted by their TIME value, and the admin
 * name is copied under the axis name.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.Metrics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LoginListAxis extends Axis {
	public static final String NAME = "login administrator";

	public static final String TIME = "time";
	public static final String IP = "IP";
	public static final String SECONDS = "seconds";
	public static final String USERNAME = "admin name";
	
	public String getAxisName() {
		return NAME;
	}

	/**
	 * Null data is passed through as null. Any exception becomes status byte 1 with the exception
	 * message, and no data is set.
	 */
	public Response respond(MetricsRequest request) {
		Response response = new Metrics();
		try {
			List<Map> datas = this.getHMQuery().getActiveUsers();
			if (datas != null){
				Collections.sort(datas, new LongMapComparator(TIME));
	    		for(int i = 0; i < datas.size(); i++){
	    			// Each row gets the value under "admin name" copied to "login administrator".
	    			datas.get(i).put(this.getAxisName(), datas.get(i).get(USERNAME));
	    		}			
			}
			response.data = datas;
		} catch (Exception e) {
			response.set((byte) 1, e.getMessage());
		}

		return response;
	}

}
