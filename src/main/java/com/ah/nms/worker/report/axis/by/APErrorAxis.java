/*
 * Ranks access points by a combined radio error percentage, one row per AP MAC, using interface
 * statistics. metrics() defines the selectable error metrics over HM_REPO_PORT_INTERFACE. The
 * MetricsTop from metrics(Request) groups by apmac and sorts by the combined rate unless the
 * request names an order field, and convertInterfaceData labels each row with the AP hostname. The
 * static getHourTableInfo builds a derived table, aliased with a base table's name, that folds raw
 * hm_interface_stats rows into per-AP, per-band columns.
 */
package com.ah.nms.worker.report.axis.by;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.InterfaceConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.RateFormatMetric;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APErrorAxis extends Axis implements InterfaceConstants
{
	public static final String NAME = "Error Types by Percentage for the Top 20 AP";

	/**
	 * Column alias of the combined error metric; the default sort uses it.
	 */
	public static final String CACULATEFIELD_ERRORRATE = "errorrate";
	public static final String BASE_TABLE = "HM_REPO_PORT_INTERFACE";
	public static final String BASE_INTERFACE_TABLE = "hm_repo_network_interface";
	/**
	 * Every metric in metrics() uses this one table, so all columns come from the same source.
	 */
	protected static final MetricTable[] INTERFACE = MetricTable.tables(BASE_TABLE);
	
	/**
	 * Filled on the first metrics() call and reused after that.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	
	public APErrorAxis()
	{
		super();
	}
	
	/**
	 * Key under which convertInterfaceData stores the AP display name.
	 */
	protected String getAxisName(){
		return NAME;
	}
	
	@Override
	protected String getMustMetric(){
		// Matches the key of the combined error metric in metrics().
		return "error %";
	}
	
	protected Map<?,MetricMapping> getAxisMetrics(){
		return metrics();
	}
	
	/**
	 * Instance hook the MetricsTop calls for the hour-table SQL; it forwards to the static
	 * builder.
	 */
	public String getAxisHourTableInfo(long owner, String basetable, long startTimestamp, long endTimestamp){
		return getHourTableInfo(owner, basetable, startTimestamp, endTimestamp);
	}
	
    @Override
    protected Metrics metrics(Request request) {
        return new MetricsTop() {
        	@Override
        	public String getHourTableInfo(long owner, String basetable, long startTimestamp, long endTimestamp) {
        		return getAxisHourTableInfo(owner, basetable, startTimestamp, endTimestamp);
        	}
        	
        	@Override
        	protected void orderby() {
            	// A request that names an order field is sorted as asked, through the metric map;
            	// otherwise APs are listed with the highest combined error rate first.
            	if(Utils.hasOrderField(getRequest())){
            		sql.append(Utils.getOrderbyString(getAxisMetrics(), (MetricsRequest) getRequest()));
            	}else{
            		sql.append(" order by " + CACULATEFIELD_ERRORRATE + " desc");
            	}
            }
        	
            @Override
            protected List<String> groupByFields(MetricTable metric) {
				// One row per AP MAC, with every metric aggregated across that AP's rows.
				return Collections.singletonList("apmac");
            }
            
            @Override
            protected void convertData(Request request, List<Map> response, Connection conn)
            		throws Exception {
            	convertInterfaceData(request, response, conn);
            }
        };
    }
    
    protected void convertInterfaceData(Request request, List<Map> response, Connection conn)
            throws SQLException {
    	
    	// Hostnames are fetched for the MACs in the response, and a MAC with no hostname is shown
    	// as the MAC itself.
    	Map<String, String> mapAP = Utils.getMacHostname(conn, response);
        if (response != null) {
			for (Map map : response) {
				String apMac = (String) map.get("apmac");
				// The MAC is kept both as @bkValue and under MAC, while the axis-name key gets the
				// display name.
				map.put("@bkValue", apMac);
				map.put("MAC", apMac);
				String apName = mapAP.get(apMac);
				if (apName == null) {
					apName = apMac;
				}
				map.put(getAxisName(), apName);
			}
		}
    }
    
	public static String getHourTableInfo(long owner, String basetable, long startTimestamp, long endTimestamp)
	{
		// The outermost query truncates the timestamp to a multiple of 600000 by integer division
		// (1234567 becomes 1200000). It sums frame, byte and airtime counts and averages the
		// utilization and rate columns.
		StringBuffer  sb = new StringBuffer("( SELECT owner,apmac, timestamp/600000*600000 as timestamp, 600 collectperiod,");
		
		sb.append(
		"sum(bcastRxFrameCount) bcastRxFrameCount,sum(bcastTxFrameCount) bcastTxFrameCount,sum(rxframecount) rxframecount,sum(txframecount) txframecount,sum(crcerrorframeCount) crcerrorframeCount,sum(rxdropframeCountbysw) rxdropframeCountbysw,sum(txdropframeCountbysw) txdropframeCountbysw,sum(txdropframeCountbyhw) txdropframeCountbyhw,sum(rxretryframeCount) rxretryframeCount,sum(txretryframeCount) txretryframeCount,avg(rx24Utilization) rx24Utilization,avg(tx24Utilization) tx24Utilization,avg(rx5Utilization) rx5Utilization,avg(tx5Utilization) tx5Utilization,avg(Interference24Utilization) Interference24Utilization,avg(Interference5Utilization) Interference5Utilization,sum(rx24airtime) rx24airtime,sum(tx24airtime) tx24airtime, sum(rx5airtime) rx5airtime,sum(tx5airtime) tx5airtime,sum(rxbytecount) rxbytecount,sum(txbytecount) txbytecount ,avg(crc5ErrorRate) crc5ErrorRate, avg(rx5RetryRate) rx5RetryRate, sum(uniTx5FrameCount) uniTx5FrameCount, sum(tx5Drops) tx5Drops,avg(crc24ErrorRate) crc24ErrorRate, avg(rx24RetryRate) rx24RetryRate, sum(uniTx24FrameCount) uniTx24FrameCount, sum(tx24Drops) tx24Drops, avg(tx5RetryRate) tx5RetryRate, avg(tx24RetryRate) tx24RetryRate ");
		// The middle query groups by apmac, owner and timestamp and sums every column, so the band
		// values that the inner query keeps in separate columns land in one row per AP sample.
		sb.append(" from (SELECT owner,apmac, timestamp, 3600 collectperiod,sum(bcastRxFrameCount) bcastRxFrameCount,sum(bcastTxFrameCount) bcastTxFrameCount,sum(rxframecount) rxframecount,sum(txframecount) txframecount,sum(crcerrorframeCount) crcerrorframeCount,sum(rxdropframeCountbysw) rxdropframeCountbysw,sum(txdropframeCountbysw) txdropframeCountbysw,sum(txdropframeCountbyhw) txdropframeCountbyhw,sum(rxretryframeCount) rxretryframeCount,sum(txretryframeCount) txretryframeCount,avg(rx24Utilization) rx24Utilization,avg(tx24Utilization) tx24Utilization,avg(rx5Utilization) rx5Utilization,avg(tx5Utilization) tx5Utilization,avg(Interference24Utilization) Interference24Utilization,avg(Interference5Utilization) Interference5Utilization,sum(rx24airtime) rx24airtime,sum(tx24airtime) tx24airtime, sum(rx5airtime) rx5airtime,sum(tx5airtime) tx5airtime,sum(rxbytecount) rxbytecount,sum(txbytecount) txbytecount ,sum(crc5ErrorRate) crc5ErrorRate, sum(rx5RetryRate) rx5RetryRate, sum(uniTx5FrameCount) uniTx5FrameCount, sum(tx5Drops) tx5Drops,sum(crc24ErrorRate) crc24ErrorRate, sum(rx24RetryRate) rx24RetryRate, sum(uniTx24FrameCount) uniTx24FrameCount, sum(tx24Drops) tx24Drops, sum(tx5RetryRate) tx5RetryRate, sum(tx24RetryRate) tx24RetryRate");
		// The inner query splits radio columns by radiotype: 1 fills the 24 columns, 2 fills the 5
		// columns, and any other type gives 0 in both. Airtime is scaled by collectperiod, and
		// rx/tx frame counts add broadcast frames to unicast frames.
		sb.append(" from (select owner,apmac,timestamp, collectperiod,bcastRxFrameCount,bcastTxFrameCount,uniRxFrameCount+bcastRxFrameCount rxframecount,uniTxFrameCount+bcastTxFrameCount txframecount,crcerrorframe crcerrorframeCount,rxdropframebysw rxdropframeCountbysw,txdropframebysw txdropframeCountbysw,txdropframebyhw txdropframeCountbyhw,rxretryframe rxretryframeCount,txretryframe txretryframeCount,case when radiotype=1 then rxUtilization else 0 end rx24Utilization,case when radiotype=1 then txUtilization else 0 end tx24Utilization,case when radiotype=2 then rxUtilization else 0 end rx5Utilization,case when radiotype=2 then txUtilization else 0 end tx5Utilization,case when radiotype=1 then InterferenceUtilization else 0 end Interference24Utilization,case when radiotype=2 then InterferenceUtilization else 0 end Interference5Utilization,case when radiotype=1 then 1*collectperiod*rxairtime else 0 end rx24airtime,case when radiotype=1 then 1*collectperiod*txairtime else 0 end tx24airtime,case when radiotype=2 then 1*collectperiod*rxairtime else 0 end rx5airtime,case when radiotype=2 then 1*collectperiod*txairtime else 0 end tx5airtime,rxByteCount,txByteCount ,case when radiotype=1 then crcErrorRate else 0 end crc24ErrorRate,case when radiotype=2 then crcErrorRate else 0 end crc5ErrorRate,case when radiotype=1 then rxRetryRate else 0 end rx24RetryRate,case when radiotype=2 then rxRetryRate else 0 end rx5RetryRate,case when radiotype=1 then uniTxFrameCount else 0 end uniTx24FrameCount,case when radiotype=2 then uniTxFrameCount else 0 end uniTx5FrameCount,case when radiotype=1 then txDrops else 0 end tx24Drops,case when radiotype=2 then txDrops else 0 end tx5Drops,case when radiotype=1 then txRetryRate else 0 end tx24RetryRate,case when radiotype=2 then txRetryRate else 0 end tx5RetryRate");
		sb.append(" from hm_interface_stats ");	
		// Rows are limited to the owner and to timestamps from startTimestamp inclusive to
		// endTimestamp exclusive; the numbers are appended as longs.
		sb.append(" where owner=").append( owner )
		  .append(" and timestamp>=").append(startTimestamp)
		  .append(" and timestamp<").append(endTimestamp);
		sb.append(") as A ");
		
		sb.append(" group by apmac,owner, timestamp ) as KK ");
		
		// The alias is hm_repo_network_interface only when basetable is exactly "INTERFACE",
		// otherwise HM_REPO_PORT_INTERFACE; a null basetable throws NullPointerException.
		if(basetable.equals("INTERFACE")){
			sb.append(" group by apmac,owner, timestamp) as " + BASE_INTERFACE_TABLE);
		}else{
			sb.append(" group by apmac,owner, timestamp) as " + BASE_TABLE);
		}
		return sb.toString();
	}
	
	@Override
	protected Map<?,MetricMapping> metrics(){
		
		if(METRICs.isEmpty())
		{
        	METRICs.put("MAC", new MetricMapping("apmac", "apmac", INTERFACE));
        	
        	// The combined error % adds both bands' CRC error and transmit retry rates plus each
        	// band's transmit drop percentage, 100.0*drops/(unicast tx + drops), which is taken as
        	// 0 when the denominator is 0. Example: 5 drops and 95 unicast frames give 5.0. The
        	// sum is averaged per AP and aliased errorrate for sorting.
        	METRICs.put("error %", new RateFormatMetric("avg(crc24ErrorRate+crc5ErrorRate+tx24RetryRate+tx5RetryRate+case when (uniTx24FrameCount+tx24Drops)=0 then 0 else 100.0*tx24Drops/(uniTx24FrameCount+tx24Drops) end +case when (uniTx5FrameCount+tx5Drops)=0 then 0 else 100.0*tx5Drops/(uniTx5FrameCount+tx5Drops) end)", CACULATEFIELD_ERRORRATE, INTERFACE));

        	METRICs.put("2.4 GHz CRC error %", new RateFormatMetric("avg(crc24ErrorRate)", INTERFACE));

        	METRICs.put("5 GHz CRC error %", new RateFormatMetric("avg(crc5ErrorRate)", INTERFACE));

        	METRICs.put("2.4 GHz receiving retry %", new RateFormatMetric("avg(rx24RetryRate)", INTERFACE));

        	METRICs.put("5 GHz receiving retry %", new RateFormatMetric("avg(rx5RetryRate)", INTERFACE));

        	METRICs.put("2.4 GHz transmitting retry %", new RateFormatMetric("avg(tx24RetryRate)", INTERFACE));
        	
        	METRICs.put("5 GHz transmitting retry %", new RateFormatMetric("avg(tx5RetryRate)", INTERFACE));
        	
        	// The per-band drop percentages use the same zero-denominator guard as the combined
        	// metric, and 100.0 keeps the division from truncating to an integer.
        	METRICs.put("2.4 GHz transmitting error %", new RateFormatMetric("avg(case when (uniTx24FrameCount+tx24Drops)=0 then 0 else 100.0*tx24Drops/(uniTx24FrameCount+tx24Drops) end)", INTERFACE));

        	METRICs.put("5 GHz transmitting error %", new RateFormatMetric("avg(case when (uniTx5FrameCount+tx5Drops)=0 then 0 else 100.0*tx5Drops/(uniTx5FrameCount+tx5Drops) end)", INTERFACE));
	    }
		
		return METRICs;
	}
}
