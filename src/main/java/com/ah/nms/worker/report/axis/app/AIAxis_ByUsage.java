/*
 * Produces a report of application bandwidth with one row per application, plus a share-of-usage
 * percentage and per-application "top" values. The primary axis (ApplicationBandwidthBasic)
 * queries summed bytes, distinct client, network-device and user counts, and the last timestamp,
 * grouped by application, then swaps numeric application ids for names and groups. The calculated
 * axis fetches one total of sum(bytes), which convertAxisData divides into each row's bytes to
 * fill "percent usage". AppTopAxis runs a top-value function over the application ids found in the
 * main response; it gets that response through setContent and resolves client MACs to host names.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.CaculateAxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.SingleFieldFunction;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;
import com.ah.nms.worker.report.breakdown.GeneralCDBreakDown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIAxis_ByUsage extends CaculateAxisSeries implements ApplicationConstants {
	
	public static final String NAME = "bandwidth application by usage";
	
	/**
	 * The bandwidth table set shared by the calculated-axis mapping and every mapping of the basic
	 * axis.
	 */
	final static private MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
	
	@Override
    protected String getRedundantMetric() {
    	return "group";
    }
	
	/**
	 * convertAxisData reads each row's "bytes" value to compute the percentage, so rows without it
	 * cannot get a share.
	 */
	@Override
	protected String getMustMetric() {
		return "bytes";
	}
	
	@Override
	protected void preparedMetrics(
            Map<String, Byte> metrics) {
		super.preparedMetrics(metrics);
		// "percent usage" is not a queried column. It is replaced by a request for
		// CACULATED_BYTES, the key the calculated axis maps to sum(bytes), and convertAxisData
		// later writes "percent usage" back into each row.
		if (metrics.containsKey("percent usage")) {
			metrics.remove("percent usage");
			metrics.put(CACULATED_BYTES, (byte)0);
		}
	}
	
	
	/**
	 * Besides serving as the primary axis, its "bytes" mapping supplies the field that AppTopAxis
	 * passes to its top-value function.
	 */
	ApplicationBandwidthBasic basicAxis = new ApplicationBandwidthBasic();

    ApplicationCaculateAxis caculatedAxis = new ApplicationCaculateAxis();

    AppTopAxis appTopAxis = new AppTopAxis();
	
	/**
	 * Filled on the first getSeries call and returned as the same list every time after that.
	 */
	final List<Axis> series = new ArrayList<Axis>();
	
	/**
	 * The list holds the calculated axis first and then the top axis. The basic axis is not in it
	 * and is reached through getPrimaryAxis instead.
	 */
	public List<Axis> getSeries() {
		if (series.isEmpty()) {
			series.add(caculatedAxis);
			series.add(appTopAxis);
		}
		return series;
	}
	
	/**
	 * Rows of the series are keyed by "application", the same column the axis queries return as
	 * their result id.
	 */
	public List<String> seriesKeys() {
    	return Collections.singletonList("application");
    }
	
	@Override
	public Axis getPrimaryAxis() {
		return basicAxis;
	}
	
	@Override
	public Axis getCaculatedAxis() {
		return caculatedAxis;
	}
	
	/**
	 * Queries a single overall sum(bytes) under the CACULATED_BYTES key, filtered the same way as
	 * the primary axis. It is the denominator for the percent-usage column.
	 */
	class ApplicationCaculateAxis extends Axis implements
            ApplicationConstants {
        protected Metrics metrics(Request request) {
            return new MetricsTop() {

            	@Override
            	protected boolean usingIndex() {
            		return Utils.usingIndex(getRequest());
            	}
            	
            	@Override
            	protected String getExtraWhere(Connection conn, Request request,
            			MetricTable metric) {
            		return getApplicationExtraWhere(conn, request, metric);
            	}
            	
            	@Override
            	protected String getHourTableInfo(long domain, String table_name,
            			long intervalStartTime, long intervalEndTime) {
            		return AbstractAIAxis.getHourTableInfo(domain, table_name,
            				intervalStartTime, intervalEndTime);
            	}
            };
        }

        protected Map<?, MetricMapping> metrics() {
            Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

            METRICs.put(CACULATED_BYTES, new MetricMapping("sum(bytes)",
                    "bytes", false, null, false, APP_BANDWIDTH));

            return METRICs;
        }
    }
	
	/**
	 * Key shared by preparedMetrics, the calculated-axis mapping and convertAxisData. It has to
	 * match in all three places so that the total can be found again.
	 */
	public static final String CACULATED_BYTES = "caculated_bytes";
	/**
	 * Works only when the inherited caculatedResponse has at least one row. Otherwise rows are
	 * left without "percent usage".
	 */
	@Override
	protected void convertAxisData(Request request, List<Map> response) {
		if (caculatedResponse != null && ((List) caculatedResponse.data).size() > 0) {
			// The total comes from the first row only and is parsed through its string form, so a
			// number of any boxed type is accepted.
			long caculated_bytes = Long.parseLong(((Map) ((List) caculatedResponse.data).get(0)).get(CACULATED_BYTES)+"");
			for (Map data : response) {
				long bytes = 0;
				Object bytesObj = data.get("bytes");
				// A formatted bytes value arrives as a map and keeps its raw number under
				// "original". A plain value is parsed directly.
				if(bytesObj instanceof Map ) {
					Map bytesMap = (Map)bytesObj ;
					bytes = Long.parseLong(bytesMap.get("original")+"");
				}else {
					bytes = Long.parseLong(bytesObj+"");
				}
				
				// share of the total in percent, truncated to two decimals, at least 0.01
				double value = 0;
                // Example: 1234 bytes of a 5000-byte total gives 0.2468, truncated to 2468 and
                // then divided to 24.68. A total of zero leaves the share at 0.
                if (caculated_bytes != 0) {
                	value = (double) bytes / caculated_bytes;
                	value = (int)(value*10000);
                	value = value/100.0;
                	// This floor also applies when an application's bytes are 0, so every row gets
                	// at least 0.01 whenever the total is nonzero.
                	if (value < 0.01) {
                		value = 0.01;
                	}
                }
                
                data.put("percent usage", value);
			}
			
		}
	}
	
	/**
	 * Alias given to the derived table below. It also serves as the table name for minute samples
	 * in getCustomerTableInfo.
	 */
	static private final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	/**
	 * Returns a parenthesised subquery on hm_repo_app_data for one owner, with timestamps from
	 * intervalStartTime inclusive to intervalEndTime exclusive, aliased HM_REPO_APP_DATA. For
	 * example, domain 7 and times 100 and 200 give "(select * from hm_repo_app_data  where owner=7
	 * and timestamp>=100 and timestamp<200) as HM_REPO_APP_DATA".
	 */
	public static String getHourTableInfo(long domain,String table_name,long intervalStartTime,long intervalEndTime) {
		String table_sql ="";
		table_sql = new StringBuilder()
			.append("(select * from hm_repo_app_data ")
			.append(" where owner=").append(domain)
			.append(" and timestamp>=").append(intervalStartTime)
			.append(" and timestamp<").append(intervalEndTime).append(") as ")
			.append(TABLE_ALIAS).append("").toString();
			
		new StringBuilder()
		 .append("(select owner,apmac,timestamp,clientmac,sum(tx24framecount) tx24framecount,sum(tx5framecount) tx5framecount,sum(txwiredframecount) txwiredframecount,")
		.append("sum(rx24framecount) rx24framecount,sum(rx5framecount) rx5framecount,sum(rxwiredframecount) rxwiredframecount,")
		.append("sum(tx24bytecount) tx24bytecount,sum(tx5bytecount) tx5bytecount,sum(txwiredbytecount) txwiredbytecount,")
		.append("sum(rx24bytecount) rx24bytecount,sum(rx5bytecount) rx5bytecount,sum(rxwiredbytecount) rxwiredbytecount,")
		.append("application,max(seconds),osname,username,userprofilename,vlan,ssid,app_hostname ")
		.append("from (select owner,apmac,timestamp,clientmac,case when radiotype=1 then packetsUpLoad else 0 end tx24framecount,case when radiotype=2 then packetsUpLoad else 0 end tx5framecount,case when radiotype=3 then packetsUpLoad else 0 end txwiredframecount,case when radiotype=1 then packetsDownLoad else 0 end rx24framecount,case when radiotype=2 then packetsDownLoad else 0 end rx5framecount,case when radiotype=3 then packetsDownLoad else 0 end rxwiredframecount,case when radiotype=1 then bytesUpLoad else 0 end tx24bytecount,case when radiotype=2 then bytesUpLoad else 0 end tx5bytecount,case when radiotype=3 then bytesUpLoad else 0 end txwiredbytecount,case when radiotype=1 then bytesDownLoad else 0 end rx24bytecount,case when radiotype=2 then bytesDownLoad else 0 end rx5bytecount,case when radiotype=3 then bytesDownLoad else 0 end rxwiredbytecount,application,seconds,osname,username,userprofilename,vlan,ssid,hostname app_hostname from hm_appdata_seconds where owner=").append(domain)
		.append(" and timestamp>").append(intervalStartTime).append(" and timestamp<").append(intervalEndTime)
		.append(") ")
		.append("as A GROUP BY owner,apmac,clientmac,application,osname,username,userprofilename,vlan,ssid,app_hostname,timestamp) as ")
		.append(TABLE_ALIAS).append("").toString();
		
		return table_sql;
	}
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	// application ids are numeric and compared without quotes
	private static long applicationId(Object value) {
		// Long.parseLong throws NumberFormatException for anything other than an optionally signed
		// integer, so only digits reach the SQL text.
		return Long.parseLong(String.valueOf(value).trim());
	}
	
	/**
	 * Builds extra filter clauses from the request, each starting with " and ", so callers must
	 * append the result after an existing WHERE. It returns an empty string when no filter is set.
	 */
	public static String getApplicationExtraWhere(Connection conn,
			Request request, MetricTable mc) {

		String where = "";

		if (request.getUserProfile() != null) {
			where += " and " + "userProfileName" + "='"
					+ escapeSql(request.getUserProfile()) + "' ";
		}

		if (request.getSsid() != null) {
			where += " and " + "ssid" + "='"
					+ escapeSql(request.getSsid()) + "' ";
		}

		if (request.existApplication()) {
			where += " and " + "application" +"="+ applicationId(request.getApplication()) + " ";
		}
		
		// Unlike profile and SSID, an empty user name adds no clause. An empty profile or SSID
		// still filters on ''.
		if (null != request.getUser()&&(!"".equals(request.getUser()))) {
			where += " and " + "username"+ "='"+ escapeSql(request.getUser())+ "' ";
		}

		return where;

	}

    public String getAxisName() {
    	return NAME;
    }

    /**
     * Computes top user, SSID, network device and client per application, limited to the
     * applications in the main series response it receives through setContent.
     */
    public class AppTopAxis extends Axis implements ISeriesContext {

        private static final String FIELD_TOPVALUE = "top_value";

        /**
         * Set by setContent before the query runs. While it is null, getExtraWhere does not limit
         * the applications.
         */
        SeriesContent content;

        /**
         * Each top metric uses the f_query_app_bandwidth_top function over the HM_REPO_APP_DATA
         * alias, grouped by the given column.
         */
        private SingleFieldFunction[] createSingleFieldFunction(
                String groupField) {
            return SingleFieldFunction.tables(TABLE_ALIAS, "f_query_app_bandwidth_top",
                    groupField);
        }

        @Override
        protected Map<?, MetricMapping> metrics() {
            Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
            mapping.put("top user", new MetricMapping(FIELD_TOPVALUE,
                    createSingleFieldFunction("username")));
            mapping.put("top SSId", new MetricMapping(FIELD_TOPVALUE,
                    createSingleFieldFunction("ssid")));
            mapping.put("top network device", new MetricMapping(
                    FIELD_TOPVALUE,
                    createSingleFieldFunction("apmac")));
            // Both client metrics group by clientmac. "top client host" keeps the MAC only until
            // convertData replaces it with a host name.
            mapping.put("top client device", new MetricMapping(
                    FIELD_TOPVALUE, createSingleFieldFunction("clientmac")));
            mapping.put("top client host", new MetricMapping(
                    FIELD_TOPVALUE, createSingleFieldFunction("clientmac")));

            return mapping;

        }

        @Override
        protected Metrics metrics(Request request) throws ParseException {
            return new MetricsTop() {

                @Override
                protected boolean usingIndex() {
                    return Utils.usingIndex(getRequest());
                }
                
                @Override
                public String getHourTableInfo( long domain,String table_name,long intervalStartTime,long intervalEndTime) {
		        	return AbstractAIAxis.getHourTableInfo(domain,table_name,intervalStartTime,intervalEndTime);
				}
                
                // Collects the non-null "top client host" MACs of all rows, looks up their host
                // names in one call, and then rewrites each row.
                @Override
                protected void convertData(Request request,
                        List<Map> result, Connection connection) throws Exception {
                    if (result != null && result.size() > 0) {
                        String macField = "top client host";
                        List<String> macRows = new ArrayList<String>();
                        for (Map map : result) {
                            if (map.get(macField) != null) {
                                macRows.add(map.get(macField).toString());
                            }
                        }

                        Map<String, String> macHostMapping = Utils
                                .retrieveClientDeviceHostName(connection,
                                        macRows, request.getDomain());

                        for (Map map : result) {
                            String mac = (String) map
                                    .get(macField);
                            String hostName = mac;
                            // A missing or empty host name leaves the MAC in place. A row that had
                            // no MAC gets null back.
                            if (macHostMapping.get(mac) != null && !(""
                                    .equals(macHostMapping.get(mac)))) {
                                hostName = macHostMapping
                                        .get(mac);
                            }

                            map.put("top client host", hostName);
                        }

                    }
                }

                // The pieces are joined with no separators, so tableQuery and fromDate must bring
                // their own leading spaces.
                @Override
                protected void from_where(MetricTable metric,
                        CharSequence tableQuery, String fromDate) {
                    sql.append(" from ").append(metric.table).append(tableQuery)
                            .append(fromDate);
                }

                @Override
                protected String getExtraSelect(Request request, MetricTable metric) {
                    return "application";
                }

                // Example: the "top user" function gets "username," followed by the field of the
                // basic axis's "bytes" mapping. Other tables get no parameters.
                @Override
                protected String getFunctionParam(MetricTable metric) {
                    if (metric instanceof SingleFieldFunction) {
                        SingleFieldFunction sff = (SingleFieldFunction) metric;

                        Map<?, MetricMapping> map = basicAxis.metrics();
                        MetricMapping field = map.get("bytes");

                        return sff.getGroupField() + ","
                                + field.getField();
                    } else {
                        return "";
                    }
                }

                @Override
                protected String resultId() {
                	return "application";
                }

                @Override
                protected String getExtraWhere(Connection conn, Request request,
                		MetricTable mc) throws Exception {
                	
                	Utils.emptyRowsLimit(request);

                	String where = "";
                	// Turns the main response's application ids into an IN list. For example, ids
                	// 5, 12 and 40 give " and application in (5,12,40) ".
                	if (content != null) {
                		StringBuilder buf = new StringBuilder();
                		@SuppressWarnings("unchecked")
						Response.ListJAXB mainRespRow = (Response.ListJAXB) content.getMainResponse().data;
                		// " and 1=2 " is never true, so the top query returns no rows when there
                		// are no main results to rank.
                		if(mainRespRow == null){
                			return " and 1=2 ";
                		}

                		for (Object mainRow: mainRespRow) {
                			if (!(mainRow instanceof Map)) {
                				continue;
                			}
                			Map mainRowMap = (Map) mainRow;
                			buf.append(mainRowMap.get("application"));
                			buf.append(",");
                		}

                		// No map rows means no ids, so the query is made to return nothing instead
                		// of running with an empty IN list.
                		if (buf.length() == 0) {
                			return " and 1=2 ";
                		}
                		// Drops the trailing comma that the loop leaves after the last id.
                		if (buf.length() > 1) {
                			buf.deleteCharAt(buf.length() - 1);
                		}

                		where = " and " + "application"
                		+" in (" + buf.toString() + ") ";
                	}

                	// The request filters below repeat getApplicationExtraWhere so that they apply
                	// on top of the IN restriction.
                	if (request.getUserProfile() != null) {
                		where += " and " + "userProfileName" + "='"
                		+ escapeSql(request.getUserProfile()) + "' ";
                	}
                	if (request.getSsid() != null) {
                		where += " and " + "ssid" + "='"
                		+ escapeSql(request.getSsid()) + "' ";
                	}

                	if (request.existApplication()) {
                		where += " and " + "application"
                		+ "=" + applicationId(request.getApplication()) + " ";
                	}
                	
                	// As in the shared filter, an empty user is no filter.
                	if (request.getUser() != null && !"".equals(request.getUser())) {
                		where += " and " + "username"
                		+ "='" + escapeSql(request.getUser()) + "' ";
                	}
                	return where;

                }
            };
        }

        /**
         * Has to be called before the query is built, because getExtraWhere reads the main
         * response from this content.
         */
        @Override
        public void setContent(SeriesContent content) {
            this.content = content;
        }

    }

    /**
     * Main per-application query. It maps the report metric names to SQL aggregates and converts
     * the raw rows for display.
     */
    public class ApplicationBandwidthBasic extends Axis {

    	/**
    	 * Built once on the first metrics() call and reused afterwards, including by the top axis
    	 * and by the order-by helpers.
    	 */
    	Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
    	
        @Override
        protected Map<?, MetricMapping> metrics() {
            if(!mapping.isEmpty()) {
            	return mapping;
            }
            
            mapping.put("bytes", new MetricMapping("sum(bytes)", "bytes", true, null, true, APP_BANDWIDTH));
            
            mapping.put(
                    "client devices",
                    new MetricMapping("count( distinct clientmac)",
                    		"clientcount", true,
                    		new ClientDeviceCDBreakDown("clientmac"), true, APP_BANDWIDTH));
            mapping.put(
                    "network devices",
                    new MetricMapping("count( distinct apmac)", true,
                            new NetworkDeviceCDBreakDown("apmac"), true, APP_BANDWIDTH));

            mapping.put(
                    "last time",
                    new MetricMapping("max(timestamp)", APP_BANDWIDTH));
            
            mapping.put(
                    "users",
                    new MetricMapping("count( distinct username)",
                    		"usercount", true,
                    		new GeneralCDBreakDown("username"), true, APP_BANDWIDTH));

            return mapping;

        }

        @Override
        protected Metrics metrics(Request request) throws ParseException {
            return new MetricsTop() {

            		@Override
                    protected boolean usingIndex() {
                        return Utils.usingIndex(getRequest());
                    }

            		// Picks the source table by sample size: the alias name for minute samples,
            		// the month table for month samples, and otherwise the main table. It then
            		// sums bytes per user and application, and counts those user rows per
            		// application.
            		@Override
                    public String getCustomerTableInfo(Request request, MetricTable main_table, String scopeWhere,String breakdownField) {
                        String table_name  = main_table.table;
                        
                        if(MetricTable.MINUTE_SAMPLE == request.getSample().intValue()) {
                        	table_name  = TABLE_ALIAS;
                        }else if(MetricTable.MONTH_SAMPLE == request.getSample().intValue()){
                        	table_name  = "HM_REPO_APP_DATA_MONTH";
                        }
                        
                		// Bytes descending is the default. A requested order field replaces it,
                		// built from this axis's own metric mapping.
                		String orderBy = " order by bytes desc ";
                		if (Utils.hasOrderField(request)) {
                			orderBy = Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(), (MetricsRequest) request);
                		}
                		
                		String limit = "";
                		// Rows of 0 means no paging. For example, rows 10 and row 20 give " limit
                		// 10 offset 20".
                		if (request.getRows() != 0) {
                			limit = " limit " + request.getRows() + " offset "
                					+ request.getRow();
                		}

                		// scopeWhere sits directly after the table name and is followed by " and
                		// ..." clauses, so it has to supply the WHERE. The time window includes
                		// the start time and excludes the end time.
                		return " select count(username) usercount, sum(bytes) bytes, application "
                				+ "from ( "
                				+ "select username, application, sum(bytes) bytes from "
                				+ table_name
                				+ scopeWhere
                				+ AbstractAIAxis.getApplicationExtraWhere(null, request, main_table)
                				+ " and timestamp>=" + request.getStartTime()
        						+ " and timestamp<" + request.getEndTime()
        						+ " group by username, application ) as A "
                				+ " group by application " 
                				+ orderBy + limit;

                    }
                    
                    @Override
                    public String getHourTableInfo(
                    		 long domain, String table_name,
                    		 long intervalStartTime, long intervalEndTime) {
			        	return AbstractAIAxis.getHourTableInfo(domain, table_name,
			        			intervalStartTime, intervalEndTime);
					}
                	
                    @Override
                    protected List<String> groupByFields(MetricTable main_table) {
                        return Collections.singletonList("application");
                    }

                    @Override
                    protected String resultId() {
                    	return "application";
                    }

                    @Override
                    protected String getExtraWhere(Connection conn, Request request,
                    		MetricTable metric) {
                    	return getApplicationExtraWhere(conn, request, metric);
                    }

                    // Same ordering rule as getCustomerTableInfo: the requested order field if
                    // there is one, otherwise bytes descending.
                    @Override
                    protected void orderby() {
                    	if (Utils.hasOrderField(getRequest())) {
                    		
                    		sql.append(Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(), (MetricsRequest) getRequest()));
                    		
                    	} else {
                    		sql.append(" order by bytes desc ");
                    	}
                    }

                    // Loads the domain's application info once, keyed by numeric id, then labels
                    // each row by application name and group.
                    @Override
                    protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {

                    	Map<Integer, Map<String, Object>> mapApplicationAll = Utils
                    	.getApplicationInfo(connection, request
                    			.getDomain().longValue());
                    	if (response != null) {
                    		for (Map map : response) {
                    			// The id is kept under "@bkValue" as a breakdown key, while the
                    			// display name goes under the axis name.
                    			int application = (Integer) map.get("application");
                    			
                    			map.put("@bkValue", application);
                    			// Falls back to the id as text when the application is unknown or
                    			// has no name.
                    			String appName = "" + application;

                    			Map<String, Object> mapApplication = mapApplicationAll.get(application);
                    			if (mapApplication != null) {
                    				Object s= mapApplication.get("appName");
                    				if(s!=null) {
                    					appName = (String)s;
                    				}
                    				if (mapApplication.get("appGroupName") != null) {
                    				map.put("group", mapApplication.get("appGroupName"));
                    				}
                    			}
                    			
                    			// Converts the raw "last time" timestamp into the request's
                    			// display form, and only when the metric was queried.
                    			if(map.get("last time") != null) {
                    				long originalValue = (Long)map.get("last time");
                    				map.put("last time", Utils.getConvertTimeData(request, originalValue));
                    			}
                    			
                    			// The name is stored under "bandwidth application by usage", the
                    			// key NAME gives this axis.
                    			map.put(AIAxis_ByUsage.this.getAxisName(), appName);
                    		}
                    	}
                    }

            };
        }
    }

}
