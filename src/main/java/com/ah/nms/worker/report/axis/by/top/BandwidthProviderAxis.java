/*
 * Reports bandwidth per client group from the hm_repo_client_data table, ranking groups by total
 * frame bytes. The request's group-by code decides the shape: code 0 groups on the constant
 * row_index column and yields a single summary row labelled with the current map name. A known
 * group-by yields one row per value of its column, labelled by that value or, for apmac, by the
 * device host name. preparedMetrics must run before the MetricsTop builder from metrics(Request)
 * is used, because it sets the otherBreakDown flag that getGroupByField and resultId read. A
 * radio-type clause is added to the WHERE clause when exactly one of the 2.4 GHz and 5 GHz client
 * counts is requested.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Data;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.OrderBy;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;
import com.ah.nms.worker.report.groupby.IGroupBy;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Description:"bandwidth provider"-axis
 */
public class BandwidthProviderAxis extends ClientAxis {
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////// Constants, variables, constructor /////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static String        NAME                            = "bandwidth provider";

    public static final String        ROW_INDEX                       = "row_index";

    private static final MetricTable[] CLIENT             = MetricTable.tables("hm_repo_client_data");

    /**
     * Set to true by preparedMetrics when the request has a non-zero group-by code; while false,
     * row_index is both the group column and the result id.
     */
    private boolean                    otherBreakDown     = false;

    public static final String         TOTAL_DISTINCT_CLIENT_DEVICES_SUM      = "total distinct sum client devices";

    public static final String         TOTAL_DISTINCT_CLIENT_DEVICES_2_4_G      = "total distinct 2.4 GHz client devices";

    public static final String         TOTAL_DISTINCT_CLIENT_DEVICES_5_G      = "total distinct 5 GHz client devices";

    public static final String         TOTAL_DISTINCT_CLIENT_DEVICES_WIRELESS   = "total distinct wireless client devices";

    public static final String         TOTAL_DISTINCT_CLIENT_DEVICES_WIRED      = "total distinct wired client devices";

    @Override
    protected String getAxisName() {
        return NAME;
    }

    @Override
    protected String getGroupByField(MetricTable metric) {
        // A known group-by wins. Without one the result depends on the flag: row_index for no
        // breakdown, or an empty string when the code has no IGroupBy, which groupByFields turns
        // into no GROUP BY column at all.
        IGroupBy groupBy = getGroupBy(getRequest().getGroupBy());
        if(groupBy != null){
            return groupBy.groupBy();
        }else{
            if(!otherBreakDown){
                return ROW_INDEX;
            }
            return "";
        }
    }

    protected void preparedMetrics(Map<String, Byte> m){
        super.preparedMetrics(m);

        // The requested order field is added as a metric when absent, so the ORDER BY clause has a
        // selected column to refer to.
        if (Utils.hasOrderField(getRequest())) {
            OrderBy orderBy = ((MetricsRequest) getRequest()).getOrderby();
            if(!m.containsKey(orderBy.getName())){
                m.put(orderBy.getName(), (byte)0);
            }
        }
        
        // Group-by code 0 means no breakdown: row_index is added as a metric so the query selects
        // the constant 1 and groups on it, collapsing all client rows into one.
        if (getRequest().getGroupBy().intValue() != 0){
            otherBreakDown = true;
        }else{
            m.put(ROW_INDEX, (byte)0);
        }
    }
    
    @Override
    protected Metrics metrics(Request request) {
        return new MetricsTop() {
            protected String resultId() {
                if(!otherBreakDown){
                    return ROW_INDEX;
                }
                return null;
            }
            
            @Override
            protected void orderby() {
                // A requested order field is used first; otherwise groups are ranked by the
                // zero-defaulted bytes metric, largest first.
                if (Utils.hasOrderField(getRequest()))
                    sql.append(Utils.getOrderbyString(getAxisMetrics(), (MetricsRequest)getRequest()));
                else
                    sql.append(" order by bytes desc ");
            }
            
            protected List<String> groupByFields(MetricTable metric) {
                String fieldName = getGroupByField(metric);
                // Both null and the empty string from getGroupByField mean no grouping column.
                if(fieldName == null || "".equals(fieldName)){
                    return Collections.emptyList();
                }
                return Collections.singletonList(fieldName);
            }
            
            protected String getExtraWhere(Connection connection,Request request,MetricTable metric){
                // The client axis filters come first; the radio-type clause is appended after
                // them.
                String where = ClientAxis.getAxisExtraWhere(connection, request, metric);
                where += getRadioTypeWhere(request);
                return where;
            }

            @Override
            public String getHourTableInfo(long owner, String tableName, long startTime, long endTime){
                return ClientAxis.getHourTableInfo(owner,tableName,startTime,endTime);
            }
            
            @Override
            protected void convertData(Request request, List<Map> response,
                    Connection connection) throws Exception {
                convertAxisData(request, response, connection);
            }
        
        };
    }

    private String getRadioTypeWhere(Request request){
        // Only the presence of the two per-band client-count keys matters, not their values.
        Map<String,Byte> metrics = ((Data)request).getMetrics();
        
        Byte value24 = metrics.get(TOTAL_DISTINCT_CLIENT_DEVICES_2_4_G);
        Byte value5 = metrics.get(TOTAL_DISTINCT_CLIENT_DEVICES_5_G);
        // Example: asking for the 2.4 GHz count alone adds radiotype = 1, the 5 GHz count alone
        // adds radiotype = 2, and both or neither add nothing, matching the radio-type codes the
        // count metrics use.
        if(value24 != null && value5 == null){
            return " and radiotype = 1 ";
        } else if (value24 == null && value5 != null){
            return " and radiotype = 2 ";
        }else{
            return "";
        }
    }
    
