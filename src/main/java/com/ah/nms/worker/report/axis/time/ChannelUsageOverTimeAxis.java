/*
 * Builds an axis for radio interface statistics over time, drawn from two tables. The network
 * interface table supplies utilization and airtime; the port interface table supplies CRC, retry
 * and transmit error rates. The query groups by timestamp and collection period, always orders by
 * ascending timestamp, and copies each row's timestamp under the axis name. Hour-table lookups go
 * through `APErrorAxis`, with the base interface table name swapped for "INTERFACE" first. The
 * metric map is filled on the first `metrics()` call.
 */
package com.ah.nms.worker.report.axis.time;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.InterfaceConstants;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.RateFormatMetric;
import com.ah.nms.worker.report.axis.by.APErrorAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelUsageOverTimeAxis extends Axis implements InterfaceConstants {

	/**
	 * Source of the CRC, retry and transmit error metrics.
	 */
	private static final MetricTable [] PORT_DATA = MetricTable.tables("HM_REPO_PORT_INTERFACE");
	/**
	 * Source of the utilization and airtime metrics.
	 */
	private static final MetricTable [] INTERFACE_DATA = MetricTable.tables("hm_repo_network_interface");
	
	public final static String NAME = "interface over time";
	public final static String TIME_STAMP = "timestamp";
	public final static String OWNER = "owner";
	
	public String getAxisName() {
		return NAME;
	}
	
	/**
	 * Filled on the first `metrics()` call and reused after that.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public ChannelUsageOverTimeAxis() {
		super();
	}

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			public String getHourTableInfo(long owner, String tableName,
					long startTime, long endTime) {
				// Only the table matching `APErrorAxis.BASE_INTERFACE_TABLE` is renamed; any other
				// name is passed through unchanged.
				if(APErrorAxis.BASE_INTERFACE_TABLE.equals(tableName)){
					return ChannelUsageOverTimeAxis.getAxisHourTableInfo(owner, "INTERFACE", startTime, endTime);
				}else{
					return ChannelUsageOverTimeAxis.getAxisHourTableInfo(owner, tableName, startTime, endTime);
				}
			}
			
			@Override
			protected List<String> groupByFields(MetricTable metric) {
				// Because collection period is also grouped, two rows with the same timestamp but
				// different periods come back as separate rows.
				List<String> al = new ArrayList<String>();
				al.add("timestamp");
				al.add("collectperiod");
				return al;
			}
			
			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
				if (response != null && response.size() > 0) {
					for (Map map : response) {
						// Every row needs a non-null `Long` timestamp; unlike the zero check
						// elsewhere, a zero timestamp is copied too.
						long timeStamp = (Long) map.get("timestamp");
						map.put(ChannelUsageOverTimeAxis.this.getAxisName(), timeStamp);
					}
				}
			}
			
			@Override
			protected void orderby() {
				// The order is fixed, so a requested order field is not consulted.
				sql.append(" order by timestamp asc ");
			}

		};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// Utilization columns are averaged as stored within each time bucket.
			METRICs.put("2.4 GHz interference %", new RateFormatMetric("avg(Interference24Utilization)", INTERFACE_DATA));
			METRICs.put("2.4 GHz receiving %", new RateFormatMetric("avg(rx24Utilization)", INTERFACE_DATA));
			METRICs.put("2.4 GHz transmitting %", new RateFormatMetric("avg(tx24Utilization)", INTERFACE_DATA));

			METRICs.put("5 GHz interference %", new RateFormatMetric("avg(Interference5Utilization)", INTERFACE_DATA));
			METRICs.put("5 GHz receiving %", new RateFormatMetric("avg(rx5Utilization)", INTERFACE_DATA));
			METRICs.put("5 GHz transmitting %", new RateFormatMetric("avg(tx5Utilization)", INTERFACE_DATA));

			// Averages the per-row share of airtime in the collection period; for example, rows of
			// 30/300 and 60/300 give avg(0.1, 0.2) = 0.15. A bucket whose periods sum to 0 yields
			// 0.
			METRICs.put("2.4 GHz transmitting AirTime %", new RateFormatMetric("case when sum(collectperiod)=0 then 0 else 1.0*avg(1.0*tx24airtime/collectPeriod) end",true, null, false, INTERFACE_DATA));
			METRICs.put("2.4 GHz receiving AirTime %", new RateFormatMetric("case when sum(collectperiod)=0 then 0 else 1.0*avg(1.0*rx24airtime/collectPeriod) end",true, null, false, INTERFACE_DATA));

			METRICs.put("5 GHz transmitting AirTime %", new RateFormatMetric("case when sum(collectperiod)=0 then 0 else 1.0*avg(1.0*tx5airtime/collectPeriod) end",true, null, false, INTERFACE_DATA));
			METRICs.put("5 GHz receiving AirTime %", new RateFormatMetric("case when sum(collectperiod)=0 then 0 else 1.0*avg(1.0*rx5airtime/collectPeriod) end",true, null, false, INTERFACE_DATA));

			// CRC error rates are averaged as stored rather than recomputed from counts.
			METRICs.put("2.4 GHz CRC error %", new RateFormatMetric("avg(crc24ErrorRate)",PORT_DATA));
			METRICs.put("5 GHz CRC error %", new RateFormatMetric("avg(crc5ErrorRate)",PORT_DATA));

			METRICs.put("2.4 GHz transmitting retry %", new RateFormatMetric("avg(tx24RetryRate)",PORT_DATA));
			METRICs.put("5 GHz transmitting retry %", new RateFormatMetric("avg(tx5RetryRate)",PORT_DATA));

			// Per row this is drops ÷ (unicast frames + drops) × 100, with 0 when both are 0, and
			// the rows are then averaged; for example, 90 frames and 10 drops give 10.0.
			METRICs.put("2.4 GHz transmitting error %", new RateFormatMetric("avg(case when (uniTx24FrameCount+tx24Drops)=0 then 0 else 100.0*tx24Drops/(uniTx24FrameCount+tx24Drops) end)",PORT_DATA));
			METRICs.put("5 GHz transmitting error %", new RateFormatMetric("avg(case when (uniTx5FrameCount+tx5Drops)=0 then 0 else 100.0*tx5Drops/(uniTx5FrameCount+tx5Drops) end)",PORT_DATA));
		}
		return METRICs;
	}

	public static String getAxisHourTableInfo(long owner, String tableName,
			long startTime, long endTime) {
		// Shared by the hour-table override above, which may first rename the table.
		return APErrorAxis.getHourTableInfo(owner, tableName, startTime, endTime);
	}

}
