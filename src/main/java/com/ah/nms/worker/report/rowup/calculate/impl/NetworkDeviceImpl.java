/*
 * Rolls up network device statistics for one GroupInfo by calling the database function
 * f_network_device_roll_up on a connection from DataBaseUtil. doRowUp chooses the call's
 * parameters from the group's granularity and rollup mode. getGranularity turns the group's
 * granularity into the code that the function receives. For granularity 2 there are two calls on
 * the same connection: a first call with code 1, then a second call only if the first returned
 * true. The connection is handed back to DataBaseUtil on every path.
 */
package com.ah.nms.worker.report.rowup.calculate.impl;

import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;
import com.ah.nms.worker.report.rowup.calculate.AbstractRepoWorker;
import com.ah.nms.worker.report.rowup.calculate.INetworkDeviceError;

import java.sql.CallableStatement;
import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkDeviceImpl extends AbstractRepoWorker implements
		INetworkDeviceError {

	/**
	 * Loggers are looked up by the name "quartzinfo", so all three rollup classes here write to
	 * the same log.
	 */
	protected final Log logger = LogFactory.getLog("quartzinfo");

	public static void main(String[] args) {
	}

	/**
	 * Returns the result of the last execute, or false on any exception or when the first of two
	 * calls returns false.
	 */
	@Override
	public boolean doRowUp(GroupInfo info) {
		boolean ret = false;
		{
	        Connection connection = null;

	        try {
	            connection = DataBaseUtil.getDBConnection();
	            // Any granularity other than 2 makes one call. Parameter 5 carries the AP end time
	            // only in rollup mode 2 and is 0 in every other mode. Parameter 1 likewise
	            // switches between the AP start time and the plain start time.
	            if(info.getGranularity() != 2 ){
	            	CallableStatement proc = connection
					.prepareCall("{ call f_network_device_roll_up(?, ?, ?, ?, ?) }");
	            	if(info.getRollupMode() == 2){
	            		proc.setLong(1, info.getAPStartTime());
	            		proc.setLong(5, info.getAPEndTime());
	            	} else {
	            		proc.setLong(1, info.getStartTime());
	            		proc.setLong(5, 0);
	            	}
	                // The value comes from getGranularity. For example, granularity 4 in rollup
	                // mode 2 sends 6, and in any other mode it sends 5.
	                proc.setInt(2, getGranularity(info));
	                proc.setInt(3, info.getDamainID());
	                proc.setInt(4, info.getTimeZone());
	                // execute returns true only when the first result is a ResultSet, so ret
	                // reports that and not a row count or update status.
	                ret = proc.execute();
	                this.logger.debug("{ call f_network_device_roll_up  successful! }");
	            } else {
	            	// hourly rollup first needs the 5-minute data rolled up
	            	CallableStatement proc2 = connection
						.prepareCall("{ call f_network_device_roll_up(?, ?, ?, ?, ?) }");
	            	proc2.setLong(1, info.getStartTime());
	            	// Code 1 is passed as a literal here and not through getGranularity.
	            	proc2.setInt(2, 1);
	            	proc2.setInt(3, info.getDamainID());
		        	proc2.setInt(4, info.getTimeZone());
		        	proc2.setLong(5, 0);
	            	ret = proc2.execute();
	            	
	            	// If the first call returned false, the second call is skipped and that false
	            	// becomes the method's result.
	            	if(ret){
	            		CallableStatement proc = connection
	    				.prepareCall("{ call f_network_device_roll_up(?, ?, ?, ?, ?) }");
	            		
		                // set input parameters
	            		proc.setLong(1, info.getStartTime());
		                // For granularity 2, getGranularity reaches its default case and sends 2.
		                proc.setInt(2, getGranularity(info));
		                proc.setInt(3, info.getDamainID());
			            proc.setInt(4, info.getTimeZone());
			            proc.setLong(5, 0);
		                ret = proc.execute();
		                this.logger.debug("{ call f_network_device_roll_up  successful! }");
	            	}

	            }
	        } catch (Exception e) {
	        	this.logger.error("{ call f_network_device_roll_up(?, ?, ?, ?, ?) }", e);
	        	// Failures while getting the connection, preparing or executing are all turned
	        	// into a false result, so callers see no exception.
	        	ret = false;
	        } finally {
	            // Runs after both the success and the failure path, so the connection from
	            // getDBConnection is given back either way.
	            DataBaseUtil.closeConnection(connection);
	        }
	    }
		return ret;
	}
	
	
	
	/**
	 * Maps granularity 3, 4 and 5 (day, week and month in the log text) to two codes each. Rollup
	 * mode 2 gives 4, 6 and 8, and any other mode gives 3, 5 and 7. Each mapped case also writes
	 * an info log. Any other value passes through unchanged.
	 */
	public int getGranularity(GroupInfo info){
		switch (info.getGranularity()) {
			case 3:
				if(info.getRollupMode() == 2){
					this.logger.info(" 4:day roll up (by timezoneoffset)  ");
					return 4;
				} else {
					this.logger.info(" 3:day roll up(by domain id)  ");
					return 3;
				}
			case 4:
				if(info.getRollupMode() == 2){
					this.logger.info(" 6:week roll up (by timezoneoffset)  ");
					return 6;
				} else {
					this.logger.info(" 5:week roll up(by domain id)  ");
					return 5;
				}
			case 5:
				if(info.getRollupMode() == 2){
					this.logger.info(" 8:month roll up (by timezoneoffset)  ");
					return 8;
				} else {
					this.logger.info(" 7:month roll up(by domain id)  ");
					return 7;
				}
			default:
				return info.getGranularity();
		}
	}
}
