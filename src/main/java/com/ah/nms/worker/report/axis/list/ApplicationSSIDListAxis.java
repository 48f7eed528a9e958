/*
 * Lists SSIDs from the application bandwidth breakdown and adds each SSID's authentication method.
 * convertAxisData calls addSsidInfo, which looks up SSID_PROFILE for the request's domain. It then
 * copies each row's ssid under the axis name so the row is labelled by its SSID.
 */
package com.ah.nms.worker.report.axis.list;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.HMQuery;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.app.ApplicationBandwidthBreakdownAxis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationSSIDListAxis extends
		ApplicationBandwidthBreakdownAxis {
	private final static MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
	public static final String NAME = "ssid association list";
	public static final String SSID = "ssid";

	public static final String AUTH = "authentication";
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	public String getAxisName() {
		return NAME;
	}

	@Override
	protected String getRedundantMetric() {
		return AUTH;
	}

	/**
	 * Builds one parameterized IN query with a "?" for each row whose ssid is not null. The owner
	 * is parameter 1 and the SSIDs start at index 2. An SSID that appears in two rows gets two
	 * placeholders.
	 */
	public static void addSsidInfo(Request request, List<Map> response,Connection connection,HMQuery query) throws SQLException{
		long owner = request.getDomain();
		Map<String, String> mapSsid = new HashMap<String, String>();
		StringBuffer sb = new StringBuffer("select ssid,authentication from SSID_PROFILE where owner=? and ssid in(");
		List<String> ssids = new ArrayList<String>();

		boolean hasSsid = false;
		for (Map map : response) {
			if(map.get("ssid") != null && mapSsid.get(map.get("ssid")) == null) {
				sb
				.append("?,");
				ssids.add(String.valueOf(map.get("ssid")));
				hasSsid = true;
			}
		}
		// Removes the trailing comma. With no SSIDs it removes the "(" instead, but that string is
		// never executed because hasSsid stays false.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		Map<String, Integer> ssidinfo = new HashMap<String, Integer>();
		// an empty "in()" list is not valid SQL, so the lookup is skipped
		if (hasSsid) {
			try (PreparedStatement stmt = connection.prepareStatement(sb.toString())) {
				stmt.setLong(1, owner);
				for (int i = 0; i < ssids.size(); i++) {
					stmt.setString(i + 2, ssids.get(i));
				}
				try (ResultSet rs=stmt.executeQuery()){
		    	   while (rs.next())
		    		   ssidinfo.put(rs.getString(1), rs.getInt(2));
				}
			}
		}
	    for (Map map : response) {
	    	// A row whose SSID has no profile keeps -1, which is passed as byte -1 to
	    	// getClientAuthMethodString.
	    	int auth = -1;
			String ssid= (String) map.get("ssid");
			if(ssidinfo.get(ssid)!=null){
				auth = ssidinfo.get(map.get("ssid"));
			}
			map.put("authentication", query.getClientAuthMethodString((byte)auth));
	    }
	}

	@Override
	protected void convertAxisData(Request request, List<Map> response,Connection connection) throws Exception {
		if(response != null && response.size() >0){
			addSsidInfo(request,response,connection,getHMQuery());
			for(Map map : response){
				String ssid = (String)map.get(SSID);
				map.put(getAxisName(), ssid);

			}
		}
	}
}
