/*
 * Ranks switch ports by traffic, grouping rows by apmac and port name. metrics(Request) returns a
 * MetricsTop query builder whose hooks supply the ordering, the grouping, a derived table and the
 * post-processing of result rows. The map from metrics() holds the SQL expression for each named
 * measure. Results sort by the request's order field when it has one, otherwise by total bytes,
 * largest first.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *         <pre>
 * bandwidth ports (七种指标) 	包括bytes(字节数)，inbound BPS(入口字节率)，inbound PPS(入口报文率)，inbound broadcast PPS(入口broadcast报文率)，outbound BPS(出口字节率)，
 * outbound PPS(出口报文率)，outbound broadcast PPS(出口broadcast报文率)。
 *         </pre>
 */
public class NetworkPortAxis extends Axis implements InterfaceConstants {
	public static final String NAME = "bandwidth ports";
	final List<Axis> series = new ArrayList<Axis>();
	public static final String FIELD_PORTNAME = "portName";
	public static final String BASE_TABLENAME = "HM_REPO_SWITCH_PERIOD";
	private static final MetricTable[] TABLE = MetricTable.tables(BASE_TABLENAME);

	/**
	 * Returns a parenthesized subquery that sums the port counters of HM_SWITCH_PORT_PERIOD_STATS
	 * per apmac, owner and portName. It is aliased HM_REPO_SWITCH_PERIOD, the same name as
	 * BASE_TABLENAME, so metric expressions can refer to the summed columns by their original
	 * names.
	 */
	public static String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
		StringBuffer sb = new StringBuffer();
		sb.append("(SELECT owner,apmac,portName,sum(collectPeriod) collectPeriod,");
		sb.append("sum(rxBytesCount) rxBytesCount,sum(txBytesCount) txBytesCount,");
		sb.append("sum(rxPacketCount) rxPacketCount,sum(txPacketCount) txPacketCount,");
		sb.append("sum(rxUnicastPackets) rxUnicastPackets,");
		sb.append("sum(rxMuticastPackets) rxMuticastPackets,sum(rxBroadcastPackets) rxBroadcastPackets,");
		sb.append("sum(txUnicastPackets) txUnicastPackets,sum(txMuticastPackets) txMuticastPackets,");
		sb.append("sum(txBroadcastPackets) txBroadcastPackets ");
		// The times are appended as bare numbers. The range is half-open, startTime inclusive and
		// endTime exclusive, so adjacent ranges never count the same row twice.
		sb.append("from HM_SWITCH_PORT_PERIOD_STATS  where timestamp>=" + startTime + " and " + "timestamp<" + endTime);
		sb.append(" group by apmac,owner,portName) as HM_REPO_SWITCH_PERIOD");
		return sb.toString();
	}

	public NetworkPortAxis() {
	}

	public String getAxisName() {
		return NAME;
	}

	/**
	 * Serves as the alias of the bytes metric and as the default sort column in orderby(), so both
	 * uses must stay equal.
	 */
	public static final String CACULATEFIELD_BYTES = "bytesalias";

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			protected void orderby() {
				// An order field supplied by the request takes precedence, and its clause is built
				// from this axis's metric map.
				if (Utils.hasOrderField(getRequest())) {
					sql.append(Utils.getOrderbyString(NetworkPortAxis.this.metrics(), (MetricsRequest) getRequest()));
				} else {
					sql.append(" order by  " + CACULATEFIELD_BYTES + " desc ");
				}
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				List<String> al = new ArrayList<String>();
				al.add("apmac");
				al.add(FIELD_PORTNAME);
				return al;
			}

			@Override
			public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
				return NetworkPortAxis.getHourTableInfo(owner, tableName, startTime, endTime);
			}

			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws SQLException {
				// Hostnames for all result rows are looked up in one call before the loop.
				Map<String, String> mapAP = Utils.getMacHostname(connection, response);
				if (response != null) {
					for (Map map : response) {
						String apMac = (String) map.get("apmac");
						String apName = mapAP.get(apMac);
						// Falls back to the MAC when no hostname is known. For example, MAC aa on
						// port eth1 gets the label "aa - eth1" and @bkValue "MAC=aa;PORT=eth1".
						if (apName == null) {
							apName = apMac;
						}
						map.put(NetworkPortAxis.this.getAxisName(), apName + " - " + map.get(FIELD_PORTNAME));
						map.put("@bkValue", "MAC=" + apMac + ";PORT=" + map.get(FIELD_PORTNAME));
					}
				}
			}
		};
	}

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("bytes", new MetricMapping("sum(rxBytesCount+txBytesCount)", CACULATEFIELD_BYTES, false, null, false, TABLE));
			// Gives bytes per second over the summed collection period, or 0 when that sum is 0.
			// For example, 6000 received bytes over a period of 60 gives 100.
			METRICs.put("inbound BPS", new MetricMapping("case when sum(collectperiod)=0 then 0 else sum(rxBytesCount)/sum(collectPeriod) end", false, null, false, TABLE));
			METRICs.put("outbound BPS", new MetricMapping("case when sum(collectperiod)=0 then 0 else sum(txBytesCount)/sum(collectPeriod) end", false, null, false, TABLE));
			// Adds unicast, multicast and broadcast packet counts, summed across the group's rows.
			METRICs.put("inbound PPS", new MetricMapping("sum(rxUnicastPackets+rxMuticastPackets+rxBroadcastPackets)", false, null, false, TABLE));
			METRICs.put("outbound PPS", new MetricMapping("sum(txUnicastPackets+txMuticastPackets+txBroadcastPackets)", false, null, false, TABLE));
			METRICs.put("inbound broadcast PPS", new MetricMapping("sum(rxBroadcastPackets)", false, null, false, TABLE));
			METRICs.put("outbound broadcast PPS", new MetricMapping("sum(txBroadcastPackets)", false, null, false, TABLE));

		}
		return METRICs;
	}
}
