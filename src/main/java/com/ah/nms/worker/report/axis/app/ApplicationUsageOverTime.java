/*
 * Produces a time series of summed bytes from HM_REPO_APP_DATA. Rows are grouped by timestamp, and
 * also by application once a series content is set, and are ordered by timestamp from oldest to
 * newest. The where clause filters on application, user profile, SSID and user. convertData labels
 * each row with its timestamp under axisName, which defaults to NAME and can be replaced with
 * setAxisName before results are converted.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationUsageOverTime extends Axis implements ApplicationConstants
{
    /**
     * When non-null, the query also groups by application, giving one row per application per
     * timestamp.
     */
    SeriesContent content;
    public static final String NAME = "time for application";
    private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
    

    String axisName = NAME;
    
    public void setAxisName(String _axisName){
        axisName = _axisName;
    }
    
    /**
     * Filled on the first metrics() call and reused for the life of this instance.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    protected Map<?, MetricMapping> metrics()
    {
        if(METRICs.isEmpty()){
            METRICs.put("bytes", new MetricMapping("sum(bytes)", "bytes", false, null, false, APP_BANDWIDTH));
        }
        return METRICs;
    }

    protected Metrics metrics(Request request) throws ParseException
    {
        return new MetricsTop() {

            protected boolean usingIndex() {
                return Utils.usingIndex(getRequest());
            }

            protected String getHourTableInfo(long owner, String tableName, long startTime,
                    long endTime) {
                return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
            }
            protected List<String> groupByFields(MetricTable metric)
            {
                List<String> groupByFields = new ArrayList<String>();
                // Timestamp comes first, so each row is one time bucket.
                groupByFields.add("timestamp");
                if (content != null) {
                    groupByFields.add("application");
                }
                return groupByFields;
            }
            
            protected void orderby()
            {
                sql.append(" order by ").append("timestamp").append(" asc ");
            }
            // String values have single quotes doubled before being quoted. User profile and SSID
            // are applied whenever they are non-null, while user is skipped when it is empty. The
            // application id is appended unquoted.
            protected String getExtraWhere(Connection connection, Request request,MetricTable metric) throws Exception
            {
                String where = "";
                if(request.existApplication()){
                    where += " and " + "application" + "=" + request.getApplication() + " ";
                }
                if(request.getUserProfile() != null){
                    where += " and " + "userProfileName" + "='" + request.getUserProfile().replace("'", "''") + "' ";
                }
                if(request.getSsid() != null){
                    where += " and " + "ssid" + "='" + request.getSsid().replace("'", "''") + "' ";
                }
                if(request.getUser() != null && !"".equals(request.getUser()) ){
                    where += " and " + "username" + "='" + request.getUser().replace("'", "''") + "' ";
                }
                return where;
            }
            
            // Copies each row's timestamp under axisName, so the label follows any name set
            // through setAxisName.
            protected void convertData(Request request, List<Map> response,Connection connection) throws Exception
            {
                if (response != null && response.size() > 0) {
                    for (Map map : response) {
                        map.put(axisName, map.get("timestamp"));
                    }
                }
            }
        };
    }

}