    @Override
    protected void convertAxisData(Request request,
            List<Map> response, Connection connection)
            throws Exception {
        String axisName = getAxisName();
        // getGroupByField in this class does not read its table argument, so null is passed.
        String groupBy = getGroupByField(null);
        
        // Any group column other than row_index, including the empty string left by an unknown
        // group-by, goes through the shared labelling. The summary row instead gets the current
        // map name under the axis name.
        if(!ROW_INDEX.equals(groupBy)){
            convertBandwidthProviderData(request, response, connection, axisName, groupBy);
        }else{
            if(response != null && response.size() != 0){
                response.get(0).put(NAME, Utils.getCurrentMapname(connection, request));
            }
        }
        
        if(IGroupBy.SSID_GROUP_BY == getRequest().getGroupBy().intValue()){
        }
    }

    public static void convertBandwidthProviderData(Request request,
            List<Map> response, Connection connection,String axisName,String groupBy) throws Exception{
        // Non-apmac groups are labelled with their own column value; a row whose group column
        // holds "lobby" is labelled "lobby".
        if(!"apmac".equals(groupBy)){
            if(response != null){
                for(Map map : response){
                    map.put(axisName, map.get(groupBy));
                }
            }
            return;
        }
        
        // For apmac groups the MACs of the whole response are resolved to host names in one
        // lookup; a MAC without a host name is used as its own label.
        Map<String, String> mapAP = Utils.getMacHostname(connection, response);
        if(response != null){
            for(Map map : response){
                String apMac = (String)map.get("apmac");
                String apName = mapAP.get(apMac);
                if(apName == null){
                    apName = apMac;
                }
            
                map.put(axisName, apName);
            }
        }
    }

    /**
     * Gives the order-by builder the same metric map that metrics() returns, for turning a
     * requested order field into SQL.
     */
    protected Map<?, MetricMapping> getAxisMetrics() {
        return metrics();
    }
    
    @Override
    protected Map<?, MetricMapping> metrics() {
        // The inherited METRICs map is filled once; later calls return the same entries.
        if (METRICs.isEmpty()) {
            // The constant 1 aliased row_index gives the no-breakdown query one group to aggregate
            // into.
            METRICs.put(ROW_INDEX,        new MetricMapping("1",
                                                           ROW_INDEX, true, null, false,
                                                           CLIENT));
            
            METRICs.put("total distinct client devices",
                        new MetricMapping("count(distinct clientmac)", true, new ClientDeviceCDBreakDown("clientmac"),
                                          true, CLIENT));
            
            // Sums the distinct counts per radio type, so a client seen on both radiotype 1 and 2
            // counts 2 here but 1 in "total distinct client devices".
            METRICs.put(TOTAL_DISTINCT_CLIENT_DEVICES_SUM,
                        new MetricMapping(
                                          "count(distinct (case when radiotype = 1 then clientmac end))+count(distinct (case when radiotype = 2 then clientmac end))+count(distinct (case when radiotype = 3 then clientmac end))",
                                          CLIENT));
            
            METRICs.put(TOTAL_DISTINCT_CLIENT_DEVICES_2_4_G,
                        new MetricMapping(
                                          "count(distinct (case when radiotype = 1 then clientmac end))",
                                          CLIENT));
            
            METRICs.put(TOTAL_DISTINCT_CLIENT_DEVICES_5_G,
                        new MetricMapping(
                                          "count(distinct (case when radiotype = 2 then clientmac end))",
                                          CLIENT));
            
            METRICs.put(TOTAL_DISTINCT_CLIENT_DEVICES_WIRED,
                        new MetricMapping(
                                          "count(distinct (case when radiotype = 3 then clientmac end))",
                                          CLIENT));
            
            // Wireless adds only radio types 1 and 2, leaving out the wired type 3.
            METRICs.put(TOTAL_DISTINCT_CLIENT_DEVICES_WIRELESS,
                        new MetricMapping(
                                          "count(distinct (case when radiotype = 1 then clientmac end))+count(distinct (case when radiotype = 2 then clientmac end))",
                                          CLIENT));
            
            METRICs.put("total distinct client users", new MetricMapping("count(distinct username)", true,
                                                                       new ClientDeviceCDBreakDown("username"), true,
                                                                       CLIENT));
            
            // A SUM over no non-null values is NULL, so the CASE reports 0 bytes instead, which
            // keeps such groups comparable in the default bytes ordering.
            METRICs.put("bytes",        new MetricMapping("case when sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount) ISNULL then 0"
                                                                         +
                                                                         " else sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount) end",
                                                                         "bytes", true, null, true,
                                                                         CLIENT));

            // The per-direction metrics read the frame byte columns, the same ones added together
            // in bytes.
            METRICs.put("inbound 2.4 GHz bytes", new MetricMapping("sum(rx24framebytecount)", true, null, true, CLIENT));

            METRICs.put("inbound 5 GHz bytes", new MetricMapping("sum(rx5framebytecount)", true, null, true, CLIENT));

            METRICs.put("outbound 2.4 GHz bytes", new MetricMapping("sum(tx24framebytecount)", true, null, true, CLIENT));

            METRICs.put("outbound 5 GHz bytes", new MetricMapping("sum(tx5framebytecount)", true, null, true,
                                                            CLIENT));
            
            METRICs.put("inbound wired bytes", new MetricMapping("sum(rxwiredframebytecount)", true, null, true,
                                                            CLIENT));
            
            METRICs.put("outbound wired bytes", new MetricMapping("sum(txwiredframebytecount)", true, null, true,
                                                            CLIENT));
        }
        return METRICs;
    }

}
