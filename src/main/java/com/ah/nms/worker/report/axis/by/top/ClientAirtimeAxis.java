/*
 * Ranks clients by airtime from hm_repo_client_data, grouping rows by clientmac so each result row
 * is one client. metrics() lazily registers seven airtime-ratio metrics. metrics(Request) returns
 * a MetricsTop builder that narrows the query to the request's user profile and SSID when they are
 * set, and sorts by a requested field or by total raw airtime. convertData then replaces each
 * client MAC with the device host name looked up for the request's domain, falling back to the
 * MAC.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.ClientConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.RateFormatMetric;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:"client w/ the most airtime usage"-axis
 * <p>
 * Each airtime metric is the summed airtime divided by the summed collect
 * period (0 when the collect period sums to 0):
 * </p>
 * <p>
 * transmitting airtime = sum(tx24airtime + tx5airtime) / sum(collectperiod)
 * </p>
 * <p>
 * receive airtime = sum(rx24airtime + rx5airtime) / sum(collectperiod)
 * </p>
 * <p>
 * 2.4 GHz / 5 GHz values use the single radio's column only.
 * </p>
 */
public class ClientAirtimeAxis extends Axis implements ClientConstants {
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////// Constants, variables, constructor
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String NAME = "client w/ the most airtime usage";
	protected String getAxisName(){
		return NAME;
	}
	public static String TX_AIRTIME = "transmitting airtime %";
	public static String RX_AIRTIME = "receive airtime %";
	public static String RADIO24TX_AIRTIME = "2.4 GHz transmitting airtime %";
	public static String RADIO5TX_AIRTIME = "5 GHz transmitting airtime %";
	public static String RADIO24RX_AIRTIME = "2.4 GHz receive airtime %";
	public static String RADIO5RX_AIRTIME = "5 GHz receive airtime %";
	public static String TOTAL_AIRTIME = "total airtime %";
	/**
	 * Filled on the first metrics() call and reused after that.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public ClientAirtimeAxis() {

	}

	private static final MetricTable[] CLIENT = MetricTable
			.tables("hm_repo_client_data");

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			protected void orderby() {
				// The default order uses the raw airtime sum, not the ratio, so a client with more
				// airtime ranks higher even if it was collected over a longer period.
				if (Utils.hasOrderField(getRequest()))
					sql.append(Utils.getOrderbyString(ClientAirtimeAxis.this.metrics(),
							(MetricsRequest) getRequest()));
				else
					sql.append(" order by " + " sum(tx24airtime+tx5airtime+rx24airtime+rx5airtime) desc ");
			}

			protected List<String> groupByFields(MetricTable metric) {
				return Collections.singletonList("clientmac");
			}

			protected String getExtraWhere(Connection connection,
					Request request, MetricTable metric) {
				String where = "";
				// Each filter is added only for a non-null, non-empty value; single quotes are
				// doubled so the value stays inside its SQL string literal.
				if (request.getUserProfile() != null
						&& !"".equals(request.getUserProfile())) {
					where += " and " + "userProfileName" + "='"
							+ request.getUserProfile().replace("'", "''") + "' ";
				}
				if (request.getSsid() != null
						&& !"".equals(request.getSsid())) {
					where += " and " + "ssid" + "='"
							+ request.getSsid().replace("'", "''") + "' ";
				}
				return where;
			}

			@Override
			public String getHourTableInfo(long owner, String tableName,
					long startTime, long endTime) {
				// Hour-table selection follows the client axis, which reads the same
				// hm_repo_client_data table.
				return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
			}

			protected void convertData(Request request, List<Map> response,
					Connection connection) throws Exception {
				String axisName = ClientAirtimeAxis.this.getAxisName();
				// The first pass sets the MAC as the label and collects every MAC, so host names
				// can be fetched in one call.
				List<String> macRows = new ArrayList<String>();
				if (response != null) {
					for (Map map : response) {
						map.put(axisName, map.get("clientmac"));
						macRows.add(map.get("clientmac").toString());
					}
					Map<String, String> macHostMapping = Utils
							.retrieveClientDeviceHostName(connection, macRows,
									request.getDomain());
					// The second pass overwrites the label with the host name when one is found
					// and non-empty; otherwise the MAC label stays.
					for (Map map : response) {
						String mac = (String) map.get("clientmac");
						String hostName = mac;
						if (macHostMapping.get(mac) != null
								&& !"".equals(macHostMapping.get(mac))){
							hostName = macHostMapping.get(mac);
						}
						map.put(axisName, hostName);
					}
				}
			}
		};
	}

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// The 1.0 factor forces decimal division: with airtime summing to 60 and collect
			// period to 200 the result is 0.3, where integer division would give 0.
			METRICs.put(TOTAL_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(tx24airtime+tx5airtime+rx24airtime+rx5airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));
         
			METRICs.put(TX_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(tx24airtime+tx5airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));

			METRICs.put(RX_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(rx24airtime+rx5airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));

			// Per-band metrics keep the same zero guard, so a client whose collect period sums to
			// 0 reports 0 instead of failing on division by zero.
			METRICs.put(RADIO24TX_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(tx24airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));

			METRICs.put(RADIO24RX_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(rx24airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));

			METRICs.put(RADIO5TX_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(tx5airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));

			METRICs.put(RADIO5RX_AIRTIME, new RateFormatMetric(
					"case when sum(collectperiod)=0 then 0 else 1.0*sum(rx5airtime)/sum(collectperiod) end",
					true, null, true, CLIENT));

		}
		return METRICs;
	}
}
