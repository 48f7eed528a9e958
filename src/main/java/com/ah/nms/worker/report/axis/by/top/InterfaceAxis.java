/*
 * Builds per-AP "top" reports from interface statistics, with one result row per apmac.
 * metrics(Request) returns an anonymous MetricsTop whose hooks all call back into this axis
 * through InterfaceAxis.this. That lets subclasses change the source table, result id, ordering,
 * grouping and row conversion by overriding ordinary instance methods. The default source is the
 * SQL from getHourTableInfo, which pivots raw per-radio rows into per-band columns and rolls them
 * into 10-minute buckets. After the query, convertAxisData looks up hostnames so that each row can
 * carry a readable name under the subclass's getAxisName() key.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.InterfaceConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply getAxisName; every other hook has a default that they may override.
 */
public abstract class InterfaceAxis extends Axis implements InterfaceConstants{
	public static final String FIELD_BPS_ALIAS = "BPS";

	/**
	 * convertAxisData uses this value as the map key under which it stores the hostname (or the
	 * MAC as a fallback) in each result row.
	 */
	protected abstract String getAxisName();
	
	/**
	 * The name matches the alias that ends the derived table built by getHourTableInfo, so this
	 * table entry and that subquery name the same relation.
	 */
	protected static final MetricTable[] INTERFACE = MetricTable.tables("hm_repo_network_interface");

	
	/**
	 * Builds a derived table aliased hm_repo_network_interface from hm_interface_stats for one
	 * owner over [startTime, endTime). The table argument is ignored. owner and the times are
	 * concatenated into the SQL as numbers, so the result only holds what the long values print
	 * as.
	 */
	public static String getHourTableInfo(long owner,String table,long startTime,long endTime){
		// Outermost of three nested levels. Integer division floors each timestamp to a 10-minute
		// bucket, so 1,234,567 becomes 1,200,000. Rows are then grouped per apmac, owner and
		// bucket. Counters, airtime and bytes are summed, while utilization and retry rates are
		// averaged.
		StringBuffer sb=new StringBuffer("(SELECT owner,apmac,timestamp/600000*600000 as timestamp, 600 collectperiod,");
		sb.append("sum(bcastRx24FrameCount) bcastRx24FrameCount,sum(bcastTx24FrameCount) bcastTx24FrameCount,sum(bcastRx5FrameCount) bcastRx5FrameCount,");
		sb.append("sum(bcastTx5FrameCount) bcastTx5FrameCount,sum(bcastRxWiredFrameCount) bcastRxWiredFrameCount,sum(bcastTxWiredFrameCount) bcastTxWiredFrameCount,");
		sb.append("sum(rx24framecount) rx24framecount,sum(tx24framecount) tx24framecount,sum(rx5framecount) rx5framecount,");
		sb.append("sum(tx5framecount) tx5framecount,sum(rxWiredFrameCount) rxWiredframeCount,sum(txWiredframeCount) txWiredframeCount,");
		sb.append("sum(crcerror24frameCount) crcerror24frameCount,sum(crcerror5frameCount) crcerror5frameCount,sum(crcerrorwiredframeCount) crcerrorwiredframeCount,");
		sb.append("sum(rx24dropframeCountbysw) rx24dropframeCountbysw,sum(tx24dropframeCountbysw) tx24dropframeCountbysw,sum(tx24dropframeCountbyhw) tx24dropframeCountbyhw,");
		sb.append("sum(rx5dropframeCountbysw) rx5dropframeCountbysw,sum(tx5dropframeCountbysw) tx5dropframeCountbysw,sum(tx5dropframeCountbyhw) tx5dropframeCountbyhw,");
		sb.append("sum(rxwireddropframeCountbysw) rxwireddropframeCountbysw,sum(txwireddropframeCountbysw) txwireddropframeCountbysw,sum(txwireddropframeCountbyhw) txwireddropframeCountbyhw,");
		sb.append("sum(rx24retryframeCount) rx24retryframeCount,sum(tx24retryframeCount) tx24retryframeCount,sum(rx5retryframeCount) rx5retryframeCount,");
		sb.append("sum(tx5retryframeCount) tx5retryframeCount,sum(rxwiredretryframeCount) rxwiredretryframeCount,sum(txwiredretryframeCount) txwiredretryframeCount,");
		// These columns use avg rather than sum, so a bucket holding several samples reports a
		// mean utilization instead of a total.
		sb.append("avg(rx24Utilization) rx24Utilization,avg(tx24Utilization) tx24Utilization,avg(rx5Utilization) rx5Utilization,avg(tx5Utilization) tx5Utilization,");
		sb.append("avg(Interference24Utilization) Interference24Utilization,avg(Interference5Utilization) Interference5Utilization,");
		sb.append("sum(rx24airtime) rx24airtime,sum(tx24airtime) tx24airtime, sum(rx5airtime) rx5airtime,sum(tx5airtime) tx5airtime,");
		sb.append("sum(rx24bytecount) rx24bytecount,sum(tx24bytecount) tx24bytecount,sum(rx5bytecount) rx5bytecount,");
		sb.append("sum(tx5bytecount) tx5bytecount,sum(rxwiredbytecount) rxwiredbytecount,sum(txwiredbytecount) txwiredbytecount,");
		sb.append("avg(rx24RetryRate) rx24RetryRate,avg(tx24RetryRate) tx24RetryRate,avg(rx5RetryRate) rx5RetryRate,avg(tx5RetryRate) tx5RetryRate ");
		sb.append("from  ");
		// Middle level: it groups by apmac, owner and the exact timestamp and sums every column.
		// In each inner row only the columns of that row's radiotype are nonzero, so this sum
		// merges the separate radio rows of one sample into a single row. Utilization and retry
		// rate are summed here as well, which combines values from different bands.
		sb.append("(SELECT owner,apmac,timestamp,600 collectperiod,sum(bcastRx24FrameCount) bcastRx24FrameCount,sum(bcastTx24FrameCount) bcastTx24FrameCount,sum(bcastRx5FrameCount) bcastRx5FrameCount,sum(bcastTx5FrameCount) bcastTx5FrameCount,sum(bcastRxWiredFrameCount) bcastRxWiredFrameCount,sum(bcastTxWiredFrameCount) bcastTxWiredFrameCount,sum(rx24framecount) rx24framecount,sum(tx24framecount) tx24framecount,sum(rx5framecount) rx5framecount,sum(tx5framecount) tx5framecount,sum(rxWiredFrameCount) rxWiredframeCount,sum(txWiredframeCount) txWiredframeCount,sum(crcerror24frameCount) crcerror24frameCount,sum(crcerror5frameCount) crcerror5frameCount,sum(crcerrorwiredframeCount) crcerrorwiredframeCount,sum(rx24dropframeCountbysw) rx24dropframeCountbysw,sum(tx24dropframeCountbysw) tx24dropframeCountbysw,sum(tx24dropframeCountbyhw) tx24dropframeCountbyhw,sum(rx5dropframeCountbysw) rx5dropframeCountbysw,sum(tx5dropframeCountbysw) tx5dropframeCountbysw,sum(tx5dropframeCountbyhw) tx5dropframeCountbyhw,sum(rxwireddropframeCountbysw) rxwireddropframeCountbysw,sum(txwireddropframeCountbysw) txwireddropframeCountbysw,sum(txwireddropframeCountbyhw) txwireddropframeCountbyhw,sum(rx24retryframeCount) rx24retryframeCount,sum(tx24retryframeCount) tx24retryframeCount,sum(rx5retryframeCount) rx5retryframeCount,sum(tx5retryframeCount) tx5retryframeCount,sum(rxwiredretryframeCount) rxwiredretryframeCount,sum(txwiredretryframeCount) txwiredretryframeCount,sum(rx24Utilization) rx24Utilization,sum(tx24Utilization) tx24Utilization,sum(rx5Utilization) rx5Utilization,sum(tx5Utilization) tx5Utilization,sum(Interference24Utilization) Interference24Utilization,sum(Interference5Utilization) Interference5Utilization,sum(rx24airtime) rx24airtime,sum(tx24airtime) tx24airtime, sum(rx5airtime) rx5airtime,sum(tx5airtime) tx5airtime,sum(rx24bytecount) rx24bytecount,sum(tx24bytecount) tx24bytecount,sum(rx5bytecount) rx5bytecount,sum(tx5bytecount) tx5bytecount,sum(rxwiredbytecount) rxwiredbytecount,sum(txwiredbytecount) txwiredbytecount,sum(rx24RetryRate) rx24RetryRate,sum(tx24RetryRate) tx24RetryRate,sum(rx5RetryRate) rx5RetryRate,sum(tx5RetryRate) tx5RetryRate  from");
		// Innermost level: each hm_interface_stats row is spread into per-band columns. radiotype
		// 1 fills the 24 columns, 2 fills the 5 columns and 3 fills the Wired columns; all other
		// columns get 0. A row with any other radiotype contributes only zeros.
		sb.append("	(select owner,apmac,timestamp,collectperiod,");
		sb.append("	case when radiotype=1 then bcastRxFrameCount else 0 end bcastRx24FrameCount,	");
		sb.append("	case when radiotype=1 then bcastTxFrameCount else 0 end bcastTx24FrameCount,	"); 
		sb.append("	case when radiotype=2 then bcastRxFrameCount else 0 end bcastRx5FrameCount,	");
		sb.append("	case when radiotype=2 then bcastTxFrameCount else 0 end bcastTx5FrameCount,	"); 
		sb.append("	case when radiotype=3 then bcastRxFrameCount else 0 end bcastRxWiredFrameCount,	");
		sb.append("	case when radiotype=3 then bcastTxFrameCount else 0 end bcastTxWiredFrameCount,	");    
		
		// Frame totals here are unicast plus broadcast, while the bcast columns above hold
		// broadcast alone.
		sb.append("	case when radiotype=1 then uniRxFrameCount+bcastRxFrameCount else 0 end rx24framecount,	");
		sb.append("	case when radiotype=1 then uniTxFrameCount+bcastTxFrameCount else 0 end tx24framecount,	");
		sb.append("	case when radiotype=2 then uniRxFrameCount+bcastRxFrameCount else 0 end rx5framecount,	");
		sb.append("	case when radiotype=2 then uniTxFrameCount+bcastTxFrameCount else 0 end tx5framecount,	");
		sb.append("	case when radiotype=3 then uniRxFrameCount+bcastRxFrameCount else 0 end rxwiredframecount,	");
		sb.append("	case when radiotype=3 then uniTxFrameCount+bcastTxFrameCount else 0 end txwiredframecount,	");  
		
		sb.append("	case when radiotype=1 then crcerrorframe else 0 end crcerror24frameCount,	");
		sb.append("	case when radiotype=2 then crcerrorframe else 0 end crcerror5frameCount,	");
		sb.append("	case when radiotype=3 then crcerrorframe else 0 end crcerrorwiredframeCount,	");
		sb.append("	case when radiotype=1 then rxdropframebysw else 0 end rx24dropframeCountbysw,	");
		sb.append("	case when radiotype=1 then txdropframebysw else 0 end tx24dropframeCountbysw,	");
		sb.append("	case when radiotype=1 then txdropframebyhw else 0 end tx24dropframeCountbyhw,	");
		sb.append("	case when radiotype=2 then rxdropframebysw else 0 end rx5dropframeCountbysw,	");
		sb.append("	case when radiotype=2 then txdropframebysw else 0 end tx5dropframeCountbysw,	");
		sb.append("	case when radiotype=2 then txdropframebyhw else 0 end tx5dropframeCountbyhw,	");
		sb.append("	case when radiotype=3 then rxdropframebysw else 0 end rxwireddropframeCountbysw,	");
		sb.append("	case when radiotype=3 then txdropframebysw else 0 end txwireddropframeCountbysw,	");
		sb.append("	case when radiotype=3 then txdropframebyhw else 0 end txwireddropframeCountbyhw,	");  
		
		sb.append("	case when radiotype=1 then rxretryframe else 0 end rx24retryframeCount,	");
		sb.append("	case when radiotype=1 then txretryframe else 0 end tx24retryframeCount,	");
		sb.append("	case when radiotype=2 then rxretryframe else 0 end rx5retryframeCount,	");
		sb.append("	case when radiotype=2 then txretryframe else 0 end tx5retryframeCount,	");
		sb.append("	case when radiotype=3 then rxretryframe else 0 end rxwiredretryframeCount,	");
		sb.append("	case when radiotype=3 then txretryframe else 0 end txwiredretryframeCount,	");
		  
		// Utilization, interference, airtime and retry-rate columns exist only for radiotype 1 and
		// 2, so wired rows add nothing to them.
		sb.append("	case when radiotype=1 then rxUtilization else 0 end rx24Utilization,	");
		sb.append("	case when radiotype=1 then txUtilization else 0 end tx24Utilization,	");
		sb.append("	case when radiotype=2 then rxUtilization else 0 end rx5Utilization,	");
		sb.append("	case when radiotype=2 then txUtilization else 0 end tx5Utilization,	");
		sb.append("	case when radiotype=1 then InterferenceUtilization else 0 end Interference24Utilization,	");
		sb.append("	case when radiotype=2 then InterferenceUtilization else 0 end Interference5Utilization,	");
		  
		// Airtime is scaled by the sample's collectperiod, so collectperiod 60 with rxairtime 5
		// gives 300. The sums at the outer levels therefore weight each sample by its period.
		sb.append("	case when radiotype=1 then 1*collectperiod*rxairtime else 0 end rx24airtime,	");
		sb.append("	case when radiotype=1 then 1*collectperiod*txairtime else 0 end tx24airtime,	");
		sb.append("	case when radiotype=2 then 1*collectperiod*rxairtime else 0 end rx5airtime,	");
		sb.append("	case when radiotype=2 then 1*collectperiod*txairtime else 0 end tx5airtime,	");

		sb.append("	case when radiotype=1 then rxByteCount else 0 end rx24bytecount,	");
		sb.append("	case when radiotype=1 then txByteCount else 0 end tx24bytecount,	");
		sb.append("	case when radiotype=2 then rxByteCount else 0 end rx5bytecount,	");
		sb.append("	case when radiotype=2 then txByteCount else 0 end tx5bytecount,	");
		sb.append("	case when radiotype=3 then rxByteCount else 0 end rxwiredbytecount,	");
		sb.append("	case when radiotype=3 then txByteCount else 0 end txwiredbytecount,	");
		  
		sb.append("	case when radiotype=1 then rxRetryRate else 0 end rx24RetryRate,	");
		sb.append("	case when radiotype=1 then txRetryRate else 0 end tx24RetryRate,	");
		sb.append("	case when radiotype=2 then rxRetryRate else 0 end rx5RetryRate,	");
		sb.append("	case when radiotype=2 then txRetryRate else 0 end tx5RetryRate	");
		sb.append("	from hm_interface_stats "); 
		// The half-open time filter is applied to raw rows, before any grouping. A bucket that
		// straddles startTime or endTime therefore holds only the samples inside the window.
		sb.append(" where owner="+owner+" and timestamp>="+startTime+" and timestamp<"+endTime+") as A ");
		sb.append(" group by apmac,owner,timestamp ) as KK ");
		sb.append(" group by apmac,owner,timestamp/600000*600000) as hm_repo_network_interface");
		
			
		return sb.toString();		
	}
	
