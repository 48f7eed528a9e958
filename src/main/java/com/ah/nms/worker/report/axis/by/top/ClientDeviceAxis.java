/*
 * Groups client traffic by access point MAC and labels each result row with that AP's host name,
 * falling back to the raw MAC when no name is found. The MAC is also stored under "MAC" and
 * "@bkValue".
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ClientDeviceAxis
extends ClientAxis
{
	public static String NAME = "bandwidth consuming device";
    public static final Axis INSTANCE = new ClientDeviceAxis();
    public ClientDeviceAxis() {
    }
    
    @Override
	protected String getAxisName(){
    	return NAME;
    }
    @Override
    protected String getGroupByField(MetricTable metric){
    	return "apmac";
    }

	@Override
	protected void convertAxisData(Request request,List<Map> response, Connection connection) throws SQLException{
		// Host names for all rows are looked up in one call before the loop, keyed by MAC.
		Map<String, String> mapAP = Utils.getMacHostname(connection, response);
		if (response != null) {
			for (Map<String, Object> map : response) {
				String apMac=(String)map.get("apmac");
				map.put("MAC", apMac);
				map.put("@bkValue", apMac);
				String apName=mapAP.get(apMac);
				if (apName == null) {
					apName=apMac;
				}
				map.put(getAxisName(), apName);
			}
		}
    }
}
