/*
 * Abstract base for time-ordered row lists. respond() builds one statement per table that selects
 * the subclass's time field first, then every metric column except the time field, over the rows
 * for the request domain and time range. results() turns each row into a map keyed by the time
 * field name plus each property, and appends it to a shared response list. Every stored mapping
 * goes through metric(metric) first. Subclasses supply getTimeField and may use the convertData
 * hook.
 */
package com.ah.nms.worker.report.axis;

import com.ah.common.async.Response;
import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.Request;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class MetricsList extends Metrics {
	@Override
	protected char delimiter(){
		return ',';
	}
	
	protected abstract String getTimeField();
	
	protected String select(Request request, MetricTable table){
		// Putting the time field first makes it column 1, which results() reads directly.
		return "select " + getTimeField();
	}
	
	@Override
	protected void orderby() {
		// Newest rows come first.
		sql.append(" order by " + getTimeField() + " desc");
	}
	
	protected void from_where(MetricTable metricTable, Request request){
		// The range is half-open: a start of 1000 and an end of 2000 include 1000 and exclude
		// 2000. Domain and times are written into the text, not bound as parameters.
		sql.append(" from ").append(metricTable.table).append(" where owner="
				+ request.getDomain() + " and " + getTimeField() + ">="
				+ request.getStartTime() + " and " + getTimeField() + "<"
				+ request.getEndTime());
	}
	
	@Override
	protected void results(ResultSet rs, Map<?, MetricMapping> properties, Request request, MetricTable table)throws SQLException {
		
		if (null==response)
			response = new ListJAXB();
		while (rs.next()) {
			Map map = new MapJAXB();
			
			// Column 1 is stored under the time field's name.
			map.put(getTimeField(), rs.getObject(1));
			properties(1, map, rs, properties, request, table);
			response.add(map);
		}
	}
	
	@Override
	protected void properties(int index, Map properties, ResultSet rs, Map<?, MetricMapping> propertyMap, Request request, MetricTable table)throws SQLException{
		for (Map.Entry<?, MetricMapping> entry : propertyMap.entrySet()) {
			MetricMapping metric = entry.getValue(); 
			if (metric.field.equals(getTimeField())) {
				continue;
			}
			Object property = entry.getKey();
			metric = entry.getValue();
			index++;
			properties.put(property, metric.transform(rs.getObject(index),
					MetricsList.this.sample, table));
		}	
	}
		
	@Override
	protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object property, MetricMapping metric,Request request) {
		MetricTable metricTable = metric.getMetricTable()[0];
		Map<Object, MetricMapping> properties = new TreeMap<Object, MetricMapping>();
		// Stores the result of metric(metric) rather than the mapping as given.
		properties.put(property, (metric(metric)));
		Map<MetricTable, Map<Object, MetricMapping>> metrics = new IdentityHashMap<MetricTable, Map<Object, MetricMapping>>();
		metrics.put(metricTable, properties);					
		return metrics;
	}

	@Override
	protected boolean metric(Map<MetricTable, Map<Object, MetricMapping>> metrics, Object property, MetricMapping metric, Request request) {
		MetricTable metricTable = metric.getMetricTable()[0];
		Map<Object, MetricMapping> properties = metrics.get(metricTable);
		if (null == properties)
			metrics.put(metricTable, properties = new TreeMap<Object, MetricMapping>());
		properties.put(property, (metric(metric)));			
		return false;		
	}

	
	@Override
	public Response respond(Request request, Object vHMdomain) throws Exception {
		try (Connection connection = Connections.connectByHost("DataSource|report|read", new Object[]{vHMdomain})) {
			Map<MetricTable, Map<Object, MetricMapping>> metrics = (Map) data;
			for(Map.Entry<MetricTable, Map<Object, MetricMapping>> entry : metrics.entrySet()){
				MetricTable table = entry.getKey();
				// Each table starts a fresh statement.
				sql = new StringBuilder(select(request, table));
				char delimiter = delimiter();
				Map<?, MetricMapping> properties = entry.getValue();	

				// the time field is already selected first
				for (Map.Entry<?, MetricMapping> field: properties.entrySet()) {
					// This must stay consistent with the skip in properties().
					if (!field(field).equals(getTimeField()))
						sql.append(delimiter).append(field(field)+" ").append(fieldAlias(field));
				}
				from_where(table, request);
				group();
				PreparedStatement ps = null;
				try {
					ps = prepare(request, connection);
					logger.debug("Metrics.respond(), query statement="+ps.toString());
					ResultSet rs = ps.executeQuery();
					results(rs, properties, request, table);
					rs.close();
				} catch (Throwable t) {
					t.printStackTrace();
					throw t;
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch(Exception e) { }
					}
				}
			}
			convertData(request, connection); 
		}
		data = response;
		return this;
	}

	/**
	 * Default does nothing. It is called once, after all tables, while the connection is still
	 * open.
	 */
	protected void convertData(Request request, Connection connection) {}
}
