package com.ah.common.config.datasource;

import com.ah.common.schedule.DataBaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections to the data sources named "DataSource|database|mode".
 */
public class Connections {

	/**
	 * A pooled connection to the report database. There is one database host, so the host keys
	 * (domain, memory level, index use) choose nothing; the caller closes the connection.
	 */
	public static Connection connectByHost(String dataSource, Object... hostKeys) throws SQLException {
		// The data source name is not consulted either; every call takes a connection from the one
		// pool.
		return DataBaseUtil.getDBConnection();
	}
}
