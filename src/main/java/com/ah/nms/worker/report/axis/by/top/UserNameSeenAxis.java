/*
 * Lists the SSIDs a user name authenticated on, newest lastSeen first, from a single table. The
 * data list selects the SSID column, filters on the quoted user name and fixes the ordering. It
 * then rewrites each row: the device MAC becomes a host name through getAPName, the time becomes
 * epoch milliseconds, the SSID moves under the axis name, the MAC becomes hex and the
 * authentication code becomes its display string. INSTANCE is a shared, eagerly built instance,
 * and its label map is filled on first use.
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

public class UserNameSeenAxis extends Axis{
	public final static Axis INSTANCE = new UserNameSeenAxis();
	public final static String NAME = "SSId authenticated";
	public final static String LASTTIME = "last time";
	public final static String LASTNETWORKDEVICE = "last network device";
	public final static String APMAC = "network device MAC";
	public final static String AUTHENCATION = "authentication";
	
	public static final String TABLE_NAME = "user_name_seen";
	public static final String FIELD_SSID = "ssid";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_LASTSEEN = "lastSeen";
	public static final String FIELD_APMAC = "networkDeviceMac";
	public static final String FIELD_CLIENTMAC = "MAC";
	public static final String FIELD_AUTHENCATION = "authentication";

	/**
	 * Filled on the first metrics() call. LASTNETWORKDEVICE and APMAC both read networkDeviceMac.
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
			protected String getExtraSelectField(Request request, MetricTable metric) {
				return FIELD_SSID;
			}
			@Override
			protected String getExtraWhere(Request request, MetricTable metric) {
				// Unlike the other user-name axes, this clause starts without a space, so it
				// depends on the preceding SQL ending in whitespace.
				return "and "+FIELD_USERNAME +"='"+String.valueOf(request.getUser()).replace("'", "''")+"'";
			}
			@Override
			protected void orderby(){
				// The order is always fixed here; any ordering field on the request is not
				// consulted.
				sql.append(" order by "+FIELD_LASTSEEN + " desc ");
			}
			@Override
			protected void convertData(Request request,List<Map> response,Connection connection) {
				for (Map map : response){
					if(map.get(LASTNETWORKDEVICE)!=null){
						// Runs one hive_ap query for each row that has a device MAC.
						long apmac = (Long) map.get(LASTNETWORKDEVICE);
						String apName = UserNameSeenAxis.this.getAPName(connection,request.getDomain(),apmac);
						map.put(LASTNETWORKDEVICE, apName);
					}
					if(map.get(LASTTIME)!=null){
						map.put(LASTTIME, ((Timestamp)map.get(LASTTIME)).getTime());
					}
					map.put(UserNameSeenAxis.this.getAxisName(), map.get(FIELD_SSID));
					map.remove(FIELD_SSID);
					// This label holds the same column, but it stays a MAC, shown in hex.
					if(map.get(APMAC)!=null){
						map.put(APMAC, Utils.to_hex((Long) map.get(APMAC)));
					}
					if(map.get(AUTHENCATION)!=null){
						// Only the first character is used, cast straight to byte, so '3' becomes
						// 51, not 3. An empty string would throw StringIndexOutOfBoundsException.
						char authentication = ((String)map.get(AUTHENCATION)).charAt(0);
						map.put(AUTHENCATION, Axis.getHMQuery().getClientAuthMethodString((byte)authentication));
					}
				}
			}
		};
	}
	
	// Looks up the host name of a network device by MAC, falling back to the MAC itself
	protected String getAPName(Connection connection,long domainID, long networkDeviceMac){
		String hostName = null;
		Statement stmt = null;
		ResultSet rs = null;
		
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
			e.printStackTrace();
			// Any failure falls back to the hex MAC, so only a NULL hostname column makes this
			// return null.
			hostName = macaddress;
		}finally{
			if(stmt!=null){
				try{
					stmt.close();
				}catch(Exception e){
					
				}
			}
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
		// Four labels, all from the single user_name_seen table; the SSID comes from
		// getExtraSelectField.
		if(METRICs.isEmpty()){
			METRICs.put(LASTTIME, new MetricMapping(FIELD_LASTSEEN,CLIENT));
			METRICs.put(LASTNETWORKDEVICE, new MetricMapping(FIELD_APMAC, CLIENT));
			METRICs.put(APMAC, new MetricMapping(FIELD_APMAC, CLIENT));
			METRICs.put(AUTHENCATION, new MetricMapping(FIELD_AUTHENCATION,CLIENT));
		}
		return METRICs;
	}
}
