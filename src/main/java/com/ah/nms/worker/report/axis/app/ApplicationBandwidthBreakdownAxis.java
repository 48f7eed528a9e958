/*
 * Builds one SQL query over hm_repo_app_data that sums bytes and counts distinct users, and labels
 * each result row under this axis's name. When the request's group-by code is 0, preparedMetrics
 * adds the constant row_index metric, so every row collapses into one group that is labelled with
 * the current map name. Any other code sets otherBreakDown. After that, row_index is neither
 * selected nor grouped on, and rows are labelled from the group-by column, with AP MACs shown as
 * hostnames. resultId, groupByFields and getGroupByField all read the flag, so their output
 * depends on preparedMetrics having run first.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.GeneralCDBreakDown;
import com.ah.nms.worker.report.groupby.IGroupBy;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationBandwidthBreakdownAxis extends Axis implements ApplicationConstants
{
    public static final String  NAME = "bandwidth application breakdown";
    public static final String  ROW_INDEX = "row_index";
    
    /**
     * Stays false until preparedMetrics sees a non-zero group-by code. While it is false,
     * row_index serves as the result id, an extra group-by column and the label field.
     */
    private boolean otherBreakDown = false;
    
    public String getAxisName()
    {
        return NAME;
    }
    
    /**
     * Filled lazily on the first metrics() call and then reused for the life of this instance.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    private static final MetricTable[] TABLES = MetricTable.tables("hm_repo_app_data");
    
    /**
     * The same "bytes" column is what the default order by sorts on.
     */
    protected String getMustMetric()
    {
        return "bytes";
    }
    
    public static String getHourTableInfo(long owner, String tableName, long startTime, long endTime)
    {
        return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
    }
    
    public static String getAxisExtraWhere(Connection connection, Request request, MetricTable metric)
    {
        return AbstractAIAxis.getApplicationExtraWhere(connection, request, metric);
    }
    
    /**
     * getGroupByField(null) yields the group-by column, or row_index when there is no breakdown.
     * In the row_index case there is a single aggregated row, so only the first row gets the map
     * name, and an empty or null response is left untouched.
     */
    protected void convertAxisData(Request request, List<Map> response, Connection connection) throws Exception
    {
        String axisName = getAxisName();
        String groupBy = getGroupByField(null);
        
        if(!ROW_INDEX.equals(groupBy)){
            convertBandwidthAxisData(request, response, connection, axisName, groupBy);
        }else{
            if(response != null&&0!=response.size()){
                Map map = response.get(0);
                map.put(NAME, Utils.getCurrentMapname(connection, request));
            }
        }
        
    }
    
    /**
     * For any group-by other than apmac, the group column's value is copied under the axis name.
     * For example, with groupBy "ssid" the row {ssid: "guest"} also gets {axisName: "guest"}. For
     * apmac the value is instead looked up as a hostname.
     */
    protected void convertBandwidthAxisData(Request request, List<Map> response, Connection connection,String axisName,String groupBy) throws Exception {
        if(!"apmac".equals(groupBy)){
            if(response != null){
                for (Map map : response) {
                    map.put(axisName, map.get(groupBy));
                }
            }
            return;
        }
        
        // AP rows are labelled with the device hostname, falling back to the MAC
        Map<String,String> mapAP = Utils.getMacHostname(connection, response);
        if(response != null){
            for (Map map : response) {
                String apMac = (String) map.get("apmac");
                String apName = mapAP.get(apMac);
                if(null == apName){
                    apName = apMac;
                }
                map.put(axisName, apName);
                mapAP.put(axisName, mapAP.get("mapname"));
            }
        }
    }
    
    /**
     * Returns a one-element list holding the IGroupBy column, or an empty list when the request's
     * group-by code maps to no IGroupBy.
     */
    protected List<String> axisGroupByFields(MetricTable metric)
    {
        IGroupBy groupby = getGroupBy(getRequest().getGroupBy());
        if (groupby != null) {
            return Collections
                    .singletonList(groupby.groupBy());
        }
        return new ArrayList<String>(); 

    }
    
    protected Metrics metrics(Request request)
    {
        return new MetricsTop() {

            @Override
            protected boolean usingIndex() {
                return Utils.usingIndex(getRequest());
            }

            protected String resultId()
            {
                // row_index identifies the single aggregated row; with a breakdown, no result id
                // is given.
                if(!otherBreakDown){
                    return ROW_INDEX;
                }
                return null;
            }

            protected void orderby()
            {
                // An explicit order field in the request wins; otherwise the largest byte totals
                // come first.
                if (Utils.hasOrderField(getRequest())) {
                    sql.append(Utils.getOrderbyString(
                            ApplicationBandwidthBreakdownAxis.this.metrics(),
                            (MetricsRequest) getRequest()));
                } else {
                    sql.append(" order by ").append("bytes").append(" desc ");
                }
            }

            protected List<String> groupByFields(MetricTable metric)
            {
                List<String> groupBys = new ArrayList<String>();
                groupBys.addAll(axisGroupByFields(metric));

                // row_index is selected as the constant 1, so grouping on it alone puts every
                // matching row into one group.
                if(!otherBreakDown){
                    groupBys.add(ROW_INDEX);
                }

                return groupBys;
            }

            protected String getExtraWhere(Connection connection, Request request,MetricTable metric)
            {
                return getAxisExtraWhere(connection, request, metric);
            }

            public String getHourTableInfo(long owner, String tableName, long startTime,
                    long endTime) {
                return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
            }
            protected void convertData(Request request,List<Map> response,Connection connection) throws Exception{
                convertAxisData(request, response, connection);
            }
        };
    }
    
    /**
     * A non-zero group-by code switches to breakdown mode and skips adding row_index. Otherwise
     * row_index is added to the requested metrics so it is selected.
     */
    protected void preparedMetrics(Map<String, Byte> m){
        super.preparedMetrics(m);
        if(getRequest().getGroupBy() != 0){
            otherBreakDown = true;
            return;
        }
        m.put(ROW_INDEX, (byte)0);
    }
    
    protected Map<?, MetricMapping> metrics()
    {
        if (METRICs.isEmpty()) {
            // The expression "1" gives every row the same row_index value.
            METRICs.put(ROW_INDEX, new MetricMapping("1", ROW_INDEX, true,
                    null, false, TABLES));
            
            METRICs.put("bytes", new MetricMapping("sum(bytes)", "bytes", true,
                    null, true, TABLES));
            
            // The distinct-user count carries a breakdown on the username column.
            METRICs.put("users", new MetricMapping("count( distinct username)",
                    true, new GeneralCDBreakDown("username"), true, TABLES));
            

        }

        return METRICs;
    }


    /**
     * Falls back in order: the IGroupBy column, then row_index when there is no breakdown, then an
     * empty string.
     */
    protected String getGroupByField(MetricTable metric)
    {
        IGroupBy groupby = getGroupBy(getRequest().getGroupBy());
        if (groupby != null) {
            return groupby.groupBy();
        }
        if(!otherBreakDown){
            return ROW_INDEX;
        }
        return "";
    }
}