	/**
	 * orderby in the MetricsTop uses this map to turn a requested order field into SQL. Subclasses
	 * can override it to supply their own metric map.
	 */
	protected Map<?,MetricMapping> getAxisMetrics() {
		return this.metrics();
	}
	
	/**
	 * This is an instance-level hook around the static builder. The MetricsTop calls it, so an
	 * override here replaces the derived table used for every query of this axis.
	 */
	public String getAxisHourTableInfo(long owner,String table,long startTime,long endTime){
		
		return getHourTableInfo(owner,table,startTime,endTime);
	}
	
	/**
	 * This names the column that identifies a result row. convertAxisData reads the same "apmac"
	 * key.
	 */
	protected String getResultId() {
		return "apmac";
	}
	
	/**
	 * A new MetricsTop is created on each call. Each overridden hook delegates to this axis, so
	 * subclass overrides apply without subclassing MetricsTop.
	 */
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			public String getHourTableInfo(long owner, String table,
					long startTime, long endTime) {

				return InterfaceAxis.this.getAxisHourTableInfo(owner, table, startTime, endTime);
			}

			protected String resultId() {
				return InterfaceAxis.this.getResultId();
			}

			protected void orderby() {
				// When the request names an order field, the order clause comes from the axis
				// metric map. Otherwise orderbyString() is used, and its empty default appends
				// only spaces, leaving the rows unordered.
				if(Utils.hasOrderField(this.getRequest())) {
					sql.append(Utils.getOrderbyString(InterfaceAxis.this.getAxisMetrics(), (MetricsRequest) this.getRequest()));
				} else {
					sql.append(" "+InterfaceAxis.this.orderbyString()+" ");
				}
			}

