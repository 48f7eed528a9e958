/*
 * Buckets rows into fixed-size time samples. The select computes the sample number as (TimeStamp -
 * start) / sample and groups by it. properties(rs) places each row's map at the list position
 * equal to its sample number, so response index i always holds sample i. With start 1000 and
 * sample 300, a row at TimeStamp 1650 lands at index 2 when the division truncates.
 */
package com.ah.nms.worker.report.axis;

import com.ah.common.async.Response;
import com.ah.common.util.iterable.CollectionX;
import com.ah.nms.service.report.Request;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class MetricsOverTime extends Metrics {

	@Override
	protected String select(){
		return "select (TimeStamp - ?) / ? as sample";
	}
	
	@Override
	protected char delimiter(){
		return ',';
	}	
	
	@Override
	protected void group(String... columns){
		sql.append(" group by sample");
		append(",", columns);
	}
	
	@Override
	protected int prepare(Iterable scopes,PreparedStatement ps, long start, int sample) throws SQLException{
		// Fills the two placeholders in select(). Scope parameters are then bound after position
		// 2.
		ps.setLong(1, start);
		ps.setInt(2, sample);

		return prepare(scopes,ps, 2);
	}

	@Override
	protected final Map properties(ResultSet rs) throws SQLException {
		Map properties;
		// Returns null at the end of the result set, which ends the loop in results().
		if (!rs.next())
			return null;
		int index = rs.getInt(1);
		if (null==response) {
			properties = new MapJAXB(); 
			// creates the response list and places the map at the sample index
			CollectionX.add(index, properties, response = new ListJAXB());
		} else if (response.size()<=index){
			CollectionX.add(response, response.size(), index, properties = new MapJAXB());
		} else {
			// An empty slot gets a new map. An existing map is reused, so rows for the same sample
			// from different tables merge into one map.
			if (null == (properties = response.get(index)))
				response.set(index, properties = new MapJAXB());
		}
		return properties;
	}
	
	@Override
	protected void results(ResultSet rs, Map<?, MetricMapping> properties, Request request, MetricTable table) throws SQLException {
		Map map;
		while (null != (map = properties(rs))) {
			// The metric columns start after column 1, the sample number.
			properties(1, map, rs, properties, request, table);
		}
	}
}
