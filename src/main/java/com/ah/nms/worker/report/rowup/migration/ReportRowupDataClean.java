package com.ah.nms.worker.report.rowup.migration;

import com.ah.common.schedule.DataBaseUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class ReportRowupDataClean {
	private static final Logger logger = Logger.getLogger(ReportRowupDataClean.class);
	
	// each row: {hour table, day table, week table, month table}; "" means no table
	static final String[][] TABLES_NAME = {{"hm_repo_port_interface_hour","hm_repo_port_interface_date","hm_repo_port_interface_week","hm_repo_port_interface_month"},
										   {"hm_repo_network_interface_hour","hm_repo_network_interface_date","hm_repo_network_interface_week","hm_repo_network_interface_month"},
										   {"hm_repo_newsla_stats_hour","hm_repo_newsla_stats_date","hm_repo_newsla_stats_week","hm_repo_newsla_stats_month"},
			                               {"hm_repo_hmcpumem_hour","hm_repo_hmcpumem_date","hm_repo_hmcpumem_week","hm_repo_hmcpumem_month"},
			                               {"hm_repo_client_data_hour","hm_repo_client_data_date","hm_repo_client_data_week","hm_repo_client_data_month"},
			                               {"hm_repo_app_data","hm_repo_app_data_all","",""},
			                               {"hm_repo_app_data_hour","hm_repo_app_data_date","hm_repo_app_data_week","hm_repo_app_data_month"},
			                               {"hm_device_stats_hour","hm_device_stats_date","hm_device_stats_week","hm_device_stats_month"},
			                               {"hm_repo_switch_period_hour","hm_repo_switch_period_date","hm_repo_switch_period_week","hm_repo_switch_period_month"},
			                               {"","hm_repo_ssid_count_date","hm_repo_ssid_count_week","hm_repo_ssid_count_month"},
			                               {"hm_repo_client_count_hour","hm_repo_client_count_date","hm_repo_client_count_week","hm_repo_client_count_month"},
			                               {"hm_repo_rowup_status","hm_repo_app_data_all_last_week","hm_repo_rowup_log",""}
			                               };
	
	static final String TABLE_ROLLUP_RECORD = "hm_repo_rollup_record";
	
	String conditions;
    Object[] values;
    String tableName;
	
	/**
	 * @return the conditions
	 */
	public String getConditions() {
		return conditions;
	}
	/**
	 * @param _conditions the conditions to set
	 */
	public void setConditions(String _conditions) {
		this.conditions = _conditions;
	}
	/**
	 * @return the values
	 */
	public Object[] getValues() {
		return values;
	}
	/**
	 * @param _values the values to set
	 */
	public void setValues(Object[] _values) {
		this.values = _values;
	}
	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
    /**
     * delete from ${table} where ${conditions}
     */
    public void clean() {
        // The table name is concatenated, not bound, so it must come from TABLES_NAME or another
        // fixed name; conditions must hold one ? per entry in values.
        String strSQL = "delete from " + tableName;
        if (null!=this.conditions && conditions.length()>0){
        	strSQL += " where " + this.conditions; 
        }
        
        try(Connection connection =  DataBaseUtil.getDBConnection();
                PreparedStatement statement = connection.prepareStatement(strSQL)){
           
           // Values bind in array order to the placeholders, starting at JDBC index 1.
           if (values!=null && values.length > 0){
               for (int i=0; i<values.length; i++){
                   statement.setObject(i+1, values[i]);
               }
           }
           	
           	statement.executeUpdate();
           
        }catch(Exception e){
        	e.printStackTrace();
        	logger.error("ReportRowupDataClean.clean(), tableName = " + tableName + ", conditions = " + this.conditions + ", values = " + this.values, e);
        }
    }

    /**
     * Cutoffs are now minus 7, 28, 360 and 730 days, plus 3 hours; for example 604800000 ms is 7 x
     * 86400000 and 10800000 ms is 3 hours.
     */
    public static void main(String[] args){
    	// keep 7 days of hour data, 28 days of day data, 360 days of week data, 730 days of month data, each shifted by 3 hours
    	cleanReportRowupDataWithTimestamp(System.currentTimeMillis() - 604800000L + 10800000L,
    			                          System.currentTimeMillis() - 2419200000L + 10800000L,
    			                          System.currentTimeMillis() - 31104000000L + 10800000L,
    			                          System.currentTimeMillis() - 63072000000L + 10800000L
    			);
    }

    /**
     * @param keepHour hour tables: data before keepHour is deleted
     * @param keepDate day tables: data before keepDate is deleted
     * @param keepWeek week tables: data before keepWeek is deleted
     * @param keepMonth month tables: data before keepMonth is deleted
     */
    private static void cleanReportRowupDataWithTimestamp(Long keepHour, Long keepDate, Long keepWeek, Long keepMonth){
    	try{
	        // Goes through reflection to the public static cleanAllForTimestamp; a rename of that
	        // method or its Long parameters fails only at run time, and the error is just logged.
	        Class<?> clazz = Class.forName("com.ah.nms.worker.report.rowup.migration.ReportRowupDataClean");
	        Method method = clazz.getDeclaredMethod("cleanAllForTimestamp", Long.class,Long.class,Long.class,Long.class);
	        // A null target is allowed because the invoked method is static.
	        method.invoke(null, keepHour,keepDate,keepWeek,keepMonth);
    	}catch(Exception e){
    		logger.error("ReportRowupDataClean.cleanReportRowupDataWithTimestamp()  ", e);
    	}
    }
    
    /**
     * @param keepHour hour tables: data before keepHour is deleted
     * @param keepDay  day tables: data before keepDay is deleted
     * @param keepWeek week tables: data before keepWeek is deleted
     * @param keepMonth month tables: data before keepMonth is deleted
     */
    public static void cleanAllForTimestamp(Long keepHour, Long keepDay, Long keepWeek, Long keepMonth){
    	
    	logger.info("#### Enter into ReportRowupDataClean.cleanAllForTimestamp() ");    	
    	
    	//hour: delete from table where timeStamp < endTime
    	String conditions_hour  = " timeStamp < ? ";
        Object[] values_hour = {keepHour};
        logger.info("Begin do cleanAllForTimestamp() for Hour Table ");
        // Column 0 of each row is the hour table; the column index picks the period, the row the
        // report type.
        for(int i=0; i<TABLES_NAME.length; i++){
    		String hourTable = TABLES_NAME[i][0];
    		doOneClean(hourTable, conditions_hour, values_hour);
    	}
        
        //day: delete from table where timeStamp < endTime
    	String conditions_day  = " timeStamp < ? ";
        Object[] values_day = {keepDay};
        logger.info("Begin do cleanAllForTimestamp() for Day Table ");
        for(int i=0; i<TABLES_NAME.length; i++){
    		String dayTable = TABLES_NAME[i][1];
    		doOneClean(dayTable, conditions_day, values_day);
    	}
        
        //week: delete from table where timeStamp < endTime
    	String conditions_week  = " timeStamp < ? ";
        Object[] values_week = {keepWeek};
        logger.info("Begin do cleanAllForTimestamp() for Week Table ");
        for(int i=0; i<TABLES_NAME.length; i++){
    		String weekTable = TABLES_NAME[i][2];
    		doOneClean(weekTable, conditions_week, values_week);
    	}
        
        //month: delete from table where timeStamp < endTime
    	String conditions_month  = " timeStamp < ? ";
        Object[] values_month = {keepMonth};
        logger.info("Begin do cleanAllForTimestamp() for Month Table ");
        // Rows with an empty month entry are skipped inside doOneClean.
        for(int i=0; i<TABLES_NAME.length; i++){
    		String monthTable = TABLES_NAME[i][3];
    		doOneClean(monthTable, conditions_month, values_month);
    	}
        
        logger.info("#### Out from ReportRowupDataClean.cleanAllForTimestamp() ");
    }
    
    /**
     * delete from each table where owner = domainID
     * @param domainID
     */
    public static void cleanAllWithDomain(Long domainID){
    	logger.info("#### Enter into ReportRowupDataClean.cleanAllWithDomain(), domainID = " + domainID);
    	
    	String conditions  = " owner = ? ";
        Object[] values = {domainID};
        // Every non-empty table of every period is cleared for the domain, unlike the time cleanup
        // which uses one column per pass.
        for(int i=0; i<TABLES_NAME.length; i++){
    		String[] tables = TABLES_NAME[i];
    		for(int j=0; j<tables.length; j++){
    			String tableName = tables[j];
    			// The rollup log is kept when a domain is removed, though the time-based cleanup
    			// does prune it.
    			if("hm_repo_rowup_log".equalsIgnoreCase(tableName)){
    				continue;
    			}
    			
    			try{
    				doOneClean(tableName, conditions, values);
    			}catch(Exception e){
    				e.printStackTrace();
    				logger.error("ReportRowupDataClean.cleanAllWithDomain(), tableName = " + tableName, e);
    			}
    		}
    	}
        try{
		     // The rollup record table is not in TABLES_NAME, so it is cleared separately; it
		     // reuses the same one-element values array.
		     doOneClean(TABLE_ROLLUP_RECORD, " owner = ? ", values);
	     }catch(Exception e){
		        e.printStackTrace();
		        logger.error("ReportRowupDataClean.cleanAllWithDomain(), tableName = " + TABLE_ROLLUP_RECORD, e);
	     }
    	
    	logger.info("#### Out from ReportRowupDataClean.cleanAllWithDomain(), domainID = " + domainID);
    }
    
    private static void  doOneClean(String table, String conditions, Object[] values){
    	try{
    		// Null or empty names are the placeholders for missing periods and must not reach
    		// clean().
    		if(null==table || table.length()==0){	
				return;
			}
    		
    		// A new instance per table keeps table, conditions and values from leaking between
    		// deletes.
    		ReportRowupDataClean clean = new ReportRowupDataClean();
			clean.setConditions(conditions);
			clean.setValues(values);
			clean.setTableName(table);
						
			clean.clean();
    	}catch(Exception e){
    		e.printStackTrace();
    		logger.error("ReportRowupDataClean.cleanAllWithDomain(), tableName = " + table, e);
    	}
    }

}
