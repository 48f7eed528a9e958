/*
 * Rolls up SLA statistics with a single call to f_newsla_stats_roll_up for any granularity, with
 * no preliminary code-1 step. Start and end times depend on rollup mode, and getGranularity maps
 * the granularity code in the same way as the device and port rollups. The result is the boolean
 * from execute, and the connection is closed in a finally block.
 */
package com.ah.nms.worker.report.rowup.calculate.impl;

import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;
import com.ah.nms.worker.report.rowup.calculate.AbstractRepoWorker;
import com.ah.nms.worker.report.rowup.calculate.INetworkDeviceError;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SlaDataImpl extends AbstractRepoWorker implements
		INetworkDeviceError {

	protected final Log logger = LogFactory.getLog("quartzinfo");


	public static void main(String[] args) {

	}

	@Override
	public boolean doRowUp(GroupInfo info) {
		boolean ret = false;
		{
	        Connection connection = null;

	        try {
	            connection = DataBaseUtil.getDBConnection();
	            
            	// Granularity 2 is treated like every other value, so only one call is made.
            	CallableStatement proc = connection
							.prepareCall("{ call f_newsla_stats_roll_up(?, ?, ?, ?, ?) }");
				if(info.getRollupMode() == 2){
		    		proc.setLong(1, info.getAPStartTime());
		    		proc.setLong(5, info.getAPEndTime());
		    	} else {
		    		proc.setLong(1, info.getStartTime());
		    		proc.setLong(5, 0);
		    	}            	
                proc.setInt(2, getGranularity(info));
                proc.setInt(3, info.getDamainID());
                proc.setInt(4, info.getTimeZone());
                // true only when the function's first result is a ResultSet.
                ret = proc.execute();
                this.logger.debug("{ call f_newsla_stats_roll_up  successful! }");

	        } catch (SQLException e) {
	        	this.logger.error("{ call f_newsla_stats_roll_up(?, ?, ?, ?, ?) }", e);
	        } finally {
	            DataBaseUtil.closeConnection(connection);
	        }
		}
		return ret;
	}
	/**
	 * In mode 2, day, week and month (3, 4, 5) become 4, 6 and 8. In other modes they become 3, 5
	 * and 7. Other values are unchanged.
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
