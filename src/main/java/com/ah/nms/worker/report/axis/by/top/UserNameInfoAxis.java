/*
 * Returns profile details (first-seen time, profile and email) for one user name from a single
 * table. It also selects the comment column and exposes it under the axis name. The data list it
 * builds binds every metric to that one table and filters on the quoted user name. It then
 * converts the first-seen timestamp to epoch milliseconds. getAPName resolves a device MAC to its
 * host name with a direct query.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsDataList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserNameInfoAxis extends Axis{
	public static final String NAME = "user information";
	
	public static final String SEEN1ST = "1st time seen ever";
	public static final String PROFILE = "User Profile";
	public static final String EMAIL = "eMail";
	
	public static final String TABLE_NAME = "user_name_info";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_SEEN1ST = "seen1st";
	public static final String FIELD_USERPROFILE = "userProfile";
	public static final String FIELD_EMAIL = "eMail";
	public static final String FIELD_COMMENT = "comment";
	
	/**
	 * Filled on the first metrics() call; its keys are display labels.
	 */
	Map<Object,MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	
	public String getAxisName(){
		return NAME;
	}
	
	private static final MetricTable[] CLIENT = new MetricTable[]{
		new MetricTable(0, TABLE_NAME),
	};
	
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsDataList() {
			@Override
			protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object metricName, MetricMapping metricMapping, Request request) {
		        return fields(metricName, metricMapping, CLIENT[0]) ;
			}
			@Override
			protected String getExtraSelectField(Request request, MetricTable metric) {
				return FIELD_COMMENT;
			}
			@Override
			protected String getExtraWhere(Request request, MetricTable metric) {
				// Single quotes in the user name are doubled; a null user becomes "null".
				return " and "+FIELD_USERNAME +"='"+String.valueOf(request.getUser()).replace("'", "''")+"'";
			}
			
			@Override
			protected void convertData(Request request,List<Map> response,Connection connection) {
				for (Map map : response){
					if(map.get(SEEN1ST)!=null){
						// Converts to epoch milliseconds. This needs the column value to arrive as
						// a java.sql.Timestamp.
						map.put(SEEN1ST, ((Timestamp)map.get(SEEN1ST)).getTime());
					}
					map.put(UserNameInfoAxis.this.getAxisName(), map.get(FIELD_COMMENT));
					map.remove(FIELD_COMMENT);
				}
			}
		};
	}
	
	// Looks up the host name of a network device by MAC, falling back to the MAC itself
	protected String getAPName(Connection connection,long domainID, long networkDeviceMac){
		String hostName = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		// The hex form is used both in the query literal and as the value returned when no row is
		// found.
		String macaddress = Utils.to_hex(networkDeviceMac);
		try{
    		stmt = connection.createStatement();
			rs = stmt.executeQuery("select hostname from hive_ap where owner="+domainID+" and macaddress='" + macaddress + "'");
			if(rs.next()) {
				hostName = rs.getString(1);
        	} else {
        		hostName = macaddress;
        	}
			rs.close();
		}
		catch(Exception e) {
			// If the query fails before a row is read, hostName is still null and null is
			// returned.
			e.printStackTrace();
		}finally{
			if(stmt!=null){
				try{
					stmt.close();
				}catch(Exception e){
					
				}
			}
			// On success rs was already closed above; a second close of a JDBC ResultSet has no
			// effect.
			if(rs!=null){
				try{
					rs.close();
				}catch(Exception e){
					
				}
			}
		}
		return hostName;
	}
	
	@Override
	protected Map<?, MetricMapping> metrics() {
		// Only three labels are exposed; the comment column comes from getExtraSelectField
		// instead.
		if(METRICs.isEmpty()){
			METRICs.put(SEEN1ST, new MetricMapping(FIELD_SEEN1ST,CLIENT));
			METRICs.put(PROFILE, new MetricMapping(FIELD_USERPROFILE, CLIENT));
			METRICs.put(EMAIL, new MetricMapping(FIELD_EMAIL,CLIENT));
		}
		return METRICs;
	}
}
