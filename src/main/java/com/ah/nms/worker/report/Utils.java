/*
 * Static helpers for report workers. They decide whether a Request reads from an index table,
 * build an order-by clause, and look up display data over a caller-supplied JDBC Connection:
 * application names, AP hostnames and map names, client hostnames and OS types, and watch lists.
 * Lookups over lists of rows split the input into batches of MAX_BREAKDOWN_DATA_SIZE, query each
 * batch with an IN list, and merge the results into one map keyed by MAC or code. The only shared
 * state is the batch size and the logger. The timezone update opens and closes its own connection.
 */
package com.ah.nms.worker.report;

import com.ah.common.schedule.C3P0DBPool;
import com.ah.common.schedule.DataBaseUtil;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.axis.MetricMapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Utils {

	// Batch size for the IN-list lookups. It is public and not final, so a change affects every
	// later split. For example, 450 rows are queried as batches of 200, 200 and 50.
	public static int MAX_BREAKDOWN_DATA_SIZE = 200;
	
	// application code
	public static final String APPCODE = "appCode";
	
	// application name
	public static final String APPNAME = "appName";
	
	// application group name
	public static final String APPGROUPNAME = "appGroupName";
	
	// application description
	public static final String APPDESCRIPTION = "description";
    
    //custom application name
    public static final String CUSTOM_NAME = "customAppName";
    
    //custom application group
    public static final String CUSTOM_GROUP = "appGroupName";
    public static final String CUSTOM_DELETE_FLAG = "deletedFlag";
	
	// Keys for the per-AP maps built by getBatchAPInfo; APMAC is also the default column read by
	// the two-argument getMacHostname.
	public static final String APMAC = "apmac";
	public static final String HOSTNAME = "hostname";
	public static final String LOCATION = "location";
	public static final String MAPNAME = "mapName";
	
	// Used only by the updateDomainTimezone methods.
	private static Log logger = LogFactory.getLog("quartzinfo");
	
	// A null or empty user with no application counts as no drilldown.
	private static boolean isDrilldown(Request request) {
		if(request.existApplication()) {
			return true;
		} else if(request.getUser()!=null && !"".equals(request.getUser())) {
			return true;
		}
		return false;
	}
	
	/**
	 * When too much data, load data from index table or detailed data table
	 * @param request
	 * @return true: use index; false: not use index
	 */
	public static boolean usingIndex(Request request) {
		boolean isBigNumber = false;
		boolean isSmallNumber = false;
		if(request.getAPNumber() > C3P0DBPool.getAPBigNumber()) {
			isBigNumber = true;
		}
		if(request.getAPNumber() <= C3P0DBPool.getAPSmallNumber()) {
			isSmallNumber = true;
		}
		// The big-count test is checked first, so above the big threshold the result is false even
		// for a drilldown. At or below the small threshold it is true, and in between only a
		// drilldown request uses the index.
		if(isBigNumber) {
			return false;
		} else if(isSmallNumber) {
			return true;
		} else {
			if(isDrilldown(request)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Parameter indicates a error access and return null list. 
	 * @param request
	 * @throws Exception 
	 */
	public static void emptyRowsLimit(Request request) throws Exception {
		
		// setRequest receives a new map holding only ROWS set to 0.
		Map<String, Object> mapping = new HashMap<String, Object>();
		mapping.put("ROWS", 0);
		
		request.setRequest(mapping);
	}
	
	// Only 1, 2 and 3 have labels; 0, negatives and anything else give "Unknown".
	public static String getCompliancePolicyString(int value) {
		switch (value) {
		case 1:
			return "Weak";
		case 2:
			return "Acceptable";
		case 3:
			return "Strong";
        default:
            break;
		}
		return "Unknown";
	}
	
	// Left-pads the lowercase hex digits to 12 characters, so 0x1A2B becomes "000000001a2b".
	// Values with more than 12 digits, including every negative value (16 digits), are returned
	// without padding.
	public static String to_hex(long value) {
		String s = Long.toHexString(value);
		StringBuffer sb = new StringBuffer();
		int zeronumber = 12 - s.length();
		for (int i = 0; i < zeronumber; i++)
			sb.append("0");
		return sb.toString() + s;
	}
	
	// Only a MetricsRequest can carry an order field, so any other Request type gives false.
	public static boolean hasOrderField(Request request) {
		if(request instanceof MetricsRequest) {
			MetricsRequest mr = (MetricsRequest)request;
			if(mr.getOrderby()!=null) {
				return true;
			}
		}
		return false;
	}
	
	public static String getOrderbyString(Map<?, MetricMapping> metrics, MetricsRequest request) {
		if(request!=null) {
			// A null request gives an empty string. Otherwise getOrderby must be set and its name
			// must be a key in metrics, or this throws NullPointerException. With alias "tx" and
			// sort order "desc" the result is " order by tx desc ".
			return " order by " + metrics.get(request.getOrderby().getName()).getAlias() + " " + request.getOrderby().getSortorder() + " ";
		}
		return "";
	}
	
	// Loads every built-in application, then the domain's custom applications into the same map
	// keyed by code. A custom row whose code matches a built-in one replaces it, and among
	// repeated custom codes the ORDER BY decides which row is put last and kept.
	public static Map<Integer, Map<String,Object>> getApplicationInfo(Connection connection, long domainID) {
		Statement stmt= null;
		Map<Integer, Map<String,Object>> appinfo = new HashMap<Integer, Map<String,Object>>();
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("select appCode,appName,appGroupName,description from APPLICATION ");	
			while (rs.next()) {
				Integer appCode = rs.getInt(1);
				String appName = rs.getString(2);
				String appGroupName = rs.getString(3);
				String appDescription = rs.getString(4);
				Map<String,Object> map = new HashMap<String, Object>();
				map.put(APPCODE, appCode);
				map.put(APPNAME,appName);
				map.put(APPGROUPNAME, appGroupName);
				map.put(APPDESCRIPTION, appDescription);
				appinfo.put(appCode, map);

			}
			// Running a second query on the same Statement closes the first ResultSet under JDBC;
			// its loop has already finished, so nothing is lost.
			ResultSet customRs = stmt.executeQuery("select appCode,customAppName,appGroupName,description,deletedFlag from custom_application where OWNER = "+domainID+ " ORDER BY deletedflag DESC");
			while(customRs.next()){
				Integer customCode = customRs.getInt(1);
				String customName = customRs.getString(2);
				String appGroupName = customRs.getString(3);
				String customDescription = customRs.getString(4);
				@SuppressWarnings("unused")
				boolean deletedFlag = customRs.getBoolean(5);

				Map<String,Object> customMap = new HashMap<String, Object>();
				customMap.put(APPCODE, customCode);
				customMap.put(APPNAME,customName );
				customMap.put(APPGROUPNAME,appGroupName);
				customMap.put(APPDESCRIPTION,customDescription);
				appinfo.put(customCode, customMap);
			}
			rs.close();
			customRs.close();
		} catch(Exception e) {
			// Any failure is only printed, so the caller gets whatever rows were loaded before it,
			// possibly an empty map.
			e.printStackTrace();
		} finally {
			if(stmt!=null)
				try {
					stmt.close();
				} catch(Exception e) {
					
				}
		}

		return appinfo;
	}
	
	public static Map<String, String> getMacHostname(Connection connection, List<Map> datas) throws SQLException {
		return getMacHostname(connection,  datas, APMAC);
	}
	
	// Looks up the domain's node directly under the root map node, the one with no parent. Only
	// the first row is used, and "" is returned when there is none.
	public static String getHomeMapname(Connection connection, Request request) throws SQLException {
		String query = "select mapName from map_node where parent_map_id=(select id from map_node where parent_map_id is null) and owner=" +request.getDomain();
		try(Statement statement = connection.createStatement()) {
			try(ResultSet rs = statement.executeQuery(query)) {
				if(rs.next()) {
					return rs.getString(1);
				}
			}
		}		
		
		return "";
	}
	
	public static String getCurrentMapname(Connection connection, Request request) throws SQLException {
		// Returns "" when no map_node has the request's topology id.
		String query = "select mapName from map_node where id=" +request.getTopology();
		try(Statement statement = connection.createStatement()) {
			try(ResultSet rs = statement.executeQuery(query)) {
				if(rs.next()) {
					return rs.getString(1);
				}
			}
		}
		return "";
	}
	
	// Null or empty input returns an empty map without querying. Repeated MACs are not removed
	// here, so a batch may bind the same MAC more than once.
	public static Map<String, String> getMacHostname(Connection connection, List<Map> datas, String columnName) throws SQLException {
		int pos=0;
		Map<String, String> mapMacHostname = new HashMap<String, String>();
		
		if(datas==null)
			return mapMacHostname;
		
		List<Map> tempDatas = new ArrayList<Map>();
		for(Map data : datas) {
			tempDatas.add(data);
			pos++;
			// pos counts every row added, so a batch is flushed at 200, 400 and so on. The
			// remainder is flushed after the loop.
			if(pos%MAX_BREAKDOWN_DATA_SIZE==0) {
				mapMacHostname.putAll(getBatchMacHostname(connection, tempDatas, columnName));
				tempDatas.clear();
			}
		}
		if(!tempDatas.isEmpty()) {
			mapMacHostname.putAll(getBatchMacHostname(connection, tempDatas, columnName));
			tempDatas.clear();
		}
			
		return mapMacHostname;
	}
	
	private static Map<String, String> getBatchMacHostname(Connection connection, List<Map> datas, String columnName) throws SQLException {
		int i=0;
		StringBuffer sb = new StringBuffer();
		for(Map data : datas) {
			sb.append("?,");
		}
		// Drops the trailing comma, so three rows give "?,?,?". The list must be non-empty; both
		// callers only pass a non-empty batch.
		sb.deleteCharAt(sb.length()-1);
		sb.toString();
		
		String query = "select macaddress,hostname from hive_ap where macaddress in (" + sb + ")";
		Map<String, String> mapMacHostname = new HashMap<String, String>();
		try(PreparedStatement statement = connection.prepareStatement(query)) {
			// bind one mac address per placeholder
			int index = 1;
			for(Map data : datas) {
				statement.setString(index++, (String)data.get(columnName));
			}
			try(ResultSet rs = statement.executeQuery()) {
				while(rs.next()) {
					// MACs with no hive_ap row are simply absent from the result.
					mapMacHostname.put(rs.getString(1), rs.getString(2));
				}
			}
		}		
		return mapMacHostname;
	}
	
	public static Map<String, Map<String, String>> getAPInfo(Connection connection, List<Map> datas, String columnName) throws SQLException {
		int pos=0;
		Map<String, Map<String, String>> apInfo = new HashMap<String, Map<String, String>>();
		
		// Remove datas with same mac.
		if(datas==null)
			return apInfo;
		
		List<Map> tempDatas = new ArrayList<Map>();
		Map<String, String> mapMac = new HashMap<String, String>();
		for(Map data : datas) {
			String mac = (String)data.get(columnName);
			// A null MAC is stored with a null value, so the lookup stays null and such rows are
			// never skipped. pos counts only added rows, so each batch holds up to 200 distinct
			// MACs.
			if(mapMac.get(mac) != null){
				// ignore mac already exist.
				continue;
			}else{
				mapMac.put(mac, mac);
			}
			tempDatas.add(data);
			pos++;
			if(pos%MAX_BREAKDOWN_DATA_SIZE==0) {
				apInfo.putAll(getBatchAPInfo(connection, tempDatas, columnName));
				tempDatas.clear();
			}
		}
		if(!tempDatas.isEmpty()) {
			apInfo.putAll(getBatchAPInfo(connection, tempDatas, columnName));
			tempDatas.clear();
		}
			
		return apInfo;
	}
	
	private static Map<String, Map<String, String>> getBatchAPInfo(Connection connection, List<Map> datas, String columnName) throws SQLException {
		int i=0;
		StringBuffer sb = new StringBuffer();
		for(Map data : datas) {
			sb.append("?,");
		}
		sb.deleteCharAt(sb.length()-1);
		sb.toString();
		
		// All map names are reloaded once per batch to resolve parent names below.
		Map<Long, String> allMapNames = getMapNames(connection);
		
		String query = "select macaddress,hostname,location, mapName, map_node.id, map_node.parent_map_id from hive_ap, map_node " + 
		"where MAP_CONTAINER_ID=map_node.id and macaddress in (" + sb + ")";
		
		Map<String, Map<String, String>> mapMacHostname = new HashMap<String, Map<String, String>>();
		try(PreparedStatement statement = connection.prepareStatement(query)) {
			// bind one mac address per placeholder
			int index = 1;
			for(Map data : datas) {
				statement.setString(index++, (String)data.get(columnName));
			}
			try(ResultSet rs = statement.executeQuery()) {
				while(rs.next()) {					
					Map<String, String> map = new HashMap<String, String>();
					map.put(HOSTNAME, rs.getString(2));
					map.put(LOCATION, rs.getString(3));
					map.put(MAPNAME, rs.getString(4));
					
					Long mapID = rs.getLong(5);
					// The map node id is stored as a decimal string under the "map_node" key.
					map.put("map_node", "" + mapID);
					
					Long parentMapID = rs.getLong(6);
					if(parentMapID!=null) {
						// The name is replaced only when the parent is in allMapNames, that is,
						// when the parent is neither the root nor a direct child of it. Parent
						// "Building1" and map "Floor2" then give "Building1__Floor2"; otherwise
						// the joined mapName is kept.
						String parentMapName = allMapNames.get(parentMapID);
						if(parentMapName!=null) {
							String mapName =  allMapNames.get(mapID);
							mapName = parentMapName + "__" + mapName;
							map.put(MAPNAME, mapName);
						}
					}
					mapMacHostname.put(rs.getString(1), map);
				}
			}
		}
		
		return mapMacHostname;
	}
	
	private static Map<Long, String> getMapNames(Connection connection) throws SQLException {
		// Rows with a null parent fail the <> comparison under SQL null rules, so the root and its
		// direct children are both left out. The subquery must find exactly one root node.
		String strSQL = "select mapName, id from map_node where parent_map_id<>(select id from map_node where parent_map_id is null)";
		Map<Long, String> mapNames = new HashMap<Long, String>();
		
		try(Statement statement = connection.createStatement()) {
			try(ResultSet rs = statement.executeQuery(strSQL)) {
				while(rs.next()) {
					Long id = rs.getLong("id");
					String mapName = rs.getString("mapName");
					mapNames.put(id, mapName);
				}
			}
		}		
				
		return mapNames;
	}
	
	public static void convertTimeData(Request request, List<Map> response, String axisName) throws Exception {
		if(response!=null) {
			DateFormat df = null;
			
			// With df null, each row's "timestamp" value is copied unchanged under axisName. A row
			// without a timestamp gets a null entry.
			for(Map map : response) {
				Object time = map.get("timestamp");
				if(df!=null) {
					map.put(axisName, df.parse(time.toString()).getTime());
				} else {
					map.put(axisName, time);
				}				
			}
		}
	}
	
	public static long getConvertTimeData(Request request, long originalValue) throws Exception {
		DateFormat df = null;
		
		// The value comes back unchanged.
		return originalValue;
	}
	
	public static Map<Integer, String> getApplicationInfo(Connection connection, List<Map> datas, String columnName) throws SQLException {
		int pos=0;
		Map<Integer, String> mapApplicationInfo = new HashMap<Integer, String>();
		
		List<Map> tempDatas = new ArrayList<Map>();
		Map<Integer, Integer> mapTemp = new HashMap<Integer, Integer>();
		for(Map data : datas) {
			// datas must be non-null, and every row must hold a non-null Integer under columnName,
			// or unboxing throws. mapTemp keeps each code to one lookup across all batches.
			int application = (Integer)data.get(columnName);
			if(mapApplicationInfo.get(application)!=null 
				|| mapTemp.get(application)!=null) {
				continue;
			}
			
			mapTemp.put(application, application);
			
			tempDatas.add(data);
			pos++;
			if(pos%MAX_BREAKDOWN_DATA_SIZE==0) {
				mapApplicationInfo.putAll(getBatchApplicationInfo(connection, tempDatas, columnName));
				tempDatas.clear();
			}
		}
		if(!tempDatas.isEmpty()) {
			mapApplicationInfo.putAll(getBatchApplicationInfo(connection, tempDatas, columnName));
			tempDatas.clear();
		}
			
		return mapApplicationInfo;
	}
	
	private static Map<Integer, String> getBatchApplicationInfo(Connection connection, List<Map> datas, String columnName) throws SQLException {
		int i=0;
		StringBuffer sb = new StringBuffer();
		for(Map data : datas) {
			int application = (Integer)data.get(columnName);
			// Codes are written into the IN list as integer literals. Codes missing from
			// APPLICATION do not appear in the result.
			sb.append(application+",");
		}
		sb.deleteCharAt(sb.length()-1);
		
		String query = "select appCode,appName from APPLICATION "
		+ " where appCode in(" + sb.toString() + ")";
		
		Map<Integer, String> mapApplicationInfo = new HashMap<>();
		try(Statement statement = connection.createStatement()) {
			try(ResultSet rs = statement.executeQuery(query)) {
				while(rs.next()) {
					mapApplicationInfo.put(rs.getInt(1), rs.getString(2));
				}
			}
		}
			
		return mapApplicationInfo;
	}

	public static Map<String, String> retrieveClientDeviceHostName(Connection connection, List<String> macRows, long owner) throws SQLException {
		Map<String, String> hostRows = new HashMap<>();
		// The empty check also keeps the IN list below from being empty. All MACs go into one
		// query, with no batching.
		if(macRows==null || macRows.size()==0) {
			return hostRows;
		}

		StringBuffer strBuffer = new StringBuffer();
		for(String mac : macRows)  {
			strBuffer.append("?,");
		}
		strBuffer.deleteCharAt(strBuffer.length()-1);

		String strSQL = " select mac, hostname, os_type from client_device_info where mac in (" + strBuffer.toString() + ") and owner = '" + owner + "'";
		String macString;
		String hostName;
		String ostype;
		String osTypeString = "ostype";
		try(PreparedStatement statement = connection.prepareStatement(strSQL)) {
			// bind one mac address per placeholder
			int index = 1;
			for(String mac : macRows) {
				statement.setString(index++, mac);
			}
			try(ResultSet rs = statement.executeQuery()) {
				while(rs.next()) {
					macString = rs.getString("mac");
					hostName = rs.getString("hostname");
					ostype = rs.getString("os_type");
					// An empty or null hostname falls back to the MAC itself.
					if(hostName==null || hostName.length()==0) {
						hostName = macString;
					}
					if(macString != null){
						hostRows.put(macString, hostName);

						// "".endsWith(ostype) is true only for an empty ostype, so this tests for
						// a non-empty value. The OS type is stored under the MAC plus "ostype",
						// for example "<mac>ostype", with "unknown" as the default.
						if(ostype != null && !"".endsWith(ostype)){
							hostRows.put(macString+osTypeString, ostype);
			          	}else{
			          		hostRows.put(macString+osTypeString, "unknown");
			          	}
					}
				}
			}
		}
		return hostRows;
	}
	
    // Returns codes of built-in applications in profiles owned by owner. Duplicates are kept, and
    // the order is whatever the database returns.
    public static List<Integer> getWatchList(Connection connection, long owner) throws SQLException {
        List<Integer> retList = new ArrayList<>();
        int app;
        String sql = "select p1.owner,a1.appcode from appprofile_app r1, application a1, application_profile p1 "+
                    "where r1.app_id = a1.id  and r1.profile_id = p1.id and p1.owner = " + owner;
		try(Statement statement = connection.createStatement()) {
			try(ResultSet rs = statement.executeQuery(sql)) {
				while(rs.next()) {
					app = rs.getInt("appcode");
		            retList.add(app);
				}
			}
		}
    		
        return retList;
    }
    
	public static String initWatchList(Connection connection, long owner) {
		String WATCHLIST = "";
		int app;
        List<Integer> retList = new ArrayList<>();
        String sql = "select p1.owner,a1.appcode from appprofile_app r1, application a1, application_profile p1 "+
                         "where r1.app_id = a1.id  and r1.profile_id = p1.id and p1.owner = " + owner;
        
        // Custom applications are read after the built-in ones, so their codes follow in the
        // result string.
        String customSql="select p1.owner,a1.appcode from appprofile_custom_app r1, custom_application a1, application_profile p1 "+
                         " where r1.customapp_id = a1.id  and r1.profile_id = p1.id  and p1.owner = " + owner ;
        try {
            try(Statement statement = connection.createStatement()) {
                try(ResultSet rs = statement.executeQuery(sql)){
                    while(rs.next()) 
                    {
                        app = rs.getInt("appcode");
                        retList.add(app);
                    }
                }
                try(ResultSet rs = statement.executeQuery(customSql)){
                    while(rs.next()) 
                    {
                        app = rs.getInt("appcode");
                        retList.add(app);
                    }
                }
            } 
        } catch (SQLException e) {
            e.printStackTrace();
            // Any SQL failure gives an empty watch list rather than a partial one.
            return "";
        }
		String tempApp = retList.toString();
		// Strips the brackets from List.toString, so [12, 34] gives "12, 34" and an empty list
		// gives "".
		WATCHLIST = tempApp.substring(1, tempApp.length()-1);
		
		return WATCHLIST;
	}
	
	private static boolean updateDomainTimezone(long domainId,int delta) {
		int hour = 60*60*1000;
		// Shifts starttime back by delta hours in milliseconds. For example, delta 3 subtracts
		// 10800000, and a negative delta moves it forward.
		String sqlString = "update hm_repo_rowup_status SET starttime = starttime - " + hour*delta + " WHERE owner = " + domainId;
		
		try{
			// This connection is opened here and closed in the finally block. Any exception,
			// including failure to connect, is logged and gives false.
			Connection connection = DataBaseUtil.getDBConnection();
			try{
				try(PreparedStatement stat = connection.prepareStatement(sqlString)){
					stat.executeUpdate();
					logger.debug("update Domain Time zone Successful ! ");
				 }
			 }finally{
			     if(connection != null){
				      connection.close();
			     }
		    }
		} catch(Exception ex){
			logger.error("update Domain Time zone Failed ! ",ex);
			return false;
		}
		return true;
	}
	
	private static boolean updateDomainTimezone(long domainId,int newTimeZone, int oldTimeZone) {
		// New +08 and old +05 give a delta of 3.
		int delta = newTimeZone - oldTimeZone;
		return updateDomainTimezone(domainId, delta);
	}

	public static boolean updateDomainTimezone(long domainId, String newTimeZone, String oldTimeZone) {
		try {
			// The hour offset is read from characters 4 to 6 of the zone string. For example,
			// "(GMT+08:00) Beijing" gives "+08", which is 8. Other shapes throw, and that is caught
			// below so the method returns false.
			int timeZone1 = Integer.valueOf(newTimeZone.substring(4, 7));
			int timeZone2 = Integer.valueOf(oldTimeZone.substring(4, 7));
			// Both strings are parsed before any update, so a malformed old zone also leaves the
			// table unchanged.
			return updateDomainTimezone(domainId, timeZone1, timeZone2);
		} catch (Exception ex){
			logger.error("Get Time Zone failed ! ", ex);
		}
		return false;
	}
}
