/*
 * Rolls up network port statistics by calling f_network_port_roll_up, with the same parameter
 * rules as the device rollup. doRowUp takes a connection from DataBaseUtil and reads times, domain
 * id and time zone from the GroupInfo. It gets the granularity code from getGranularity.
 * Granularity 2 triggers a code-1 call first, and the requested rollup runs only if that call
 * returns true. Any exception makes the result false, and the connection is closed in a finally
 * block.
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

public class NetworkPortImpl extends AbstractRepoWorker implements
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
	            // For any granularity except 2, there is a single call whose start and end
	            // parameters depend on rollup mode. Mode 2 uses the AP start and end times; other
	            // modes use the start time with an end of 0.
	            if(info.getGranularity() != 2 ){
	            	CallableStatement proc = connection
					.prepareCall("{ call f_network_port_roll_up(?, ?, ?, ?, ?) }");
	            	if(info.getRollupMode() == 2){
	            		proc.setLong(1, info.getAPStartTime());
	            		proc.setLong(5, info.getAPEndTime());
	            	} else {
	            		proc.setLong(1, info.getStartTime());
	            		proc.setLong(5, 0);
	            	}
	                // Position 2 takes the mapped code, for example granularity 5 in mode 2
	                // becomes 8.
	                proc.setInt(2, getGranularity(info));
	                proc.setInt(3, info.getDamainID());
	                proc.setInt(4, info.getTimeZone());
	                // The boolean reflects whether the function's first result is a ResultSet, per
	                // JDBC execute semantics.
	                ret = proc.execute();
	                this.logger.debug("{ call f_network_port_roll_up  successful! }");
	            } else {
	            	// hourly rollup first needs the 5-minute data rolled up
	            	CallableStatement proc2 = connection
						.prepareCall("{ call f_network_port_roll_up(?, ?, ?, ?, ?) }");
	            	proc2.setLong(1, info.getStartTime());
	            	// The preliminary call always uses code 1, whatever the group's rollup mode.
	            	proc2.setInt(2, 1);
	            	proc2.setInt(3, info.getDamainID());
		        	proc2.setInt(4, info.getTimeZone());
		        	proc2.setLong(5, 0);
	            	ret = proc2.execute();

	            	// The second call runs only when the preliminary execute returned true.
	            	if(ret){
	            		CallableStatement proc = connection
	    				.prepareCall("{ call f_network_port_roll_up(?, ?, ?, ?, ?) }");

		                proc.setLong(1, info.getStartTime());
		                // getGranularity leaves 2 unchanged, so this call sends code 2.
		                proc.setInt(2, getGranularity(info));

		                proc.setInt(3, info.getDamainID());
		                proc.setInt(4, info.getTimeZone());
		                proc.setLong(5, 0);

		                ret = proc.execute();
		                this.logger.debug("{ call f_network_port_roll_up  successful! }");
	            	}

	            }
	        } catch (Exception e) {
	        	// Exceptions are logged and not rethrown; the rollup fails.
	        	this.logger.error("{ call f_network_port_roll_up(?, ?, ?, ?, ?) }", e);
	        	ret = false;
	        } finally {
	            // Releases the connection whether the calls succeeded or threw.
	            DataBaseUtil.closeConnection(connection);
	        }
		}
		return ret;
	}
	/**
	 * Granularity 3, 4 and 5 map to 4, 6 and 8 in rollup mode 2, or to 3, 5 and 7 otherwise. Any
	 * other value is returned as is. Each mapped case logs at info level.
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
