/*
 * Names one stored table of a metric together with its sample interval in seconds, and builds the
 * standard family of per-interval tables from a base name. Equality and hashing use only the table
 * name and sample, so alias does not distinguish tables.
 */
package com.ah.nms.worker.report.axis;

public class MetricTable
{
	/**
	 * Samples are seconds per bucket; month uses -1 as a marker rather than a length.
	 */
	public static final int MONTH_SAMPLE = -1;
	public static final int MINUTE_SAMPLE = 60;
	public static final int HOUR_SAMPLE = 3600;
	public static final int DATE_SAMPLE = 86400;
	public static final int WEEK_SAMPLE = 604800;

	final int sample;
	public final String table;
	
	public MetricTable(int s,String t){
		sample = s;
		table = t;
	}
	
	/**
	 * Empty unless set by tables(minutes, aliasName).
	 */
	String alias = "";
	
	 private final static int SECONDsMINUTE = 60;
     private final static int SECONDsHOUR = 3600;
     final static int SECONDsDAY = 86400;
     private final static int SECONDsWEEK = 604800;
     final static int SECONDS_MONTH = -1;

     /**
      * An overload, not an override: it is picked only when the argument's static type is
      * MetricTable, while collections use equals(Object) below.
      */
     public boolean equals(MetricTable mt){
    	 if(mt.getTable().equals(this.getTable()) && mt.getSample()==this.getSample()){
    		 return true;
    	 }else{
    		 return false;
    	 }
     }
     
     /**
      * Array order is week, date, hour, minute; the five-name overload below appends month at
      * index 4.
      */
     protected static MetricTable [] tables(String minutes,String hours,String dates,String weeks){
    	
         MetricTable [] dbTableInfo = new MetricTable[4];
         //Week
         dbTableInfo[0] = new MetricTable(WEEK_SAMPLE, weeks);
         //Date
         dbTableInfo[1] = new MetricTable(DATE_SAMPLE, dates);
         //Hour
         dbTableInfo[2] = new MetricTable(HOUR_SAMPLE, hours);
         //Minute
         dbTableInfo[3] = new MetricTable(MINUTE_SAMPLE, minutes);
         return dbTableInfo;
     }
     protected static MetricTable [] tables(String minutes,String hours,String dates,String weeks,String months){
	    	
         MetricTable [] dbTableInfo = new MetricTable[5];
         //Week
         dbTableInfo[0] = new MetricTable(WEEK_SAMPLE, weeks);
         //Date
         dbTableInfo[1] = new MetricTable(DATE_SAMPLE, dates);
         //Hour
         dbTableInfo[2] = new MetricTable(HOUR_SAMPLE, hours);
         //Minute
         dbTableInfo[3] = new MetricTable(MINUTE_SAMPLE, minutes);
         //month
         dbTableInfo[4] = new MetricTable(MONTH_SAMPLE, months);
         return dbTableInfo;
     }
     /**
	 * @param minutes  基础表
	 */
     public static MetricTable [] tables(String minutes){
    	 return tables(minutes,minutes);
     }
	/**
	 * For example, "stats" yields stats_week, stats_date, stats_hour, stats and stats_month, all
	 * with alias aliasName; tables(minutes) uses the base name as the alias.
	 */
	public static MetricTable [] tables(String minutes,String aliasName){
		MetricTable [] tables =  tables(minutes,minutes+"_hour",minutes+"_date",minutes+"_week",minutes+"_month");
		for(MetricTable table : tables){
			table.alias = aliasName;
		}
		return tables;
	}

    public int getSample() {
      return this.sample;
    }

    public String getTable() {
      return this.table;
    }

    public String getAlias() {
      return this.alias;
    }
    
    @Override
    public int hashCode(){
    	// Built from the same two values as equals, so "stats" at 60 hashes the string "stats60".
    	return (""+table+sample).hashCode();
    }
    
    @Override
    public boolean equals(Object object){
    	if(object instanceof MetricTable){
    		MetricTable mt = (MetricTable)object;
    		if(table.equals(mt.table)&&sample==mt.sample){
    			return true;
    		} 
    	}
    	return false;
    }
}
