/*
 * Builds break-downs that group by one level of a device's topology-group path in its history
 * record, joined to map_node for that level's map name. A static block precomputes one anonymous
 * break-down for each level from 1 to 127. The breakDowns helpers return a slice of that list,
 * sized either by the domain's current depth or by the levels below a given topology group, using
 * queries run on a report read connection.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.common.config.datasource.Connections;
import com.ah.common.config.datasource.SQLsFactory;
import com.ah.common.util.iterable.ArrayX;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.BreakDown;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * topologygroup
 */
public abstract class Topology extends BreakDown {
    
	@Override
	public String tables() {
		return ", map_node, network_device_history";
	}
	
	@Override
	public Object[] columns() {
		return COLUMNs;
	}
    
    private static final Object[] COLUMNs = new Object[] { null, "name" };
    
    /**
     * Cuts the builder back to its prefix ending at the opening bracket and writes the new level
     * and closing bracket, turning "...[1], ..." into "...[2]".
     */
    private static void append(StringBuilder buffer, int length, int index) {
    	buffer.setLength(length);
    	buffer.append(index).append(']');
    }
    
    /**
     * Returns the break-downs for levels index+1 through size, e.g. (0, 3) gives levels 1 to 3;
     * index and size must lie within 0..127 with index not above size, or subList throws.
     */
    public static List<BreakDown> breakDowns(int index, int size) {
    	return size == index ? Collections.<BreakDown>emptyList() : BREAK_DOWNs.subList(index, size);
    }
    
    private static final List<BreakDown> BREAK_DOWNs = new ArrayList<BreakDown>();
    
    private static final String GROUP = "network_device_history.TopologyGroup[1]";
    
    private static final String JOIN = " and map_node.id = network_device_history.TopologyGroup[1]";
    
    /**
     * Prefix lengths up to and including the opening bracket, so append replaces only the level
     * number and bracket.
     */
    private static final int 
    LENGTH = GROUP.length() - 2, 
    JOIN_LENGTH = JOIN.length() - 2;
    
    // one break-down per topology level, TopologyGroup[1] .. TopologyGroup[127]
    static {
    	StringBuilder buffer = new StringBuilder(GROUP), join = new StringBuilder(JOIN);
    	int index = 1;
    	while (true) {
    		// count is the bare level column; group adds the map name and node columns, and that
    		// suffix stays in the builder until append truncates it.
    		final String count = buffer.toString(), group = buffer
    		.append(", map_node.mapName, map_node.apid")
    		.toString();
    		final String joinValue = join.toString();
    		BREAK_DOWNs.add(new Topology() {

				@Override
				public String breakDownKey() {
					return "TopologyGroup";
				}

				@Override
				public String groupBy() {
					return group;
				}

				@Override
				public String countGroupBy() {
					return count;
				}

				@Override
				public String join() {
					return joinValue;
				}
    		});
    		// Stops after level 127, so the list holds 127 entries, with index 0 for level 1.
    		if (127 == index) {
    			break;
    		}
    		++index;
    		append(buffer, LENGTH, index);
    		append(join, JOIN_LENGTH, index);
    	}
    }

	static List<BreakDown> breakDowns(PreparedStatement statement, long domain) throws SQLException {
		statement.setLong(1, domain);
		try (
				ResultSet results = statement.executeQuery()
		) {
			// No row yields null rather than an empty list; otherwise the first column is the
			// depth, and levels 1 to that depth are returned.
			return results.next() ? breakDowns(0, results.getInt(1)) : null;
		}
	}
    
    /**
     * Opens a read connection for vHM, runs the current-depth query for the domain, and closes
     * both the statement and the connection before returning.
     */
    public static List<BreakDown> breakDowns(Object vHM, Request request, long domain) throws Exception {
    	try (
            Connection connection = Connections.connectByHost("DataSource|report|read", new Object[]{vHM})) {
    		try (
    			PreparedStatement statement = connection.prepareStatement(SQLsFactory.getSQL("SQL.TopologyDepthNow"))) {
    			return breakDowns(statement, domain);
    		}
    	}
    }
    
    static List<BreakDown> breakDowns(long topology, PreparedStatement statement) throws SQLException {
    	statement.setLong(1, topology);
    	try (
    			ResultSet results = statement.executeQuery()
    	) {
    		if (!results.next()) {
    			return null;
    		}
    		// The query's first column must be a bigint array, since it is cast to Long[] and
    		// unboxed into groups.
    		Long[] array = (Long[])results.getArray(1).getArray();
    		long[] groups = new long[array.length];
    		for (int i = 0; i < array.length; ++i) {
    			groups[i] = array[i];
    		}
    		// With the position p that ArrayX.index returns, levels p+2 through the path length
    		// are returned, e.g. p = 1 in a 4-element path gives levels 3 and 4.
    		return breakDowns(1 + ArrayX.index(topology, groups), groups.length);
    	}
    }

    /**
     * Looks up the levels below the given topology group with the remaining-depth query, on a read
     * connection that is closed before returning.
     */
    public static List<BreakDown> breakDowns(Request request, long topology, Object vHM) throws Exception {
    	try (
            Connection connection = Connections.connectByHost("DataSource|report|read", new Object[]{vHM})) {
    		try (
    			PreparedStatement statement = connection.prepareStatement(SQLsFactory.getSQL("SQL.TopologyDepthRemainingNow"))) {
    			return breakDowns(topology, statement);
    		}
    	}
    }
    
}
