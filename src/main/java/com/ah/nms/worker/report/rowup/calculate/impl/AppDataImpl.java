/*
 * Rolls up application data with one call to the database function f_app_data_roll_up per job. The
 * time arguments depend on the rollup mode, and the granularity is translated into the function's
 * codes. The result is JDBC's execute flag, which is true only when the call's first result is a
 * result set. It is false on any exception.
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

public class AppDataImpl extends AbstractRepoWorker implements INetworkDeviceError {

	protected final Log logger = LogFactory.getLog("quartzinfo");
	
	public static void main(String[] args) {
	}

	@Override
	public boolean doRowUp(GroupInfo info) {
		boolean ret = false;
		Connection connection = null;
		try {
			connection = DataBaseUtil.getDBConnection();
			/*f_app_data_roll_up(p_time_stamp bigint,p_time_granularity int,p_owner int,p_timezoneoffset int,   p_ap_start bigint)*/
			CallableStatement proc = connection.prepareCall("{ call f_app_data_roll_up(?, ?, ?, ?, ?) }");
			// Mode 2 passes the AP start and end times, and every other mode passes the job start
			// time with 0 as the end.
			if(info.getRollupMode() == 2){//by time zone
				proc.setLong(1,info.getAPStartTime());
				proc.setLong(5,info.getAPEndTime());
			}else{
				proc.setLong(1,info.getStartTime());
				proc.setLong(5,0);
			}
			proc.setInt(2, getGranularity(info));
			proc.setInt(3, info.getDamainID());
			proc.setInt(4, info.getTimeZone());		
			ret = proc.execute();
			logger.debug("{ call f_app_data_roll_up  successful! }");
		}catch(Exception e)
		{
			logger.error("{ call f_app_data_roll_up(?, ?, ?, ?, ?) }",e);
			return ret;
		}finally{
			DataBaseUtil.closeConnection(connection);
		}
		return ret;
	}
	
	/**
	 * Granularities 3, 4 and 5 map to day, week and month codes: the odd code when rolling up by
	 * domain and the even code in mode 2. For example, 4 gives 6 in mode 2 and 5 in mode 1, and
	 * any other value such as 2 passes through unchanged.
	 */
	public  int getGranularity(GroupInfo info){
		switch(info.getGranularity()){
					
			case 3:
			{
				if(info.getRollupMode() == 2){
					logger.info(" 4:day roll up (by timezoneoffset)  ");
					return 4;
				} else{
					logger.info(" 3:day roll up(by domain id)  ");
					return 	3;
				}		
			}
			case 4:
			{
				if(info.getRollupMode() == 2){
					logger.info(" 6:week roll up (by timezoneoffset)  ");
					return 6;
				} else{
					logger.info(" 5:week roll up(by domain id)  ");
					return 5;
				}	
			}
			case 5:
			{
				if(info.getRollupMode() == 2){
					logger.info(" 8:month roll up (by timezoneoffset)  ");
					return 8;
				} else{
					logger.info(" 7:month roll up(by domain id)  ");
					return 7;
					}
				}
			}
		return info.getGranularity();
		}
}
