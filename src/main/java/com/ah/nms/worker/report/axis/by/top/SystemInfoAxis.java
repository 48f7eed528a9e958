/*
 * Builds a one-row system information result for the request's domain. When the
 * current-client-count metric is asked for, it adds the current session count and the 24-hour peak
 * client count, both computed here with SQL, then merges in whatever the system info provider
 * returns for the remaining metrics. respond() stores the request first so the SQL builders can
 * read the domain through getRequest(). Any exception in respond() is caught and reported on the
 * response with code 1 instead of being thrown.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.common.async.Response;
import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.Metrics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInfoAxis extends Axis {
	public static final String NAME = "system information";
	
	public static final String DEVICE_UP = "network devices - up";
	public static final String DEVICE_DOWN = "network devices - down";
	public static final String DEVICE_NEW = "network devices - unmanaged";
	public static final String DEVICE_ALARM = "network devices - alarmed";
	public static final String DEVICE_OUTDATE = "network devices - disconfigured";
	public static final String DEVICE_FRIENDLY = "network devices - friendly";
	public static final String DEVICE_ROGUE = "network devices - rogue";
	public static final String CLIENT_ACTIVE = "clients - active";
	public static final String CLIENT_MAX = "clients - maximum";
	public static final String CLIENT_NETROGUE = "clients - net rogue";
	public static final String CLIENT_MAPROGUE = "clients - map rogue";
	public static final String HM_HOSTNAME = "OnPremise - host(s)";
	public static final String HM_BUILD = "OnPremise - build";
	public static final String HM_MODEL = "OnPremise - model";
	public static final String HM_UP = "OnPremise - up";
	public static final String HM_HA = "OnPremise - HA"; 
	public static final String HM_PORTS = "OnPremise - port(s)";
	public static final String HM_LANS = "OnPremise - LAN(s)";
	public static final String HM_SN = "OnPremise - SN";
	
	public static final String CURRENTCLIENTCOUNT = "current active client count";
	public static final String MAXCLIENTCOUNT = "max concurrent client devices";
	
	@Override
	public Response respond(MetricsRequest request) {
		logger.info("Axis.respond(): "+request.toString());
		
		// Must run before the count helpers, because getCurrentSQL() and getMaxSQL() read the
		// domain from getRequest().
		setRequest(request);
		Response response = new Metrics();
		try {
			Map data_all = new HashMap();
			Map<String,Byte> metrics = request.getMetrics();
			// Only the current-count key is tested, yet it adds both counts. Both keys are then
			// removed from the metrics map, so they are gone from it before the provider call
			// below.
			if (metrics.get(CURRENTCLIENTCOUNT) != null){
				data_all.put(CURRENTCLIENTCOUNT, getCurrentCount());
				data_all.put(MAXCLIENTCOUNT, getMaxClientCount());
				metrics.remove(CURRENTCLIENTCOUNT);
				metrics.remove(MAXCLIENTCOUNT);
			}
			Map data = getHMQuery().getSystemInfoProvider().getSystemInfo(request.getDomain(),request.getMetrics());
			List data_list = new ArrayList();
			// Provider entries are added after the client counts, so a provider key equal to
			// either count key would overwrite it.
			data_all.putAll(data);
			data_list.add(data_all);
			response.data = data_list;
		} catch (Exception e) {
			// On failure the message is set with status 1 and the list data is not assigned.
			response.set((byte) 1,e.getMessage());
		}
		return response;
	}
	
    /**
     * Parses the first element of the query result as a long. Any failure, such as an empty
     * result, a non-numeric value or a query error, yields 0.
     */
    private long getCurrentCount() throws Exception{
       try{
        return Long.parseLong(Axis.getHMQuery().executeQuery(getCurrentSQL()).get(0).toString());
       }catch(Exception e){
    	 return 0;
       }
    }
    
    /**
     * Connection, statement and result set are closed by try-with-resources. With no row the count
     * stays 0, and SQL MAX over no rows gives NULL, which getInt reads as 0. Exceptions here reach
     * respond().
     */
    private int getMaxClientCount() throws Exception{
       int clientCount = 0;
       
       try (Connection connection = Connections.connectByHost("DataSource|report|read", getRequest().getDomain());
    		   Statement stmt = connection.createStatement();
    		ResultSet rs = stmt.executeQuery(getMaxSQL())){
  	    	if(rs.next()) 
  	    		clientCount = rs.getInt(1);
  	     }
       
       return clientCount;
    }
    
    private String getCurrentSQL() {
    	return "select count(*) from ah_clientsession where owner="+getRequest().getDomain()+" and connectstate = 1 ";
    }
    
    /**
     * Per timestamp, sums the three count columns over the domain's non-global rows, then takes
     * the largest sum. The window is the last 24*3600*1000 = 86,400,000 ms, which fits in an int
     * before it is subtracted from the long clock. For example, sums of 10 and 12 at two
     * timestamps give 12.
     */
    private String getMaxSQL() {	
    	return 
    	"select MAX(clientCount) from "+
    	" (select sum(client24Count+client5Count+clientwiredCount) clientCount from max_clients_count where owner="+
    	getRequest().getDomain()+" and globalflg = false and timestamp >= "+(System.currentTimeMillis() -24*3600*1000)+
    	" and timestamp < "+System.currentTimeMillis()+" group by timestamp "+") as A ";
    }
}
