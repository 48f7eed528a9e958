/*
 * Builds the SQL pieces for top-N client traffic reports: getHourTableInfo turns raw
 * hm_client_stats rows into a derived table of 10-minute buckets, and metrics() maps report metric
 * names to SQL aggregate expressions over it. metrics(Request) returns a MetricsTop whose hooks
 * for ordering, grouping, extra filters, the source table and row conversion all call back into
 * this axis. Subclasses pick the grouping column with getGroupByField and the label key with
 * getAxisName, and can override convertAxisData to reshape result rows. "bytes" is both the
 * required metric and the default descending sort.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.OrderBy;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.ClientConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ClientAxis extends Axis implements ClientConstants {
	abstract String getAxisName();
    public ClientAxis() {
        super();
    }

    /**
     * Filled on the first metrics() call and returned unchanged afterwards, so each axis instance
     * builds its mapping only once.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    /**
     * The table name matches the alias given to the subquery from getHourTableInfo, so metric
     * expressions resolve against those bucketed columns.
     */
    public final static MetricTable CLIENT[] = MetricTable.tables("hm_repo_client_data");

    @Override
	protected String getMustMetric() {
    	// This key must stay equal to the "bytes" entry in metrics() and to the column in the
    	// default " order by bytes desc ".
    	return "bytes";
    }

    @Override
	protected void preparedMetrics(Map<String,Byte> m){
		// Takes the metrics the base class selects, then adds the requested sort field with value
		// 0 when it is missing, so the ORDER BY column is also in the select list.
		super.preparedMetrics(m);
		if (Utils.hasOrderField(getRequest())) {
			OrderBy orderBy = ((MetricsRequest)getRequest()).getOrderby();
			if (!m.containsKey(orderBy.getName())) {
				m.put(orderBy.getName(), (byte) 0);
			}
		}
    }

    /*
     * Builds a subquery over hm_client_stats that aggregates the client statistics
     * into 10-minute buckets, split into 2.4 GHz, 5 GHz and wired counters.
     */
    public static String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
        // The outer query reports row_index as 1 and collectperiod as the constant 600 for every
        // bucket, instead of summing the raw periods.
        StringBuffer sb = new StringBuffer("(select 1 row_index,radiotype ,owner,timestamp,apmac,"
                + "clientmac,osname,vendor,username,userprofilename,ssid,");
        sb.append("600 collectperiod,"+ "sum(rx24framebytecount) rx24framebytecount, sum(tx24framebytecount) tx24framebytecount,");
        sb.append("sum(rx5framebytecount) rx5framebytecount,sum(tx5framebytecount) tx5framebytecount ,sum(rxwiredframebytecount) rxwiredframebytecount,");
        sb.append("sum(txwiredframebytecount) txwiredframebytecount,avg(averageSNR) averageSNR,avg(rssi) rssi,");
        sb.append("sum(rx24airtime) rx24airtime,sum(tx24airtime) tx24airtime,sum(rx5airtime) rx5airtime,sum(tx5airtime) tx5airtime");
        sb.append(" from");
        // Integer division rounds each timestamp down to a multiple of 600000 ms, for example
        // 1234567 becomes 1200000, so every sample in the same 10 minutes shares one bucket key.
        sb.append("(select radiotype,owner,timestamp/600000*600000 as timestamp,apmac,clientmac,osname,vendor,username,userprofilename,ssidName "
                +"ssid,");
        // Each byte and airtime value goes to exactly one column by radiotype and the others get
        // 0, so the outer sums never mix bands. Airtime is multiplied by collectperiod so each
        // sample is weighted by how long it covered.
        sb.append("collectperiod,case when radiotype=1 then rxframebytecount else 0 end rx24framebytecount,"
                +"case when radiotype=1 then txframebytecount else 0 end tx24framebytecount,"
                +"case when radiotype=2 then rxframebytecount else 0 end rx5framebytecount,"
                +"case when radiotype=2 then txframebytecount else 0 end tx5framebytecount,"
                +"case when radiotype=3 then rxframebytecount else 0 end rxwiredframebytecount,"
                +"case when radiotype=3 then txframebytecount else 0 end txwiredframebytecount,"
                +"averageSNR,rssi,case when radiotype=1 then 1*collectperiod*rxairtime else 0 end rx24airtime,"
                +"case when radiotype=1 then 1*collectperiod*txairtime else 0 end tx24airtime,"
                +"case when radiotype=2 then 1*collectperiod*rxairtime else 0 end rx5airtime,"
                +"case when radiotype=2 then 1*collectperiod*txairtime else 0 end tx5airtime");
        // The time range is half-open: rows at startTime are kept and rows at endTime are left
        // out. Owner and times are numbers, so they are concatenated directly.
        sb.append(" from hm_client_stats where owner=" + owner + " and timestamp>=" + startTime + " and timestamp<" + endTime + ") ");
        // radiotype is in the GROUP BY, so one client on one AP in one bucket gives a separate row
        // for each radio type.
        sb.append("as A group by apmac,radiotype,owner,clientmac,osname,vendor,username,userprofilename,ssid,A.timestamp)as  hm_repo_client_data");
        return sb.toString();
    }

	public static String getAxisExtraWhere(Connection connection,Request request,MetricTable metric){
		// Every clause starts with " and ", so the result is appended after an existing WHERE
		// condition. An empty string adds no filter.
		String where="";
		// Null or empty values skip their filter. Single quotes are doubled before the value is
		// put inside a SQL string literal.
		if(request.getUserProfile()!=null && !"".equals(request.getUserProfile())){
			where += " and userProfileName='" + request.getUserProfile().replace("'", "''")+"' ";
		}
		if(request.getSsid()!=null && !"".equals(request.getSsid())){
			where += " and ssid='" + request.getSsid().replace("'", "''")+"' ";
		}
		if(request.getUser()!=null && !"".equals(request.getUser())){
			where += " and username='"+request.getUser().replace("'", "''")+"' ";
		}
		return where;
	}
	
	protected void convertAxisData(Request request,List<Map> response, Connection connection) throws Exception{
		// Passed null as the metric table. With the base "" field nothing is copied; otherwise
		// each row's group value is also stored under the axis name.
		String fieldName= getGroupByField(null);
		String axisName=getAxisName();
		if(response!=null && fieldName!=null && !"".equals(fieldName)){
			for(Map<String, Object> map:response){
				map.put(axisName, map.get(fieldName));
			}
		}
	}

    @Override
	protected Metrics metrics(Request request) {
        return new MetricsTop() {

            protected void orderby() {
            	// An explicit order field is turned into SQL through this axis's metric map;
            	// otherwise the result is sorted by total bytes, largest first.
            	if(Utils.hasOrderField(getRequest())){
            		sql.append(Utils.getOrderbyString(ClientAxis.this.metrics(),(MetricsRequest)getRequest()));
            	}else{
            		sql.append(" order by bytes desc ");
            	}
            }
            
            protected List<String> groupByFields(MetricTable metric) {
            	String fieldName= ClientAxis.this.getGroupByField(metric);
            	// An empty field name means one aggregate row with no GROUP BY column.
            	if("".equals(fieldName)){
            		return Collections.emptyList();
            	}
                return Collections.singletonList(fieldName);
            }

    		protected String getExtraWhere(Connection connection,Request request,MetricTable metric){
				return ClientAxis.getAxisExtraWhere(connection,request,metric);
    		}
			@Override
			public String getHourTableInfo(long owner, String tableName,
					long startTime, long endTime) {
				return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
			}
			protected void convertData(Request request,List<Map> response, Connection connection) throws Exception{
				ClientAxis.this.convertAxisData(request,response, connection);
			}
        };
    }

    @Override
	protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
    		// Both distinct counts carry a ClientDeviceCDBreakDown on the same column they count,
    		// clientmac or username.
    		METRICs.put("total distinct client devices", new MetricMapping("count(distinct clientmac)", true,new ClientDeviceCDBreakDown("clientmac"), true,CLIENT));
    		METRICs.put("total distinct client users", new MetricMapping("count(distinct username)", true,new ClientDeviceCDBreakDown("username"), true,CLIENT));
			// SUM gives NULL when a group has no non-null counters, so the CASE turns that into 0
			// and exposes it as the column "bytes".
			METRICs.put("bytes", new MetricMapping("case when sum(rx24framebytecount+tx24framebytecount"
					+"+rx5framebytecount+tx5framebytecount"
					+"+rxwiredframebytecount+txwiredframebytecount"
					+") ISNULL then 0 else "
					+"sum(rx24framebytecount+tx24framebytecount"
					+"+rx5framebytecount+tx5framebytecount"
					+"+rxwiredframebytecount+txwiredframebytecount"
					+") end","bytes", true, null, true, CLIENT));
			METRICs.put("inbound 2.4 GHz bytes", new MetricMapping(
        			"sum(rx24framebytecount)", true, null, true, CLIENT));
			METRICs.put("inbound 5 GHz bytes", new MetricMapping(
        			"sum(rx5framebytecount)", true, null, true, CLIENT));
			METRICs.put("outbound 2.4 GHz bytes", new MetricMapping(
        			"sum(tx24framebytecount)", true, null, true, CLIENT));
			METRICs.put("outbound 5 GHz bytes", new MetricMapping(
        			"sum(tx5framebytecount)", true, null, true, CLIENT));
			METRICs.put("inbound wired bytes", new MetricMapping(
        			"sum(rxwiredframebytecount)", true, null, true, CLIENT));
			METRICs.put("outbound wired bytes", new MetricMapping(
        			"sum(txwiredframebytecount)", true, null, true, CLIENT));
			/* 
			 * total distinct sum client devices      = total distinct 2.4 GHz client devices + total distinct 5 GHz client devices + total distinct wired client devices 
			 * total distinct wireless client devices = total distinct 2.4 GHz client devices + total distinct 5 GHz client devices
			 * */
			METRICs.put("total distinct sum client devices", new MetricMapping("count(distinct (case when radiotype = 1 then clientmac end))+count(distinct (case when radiotype = 2 then clientmac end))+count(distinct (case when radiotype = 3 then clientmac end))", CLIENT));
			// COUNT DISTINCT ignores the NULL the CASE yields for other radio types, so only MACs
			// seen on that radio are counted.
			METRICs.put("total distinct 2.4 GHz client devices", new MetricMapping("count(distinct (case when radiotype = 1 then clientmac end))", CLIENT));
			METRICs.put("total distinct 5 GHz client devices", new MetricMapping("count(distinct (case when radiotype = 2 then clientmac end))", CLIENT));
			METRICs.put("total distinct wired client devices", new MetricMapping("count(distinct (case when radiotype = 3 then clientmac end))", CLIENT));
			// Like the sum metric, a MAC seen on more than one radio counts once per radio. A
			// client on radiotype 1 and 2 gives 2 here but 1 in "total distinct client devices".
			METRICs.put("total distinct wireless client devices", new MetricMapping("count(distinct (case when radiotype = 1 then clientmac end))+count(distinct (case when radiotype = 2 then clientmac end))", CLIENT));
        }
        return METRICs;
    }
    
    protected String getGroupByField(MetricTable metric) {
    	// The base axis returns "", which means no grouping and no axis value copy in
    	// convertAxisData.
    	return "";
	}
}