			// With the default empty list no extra group-by fields are added. Subclasses can add
			// fields per table.
			protected List<String> groupByFields(MetricTable metric) {
				return InterfaceAxis.this.getGroupByFields(metric);
			}

			// Row conversion runs after the query, with the same connection, so hostname lookups
			// can use the database.
			protected void convertData(Request request, List<Map> response, Connection conn) throws Exception {
				InterfaceAxis.this.convertAxisData(request, response, conn);
			}
		};
	}
	
	/**
	 * An empty default means no ordering clause is added unless a subclass overrides this.
	 */
	protected String orderbyString() {
		return "";
	}

	/**
	 * A fresh list is returned on each call, so callers may add to it without affecting later
	 * calls.
	 */
	protected List<String> getGroupByFields(MetricTable metric) {
		return new ArrayList<String>();
	}
	
	protected void convertAxisData(Request request,List<Map> response,Connection conn) throws Exception {
		
    	// One lookup resolves all the MACs in the response into a MAC-to-hostname map before the
    	// rows are processed.
    	Map<String, String> mapAP = Utils.getMacHostname(conn,response);
    
     	if(response!=null){
     		for(Map map : response){
     			String apMac=(String) map.get("apmac");
     			// The raw MAC is kept under "MAC" and "@bkValue", separate from the display name
     			// written below.
     			map.put("MAC", apMac);
     			map.put("@bkValue", apMac);
     			String apName=mapAP.get(apMac);
     			// If a MAC has no hostname, its name falls back to the MAC itself. A row with
     			// apmac "X" and no entry is named "X".
     			if (apName==null) apName=apMac;
     			
    			map.put(this.getAxisName(),apName);
    			
     		}
     	}		
	}
}
