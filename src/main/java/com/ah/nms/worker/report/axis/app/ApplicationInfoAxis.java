/*
 * Reports details for one application. The primary query, ApplicationInfoAxisBasic, sums bytes and
 * counts distinct client devices, network devices and users over HM_REPO_APP_DATA, grouped by
 * application. It then fills in the application's name, group and description from
 * Utils.getApplicationInfo. The one series, AppTopAxis, reads the top user, SSID, network device,
 * client device and client host from the f_query_app_info_notime function. The series key, the
 * primary group-by and AppTopAxis's result id all use the application column, and both queries
 * apply the same user, application, user profile and SSID filters from getAIExtraWhere.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricFunction;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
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

public class ApplicationInfoAxis extends AxisSeries implements ApplicationConstants
{
	public static final String NAME = "application information";
	public static final String BYTES = "bytes";
	public static final String APP_NAME = "application name";
    public static final String APP_DESCRIPTION = "application description";
	
    private static final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables(TABLE_ALIAS);
	/**
	 * Pairs the table alias with the name of the database function that the series query selects
	 * its top-N columns from.
	 */
	private static final MetricFunction[] FUNCTIONS = MetricFunction.tables(TABLE_ALIAS, "f_query_app_info_notime");
	
	/**
	 * Created lazily by getSeries and holds a single AppTopAxis.
	 */
	final List<Axis> series = new ArrayList<Axis>();
    public String getAxisName() {
        return NAME;
    }

    public List<Axis> getSeries() {
    	if (series.isEmpty()) {
    		series.add(new AppTopAxis());
    	}
        return series;
    }
    
    /**
     * APP_NAME is removed from the requested metrics so it is never queried as a column.
     * convertData sets its value from the application lookup instead.
     */
    protected void preparedMetrics(Map<String, Byte> metrics) {
        super.preparedMetrics(metrics);
        if (!metrics.containsKey("group")) {
            metrics.remove("group");
        }
        if (!metrics.containsKey(APP_DESCRIPTION)) {
        	metrics.remove(APP_DESCRIPTION);
        }
        metrics.remove(APP_NAME);
    }

    public List<String> seriesKeys()
    {
        return Collections.singletonList("application");
    }

    public Axis getPrimaryAxis() {
        return new ApplicationInfoAxisBasic();
    }

    /**
     * Builds AND clauses only for filters that are set; a null or empty user, user profile or SSID
     * adds nothing. Single quotes in string values are doubled, so the SSID Guest's becomes
     * ssid='Guest''s'. The application id is appended unquoted as a number.
     */
    protected String getAIExtraWhere(Connection connection, Request request, MetricTable metric) {
        String where = "";
        if(request.getUser() != null && !"".equals(request.getUser())){
            where += " and " + "username" + "='" + request.getUser().replace("'", "''") + "' ";
        }
        if(request.existApplication()){
            where += " and " + "application" + "=" + request.getApplication() ;
        }
        if(request.getUserProfile() != null && !"".equals(request.getUserProfile())){
            where += " and " + "userProfileName" + "='" + request.getUserProfile().replace("'", "''") + "' ";
        }
        if(request.getSsid() != null && !"".equals(request.getSsid())){
            where += " and " + "ssid" + "='" + request.getSsid().replace("'", "''") + "' ";
        }
        
        return where;
    }
    
    /**
     * Series query whose columns all come from the function table; setContent stores the
     * SeriesContent the series is given.
     */
    public class AppTopAxis extends Axis implements ISeriesContext{
    	SeriesContent content;

    	/**
    	 * Builds a new map on each call rather than caching one. Every column except application
    	 * is a single named result column of the function.
    	 */
    	protected Map<?, MetricMapping> metrics() {
    		Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
    		mapping.put("application", new MetricMapping("application", "application", FUNCTIONS));
    		mapping.put("top user", new MetricMapping("top_user", FUNCTIONS));
    		mapping.put("top SSId", new MetricMapping("top_ssid", FUNCTIONS));
    		mapping.put("top network device", new MetricMapping("top_device", FUNCTIONS));
    		mapping.put("top client device", new MetricMapping("top_client", FUNCTIONS));
    		mapping.put("top client host", new MetricMapping("top_hostname", FUNCTIONS));
    		return mapping;
    	}

    	protected void preparedMetrics(Map<String, Byte> metrics) {
    		super.preparedMetrics(metrics);
    		// Forces the application column into every request, because resultId keys rows on it.
    		if (!metrics.containsKey("application"))
    			metrics.put("application", (byte) 0);
    	}

    	protected Metrics metrics(Request request) throws ParseException {
    		return new MetricsTop() {
    			public String getHourTableInfo(long owner, String tableName, long startTime,
    					long endTime) {
    				return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
    			}

    			// Writes the from clause as the table followed directly by buffer and timeStamp,
    			// with nothing inserted between them.
    			protected void from_where(MetricTable metric, CharSequence buffer, String timeStamp)
    			{
    				sql.append(" from ").append(metric.table).append(buffer).append(timeStamp);
    			}

    			protected String resultId() {
    				return "application";
    			}
    			protected String getExtraWhere(Connection connection, Request request,MetricTable metric)
    			{
    				return getAIExtraWhere(connection, request, metric);
    			}
    		};
    	}

		public void setContent(SeriesContent content) {
			this.content = content;
		}
    }
    
    /**
     * Primary aggregate query. Each count metric carries its own breakdown on the column it
     * counts.
     */
    public class ApplicationInfoAxisBasic extends Axis {
        protected Map<?, MetricMapping> metrics() {
            Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
            mapping.put(BYTES, new MetricMapping("sum(bytes)", true, null, true, APP_BANDWIDTH));
            mapping.put("client devices", new MetricMapping("count( distinct clientmac)", true,
                    new ClientDeviceCDBreakDown("clientmac"), true, APP_BANDWIDTH));
            mapping.put("network devices", new MetricMapping("count( distinct apmac)", true,
                    new NetworkDeviceCDBreakDown("apmac"), true, APP_BANDWIDTH));
            mapping.put("users", new MetricMapping("count( distinct username)", true,
                    new GeneralCDBreakDown("username"), true, APP_BANDWIDTH));
            return mapping;
        }
        
        protected Metrics metrics(Request request) throws ParseException {
            return new MetricsTop() {
                
                protected boolean usingIndex() {
                    return Utils.usingIndex(getRequest());
                }
                
                public String getHourTableInfo(long owner, String tableName, long startTime,
                        long endTime) {
                    return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
                }
                
                protected List<String> groupByFields(MetricTable metric) {
                    List<String> al = new ArrayList<String>();
                    al.add("application");
                    return al;
                }
                
                protected String getExtraWhere(Connection connection, Request request,MetricTable metric)
                {
                    return getAIExtraWhere(connection, request, metric);
                }
                
                // Leaves rows untouched when the request names no application. Otherwise one
                // lookup of all applications in the request's domain supplies the labels.
                protected void convertData(Request request, List<Map> response,Connection connection) throws Exception {
                    if( !request.existApplication()){
                        return;
                    }
                    if (response != null) {
                        Map<Integer, Map<String, Object>> mapApplicationAll = 
                                Utils.getApplicationInfo(connection, request.getDomain());
                        // Application Name || Group Name
                        for (Map map : response) {
                            // Every row uses the request's application id, because getAIExtraWhere
                            // already limits the query to that application.
                            int application = request.getApplication();
                            // The numeric id is the fallback label; for example, id 42 with no
                            // entry or no appName gives "42".
                            String appName = "" + application;
                            Map<String, Object> mapApplication = mapApplicationAll
                                    .get(application);
                            if (mapApplication != null) {
                                String s = (String) mapApplication.get("appName");
                                if (s != null) {
                                    appName = s;
                                }
                                String groupName = (String) mapApplication.get("appGroupName");
                                if (groupName != null) {
                                    // The group is only set when the lookup has one. The
                                    // description is stored even when it is null.
                                    map.put("group", groupName);
                                }
                                map.put(APP_DESCRIPTION, mapApplication.get("description"));
                            }
                            
                            // The same label is stored under both the axis name and APP_NAME.
                            map.put(ApplicationInfoAxis.this.getAxisName(), appName);
                            map.put(APP_NAME, appName);
                        }
                    }
                }
            };
        }
    }
}
