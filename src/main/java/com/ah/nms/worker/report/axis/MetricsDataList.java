/*
 * Runs list-style report queries and returns the rows as a list of maps. metrics() and metric()
 * group the requested properties by the first MetricTable of each mapping, and respond() reads
 * that grouping back from data. For each table, respond() builds one select with an optional group
 * column, an optional extra column and the metric columns, and adds one map per result row to the
 * shared response list. It then runs the network-device, all-device and plain break-down queries,
 * calls the convertData hook while the connection is still open, and stores response in data.
 * Subclasses customise the SQL through the getGroupField, getExtraWhere and getExtraSelectField
 * hooks.
 */
package com.ah.nms.worker.report.axis;

import com.ah.common.async.Response;
import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.BreakDown;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetricsDataList extends Metrics {

	@Override
	protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object property, MetricMapping metric, Request request){
		MetricTable metricTable = metric.getMetricTable()[0];
		Map<Object, MetricMapping> properties = new TreeMap<Object, MetricMapping>();
		properties.put(property, metric);
		Map<MetricTable, Map<Object, MetricMapping>> metrics = new IdentityHashMap<MetricTable, Map<Object, MetricMapping>>();
		metrics.put(metricTable,properties);
		return metrics;
	};
	@Override
	protected boolean metric(Map<MetricTable, Map<Object, MetricMapping>> metrics, Object property, MetricMapping metric, Request request){
		MetricTable metricTable = metric.getMetricTable()[0];
		Map<Object, MetricMapping> properties = metrics.get(metricTable);
		if(null==properties)
			metrics.put(metricTable, properties = new TreeMap<Object, MetricMapping>());
		properties.put(property, metric);
		return false;
	}
	
	/**
	 * Hook for the grouping column. An empty string means no grouping. A non-empty value is
	 * selected as the first column, becomes the map key for that column, and is used in the group
	 * by clause.
	 */
	protected String getGroupField(MetricTable table) {
		return "";
	}

	/**
	 * Hook for extra SQL appended after the where clause. Both null and empty add nothing.
	 */
	protected String getExtraWhere(Request request, MetricTable table) {
		return "";
	}

	protected void extrawhere(Request request, MetricTable table) {
		String extraWhere = getExtraWhere(request, table);
		if (extraWhere != null && !"".equals(extraWhere)) {
			sql.append(" " + extraWhere + " ");
		}
	}

	protected void group(MetricTable table) {
		String group = getGroupField(table);
		if (group != null && group.length() > 0)
			sql.append(" group by " + group);
	}

	/**
	 * Emits the group field and a trailing comma before the metric columns, so "apMac" appends "
	 * apMac,". Unlike group(), this calls length() directly, so getGroupField must not return null
	 * here.
	 */
	protected void groupselect(MetricTable table) {
		String group = getGroupField(table);
		if (group.length() > 0)
			sql.append(" " + group + ",");
	}

	/**
	 * Hook for one extra selected expression. Its text is also used as the key for that column in
	 * every row map.
	 */
	protected String getExtraSelectField(Request request, MetricTable table) {
		return "";
	}

	protected void extraselect(Request request, MetricTable table) {
		String extraSelect = getExtraSelectField(request, table);
		if (extraSelect != null && !"".equals(extraSelect)) {
			sql.append(" " + extraSelect + ", ");
		}
	}

	@Override
	public Response respond(Request request, Object vHMdomain) throws Exception {
		// Stays empty. It is passed unchanged to from_where and sum.
		String time = "";
		try (Connection connection = Connections.connectByHost("DataSource|report|read", new Object[]{vHMdomain})) {
			connected(connection, request);

			// data holds the table-to-properties map built by metrics() and metric().
			Map<MetricTable, Map<Object, MetricMapping>> metrics = (Map) data;
			for(Map.Entry<MetricTable, Map<Object, MetricMapping>> entry : metrics.entrySet()){
				MetricTable table = entry.getKey();
				// sql() starts a new statement and returns the separator placed before the first
				// metric column. After one column has been added, the separator becomes a comma.
				char delimiter = sql();
				Map<?, MetricMapping> propertyMap = entry.getValue();
				groupselect(table);
				extraselect(request, table);
				for(Map.Entry<?, MetricMapping> field : propertyMap.entrySet()){
					// fields already selected as group field are skipped
					String groupby = getGroupField(table);
					// This is a substring test. A field whose expression or alias appears anywhere
					// inside the group field text is left out of the select.
					if (!groupby.contains(field(field)) && !groupby.contains(fieldAlias(field))) {
						sql.append(delimiter).append(field(field) + " ").append(fieldAlias(field));
						delimiter = ',';
					}
				}
				from_where(table, scope.buffer, time);
				extrawhere(request, table);
				group(table);			
				try (PreparedStatement ps = prepare(request, connection)) {
					// Parameter 1 is always the domain id.
					ps.setLong(1, request.getDomain());
					if (logger.isDebugEnabled()) {
						logger.debug("Metrics.respond(), query statement="+ps.toString());
					}
					try (ResultSet rs = ps.executeQuery()) {
						// The list is created only once, so rows from every table are appended to
						// the same response.
						if (null==response)
							response = new ListJAXB();
						while(rs.next()){
							Map properties = new MapJAXB();				
							// index counts the columns already consumed. With both a group field
							// and an extra field, index reaches 2 and properties() reads the
							// metric columns starting from column 3.
							int index=0;
							String groupBy = getGroupField(table);
							if (groupBy != null && !"".equals(groupBy)) {
								index++;
								properties.put(groupBy, rs.getObject(index));
							}
							String extraSelect = getExtraSelectField(request, table);
							if (extraSelect != null && !"".equals(extraSelect)) {
								index++;
								properties.put(extraSelect, rs.getObject(index));
							}
							properties(index, properties, rs, propertyMap, request, table);
							response.add(properties);
						}			
					}
				}		
			}
			// Runs one summed query per table, grouped by AP MAC and host name, over the buffer
			// from scope.hiveAPedS().
			if (null != networkDeviceBreakDowns) {
				CharSequence networkDeviceBuffer = scope.hiveAPedS();
				for (Map.Entry<MetricTable, Map<Object, MetricMapping>> entry : networkDeviceBreakDowns.entrySet()) {
					MetricTable metricTable = entry.getKey();
					Map<?, MetricMapping> propertyMap = entry.getValue();
					sum(propertyMap, metricTable, networkDeviceBuffer, "apMAC, hive_AP.HostName", time);
					
					try (PreparedStatement ps = prepare(request, connection)) {
						logger.debug("Metrics.respond(), networkDeviceBreakDowns statement="+ps.toString());
						try (ResultSet rs = ps.executeQuery()) {
							resultsNetworkDevice(rs, propertyMap, request,metricTable);
						}
					}
				}
			}

			// all device break down
			if (null != networkDevicesBreakDowns) {
				StringBuilder buffer;
				int totalCount;
				Map<Object, Integer> table2Count;
				// For each break-down, this can first count devices per group, then runs one
				// summed query per metric table. buffer and totalCount are reset on every pass.
				for (Map.Entry<BreakDown, Tables> entry : networkDevicesBreakDowns.entrySet()) {
					buffer = new StringBuilder();
					BreakDown breakDown = entry.getKey();
					String groupBy = breakDown.groupBy();
					Tables tables = entry.getValue();
					Iterable countScopes, breakDownScopes;
					totalCount = 0;
					// break down all count
					table2Count = null;
					if(tables.networkDevices){
						if(breakDown.countTopoHistory()){
							buffer.append(scope.historiedC(request, scopes));
							countScopes = scope.scopesC;
						}else{
							buffer.append(scope.hiveAPedC());
							countScopes = null;
						}
						String count = breakDown.countGroupBy();
						// Offset 7 is just after a leading "select ", so "select count(*) from t"
						// becomes "select G,count(*) from t group by G". Column 1 is then the
						// group key and column 2 is the count read below.
						buffer.insert(7, ',').insert(7, count).append(" group by ").append(count);
						try (PreparedStatement ps = connection.prepareStatement(buffer.toString())) {
							if(null != countScopes)
								prepare(countScopes, ps, 0);
							if(logger.isDebugEnabled()){
								logger.debug("Metrics.respond(), networkDevices statement="+buffer);
							}
							try (ResultSet rs = ps.executeQuery()) {
								// table2Count stays null when the count query returns no rows.
								// totalCount is the sum of all per-group counts.
								if (rs.next()){
									table2Count = new HashMap<Object, Integer>();
									do{
										int c_ = rs.getInt(2);
										table2Count.put(rs.getObject(1), c_);
										totalCount += c_;
									}while(rs.next());
								}
							}
						}
						// The same buffer is reused to build the break-down source below.
						buffer.setLength(0);
					}
					String networkDevicesTable = breakDown.tables();
					// Without a break-down table, this uses scope.hiveAPedS() with the general
					// scopes. Otherwise it uses the table, the historied scope and the join, which
					// are bound with scope.scopesS.
					if (null==networkDevicesTable) {
						buffer.append(scope.hiveAPedS());
						breakDownScopes = scopes;
					} else {
						buffer.append(networkDevicesTable).append(scope.historiedS(request, scopes)).append(breakDown.join());
						breakDownScopes = scope.scopesS;
					}
					Object[] columns = breakDown.columns(); 
					int columnCount=columns.length;
					for (Map.Entry<MetricTable, Map<Object, MetricMapping>> entry1 : tables.entrySet()) {
						MetricTable table = entry1.getKey();
						Map<?, MetricMapping> propertyMap = entry1.getValue();

						sum(propertyMap, table, buffer, groupBy, time);
						
						try (PreparedStatement ps = prepare(request, connection)) {
							// Binds the break-down scopes together with the request start time,
							// the sample size and the end time.
							prepare(breakDownScopes, ps, request.getStartTime().longValue(), MetricsDataList.this.sample, request.getEndTime().longValue());
							if(logger.isDebugEnabled()){
								logger.debug("Metrics.respond(), networkDevicesBreakDowns statement="+sql);
							}
							try (ResultSet rs = ps.executeQuery()) {
								resultsBreakDown(rs, propertyMap, request,
										table, columns, columnCount, table2Count, totalCount);
							}
						}
						
					}
				}
			}

			// all device break down
			if (null != breakDowns) {
				for (Map.Entry<MetricTable, Map<Object, MetricMapping>> entry : breakDowns.entrySet()) {
					MetricTable table = entry.getKey();
					Map<?, MetricMapping> propertyMap = entry.getValue();

					// breakDown() builds the SQL, and the statement is then bound with start,
					// sample and end.
					breakDown(propertyMap, table, time);
					try (PreparedStatement ps = prepare(request, connection)) {
						prepare(ps, request.getStartTime().longValue(),
								MetricsDataList.this.sample,
								request.getEndTime().longValue());
						logger.debug("Metrics.respond(), networkDeviceBreakDowns statement="+ps.toString());
						try (ResultSet rs = ps.executeQuery()) {
							resultsBreakDown(rs, propertyMap, request, table);
						}
					}
				}
			}

			// This runs while the connection is still open. response is still null if data held no
			// tables.
			convertData(request, response, connection);
		}
		data = response;
		return this;
	}
	
	/**
	 * Returns a map from MAC address to host name for hive_ap rows whose owner equals domain. Any
	 * exception is printed, and the rows read so far are returned.
	 */
	protected Map<String, String> getAPInfo(Connection connection, long domain) {
		Map<String, String> apinfo = new HashMap<String, String>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("select macaddress,hostname from hive_ap where owner=" + domain);
			while (rs.next()) {
				apinfo.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		return apinfo;
	}

	protected void convertData(Request request, List<Map> response,
			Connection connection) throws Exception {

	}
	
}
