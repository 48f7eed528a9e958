/*
 * Lists the clients seen on each device, summing traffic bytes from hm_repo_app_data grouped by
 * device MAC and client MAC. The query is shaped by an anonymous MetricsTop. Its hooks add the
 * grouping and optional ordering, and take the hour-table lookup and application filters from
 * AbstractAIAxis. After the query, convertData labels each row with the client MAC and adds client
 * host name, OS type and device host name from two batched lookups. The static addClientInfo is a
 * separate path that fills host name and OS type from client_device_info with one direct query.
 */
package com.ah.nms.worker.report.axis.list;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Axis listing client devices with their traffic, host names and OS type.
 */
public class ClientListAxis extends Axis implements ApplicationConstants {
	private static final MetricTable[] TABLES = MetricTable
			.tables("hm_repo_app_data");

	public static final String NAME = "client list";

	public static final String CLIENT_HOSTNAME = "client host name";

	public static final String DEVICE_NAME = "device name";

    public String getAxisName() {
        return NAME;
    }

	/**
	 * Metric key to SQL expression map, filled on the first metrics() call and reused afterwards
	 * by this instance only, since it is not static.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public ClientListAxis() {
		super();
	}

	/**
	 * Discards whatever keys the caller put in the map and leaves only bytes, with value 0, so
	 * traffic is the single prepared metric.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected void preparedMetrics(Map<String, Byte> m) {

		m.clear();

		m.put("bytes", (byte) 0);
	}

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {


			@SuppressWarnings("rawtypes")
			@Override
			protected void orderby(){

				// The order clause is added only when the request names an order field, and it is
				// built from the outer axis's metric map.
				if (Utils.hasOrderField(getRequest())) {

					sql.append(Utils.getOrderbyString(ClientListAxis.this.metrics(),
							(MetricsRequest) getRequest()));

				}
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				List<String> al = new ArrayList<String>();

				// Grouping by device MAC then client MAC gives one row per client per device, so a
				// client seen on two devices yields two rows.
				al.add("apmac");
				al.add("clientmac");

				return al;
			}

			@Override
			public String getHourTableInfo(long owner, String tableName,
			        long startTime, long endTime) {

				return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime,
				        endTime);
			}

			@Override
			protected String getExtraWhere(Connection cnn, Request request, MetricTable metric) {
				return AbstractAIAxis.getApplicationExtraWhere(cnn, request, metric);
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected void convertData(Request request,
					List<Map> response, Connection cnn)
					throws Exception {
				if(response!=null && response.size()>0){
				List<String> macRows = new ArrayList<String>();
					for (Map map : response) {
						// The axis-name column carries the client MAC as the row label.
						map.put(ClientListAxis.this.getAxisName(), map.get("clientmac"));
						macRows.add(map.get("clientmac").toString());
					}

				Map<String, String> macHostMapping = Utils
						.retrieveClientDeviceHostName(cnn, macRows, request.getDomain());
				Map<String, String> apMacHostname = Utils.getMacHostname(cnn,
						response);
					for (Map map : response) {

						String clientMac = (String) map.get("clientmac");
						String clientHostName = clientMac;
						String osType = "unknown";
						// Host name and OS type are taken only when a non-empty host name exists.
						// OS type is read from the same map under the client MAC plus the suffix
						// ostype. Otherwise the host name falls back to the MAC and the OS type
						// stays unknown.
						if(macHostMapping.get(clientMac) != null
								&& !"".equals(macHostMapping.get(clientMac))){
							clientHostName = macHostMapping.get(clientMac);
							osType = macHostMapping.get(clientMac + "ostype");
						}
						String apMac = (String) map.get("apmac");
						String apHostName = apMac;
						if(apMacHostname.get(apMac) != null
								&& !"".equals(apMacHostname.get(apMac))){
							apHostName = apMacHostname.get(apMac);
						}
						map.put(DEVICE_NAME, apHostName);
						map.put(CLIENT_HOSTNAME, clientHostName);
						map.put("OS/type", osType);
					}
				}
			}
		};
	}


	/**
	 * Adds host name and OS type to the rows for the request's domain, and labels each row that
	 * has a clientmac with that MAC. If no row has a clientmac, it returns before querying.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addClientInfo(Request request,
			List<Map> response,
			Connection cnn) throws SQLException {


		long owner = request.getDomain();
		Map<String, String> mapMac = new HashMap<String, String>();
		List<String> macs = new ArrayList<String>();
		// One placeholder is added per collected MAC. For example, two MACs give MAC in(?,?) once
		// the trailing comma is cut.
		StringBuffer sb = new StringBuffer(
				"select MAC,hostName,OS_type from client_device_info where owner=?" +
						" and MAC in(");
		for (Map map : response) {
				if (map.get("clientmac") != null
						&& mapMac.get(map.get("clientmac")) == null) {
					mapMac.put("clientmac", (String) map.get("clientmac"));
					sb.append("?,");
					macs.add((String) map.get("clientmac"));
				}
		}
		if (macs.isEmpty()) {
			return;
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		Map<String, Map<String, Object>> clientInfo = new HashMap<String, Map<String, Object>>();

		try (PreparedStatement stmt = cnn.prepareStatement(sb.toString())) {
			// The owner binds to parameter 1, and the MACs bind from index 2 in the order
			// collected, matching the placeholders.
			stmt.setLong(1, owner);
			for (int i = 0; i < macs.size(); i++) {
				stmt.setString(i + 2, macs.get(i));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String macAddress = rs.getString(1);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(CLIENT_HOSTNAME, rs.getString(2));
					map.put("OS/type", rs.getString(3));
					clientInfo.put(macAddress, map);

				}
			}
		}

		for (Map map : response) {
			if (clientInfo.get(map.get("clientmac")) != null)
				map.putAll(clientInfo.get(map.get("clientmac")));
			if (map.get("clientmac") != null)
				map.put(ClientListAxis.NAME,
						map.get("clientmac"));
		}

	}

    @Override
    @SuppressWarnings("rawtypes")
	protected Map<?, MetricMapping> metrics() {
		// The first call builds bytes as sum(bytes) and OS/type as osname; later calls return the
		// same map.
		if (METRICs.isEmpty()) {
			METRICs.put("bytes", new MetricMapping("sum(bytes)", false, null,
					false, TABLES));
			METRICs.put("OS/type", new MetricMapping("osname", false, null,
					false, TABLES));
		}

		return METRICs;
	}
}
