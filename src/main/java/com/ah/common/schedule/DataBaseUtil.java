package com.ah.common.schedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Access to the report database through the C3P0DBPool pool.
 */
public class DataBaseUtil {

	/**
	 * Logs to the "quartzinfo" category.
	 */
	private static Log logger = LogFactory.getLog("quartzinfo");

	/**
	 * A pooled connection; the caller closes it.
	 */
	public static Connection getDBConnection() throws SQLException {
		return C3P0DBPool.getConnection();
	}

	/**
	 * Closes the connection if there is one; errors are logged.
	 */
	public static void closeConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			logger.error("DataBaseUtil.closeConnection()", e);
		}
	}

	/**
	 * Runs one statement; false (and a log line) when it fails.
	 */
	public static boolean executeSQL(String sql) {
		// try-with-resources closes the statement, then returns the connection to the pool, even
		// when execute throws.
		try (Connection connection = getDBConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
			return true;
		} catch (SQLException e) {
			logger.error("DataBaseUtil.executeSQL(): " + sql, e);
			return false;
		}
	}

	/**
	 * Runs a query with params bound to its ? in order; each row is an Object[] of the column
	 * values. Empty (and a log line) when it fails.
	 */
	@SuppressWarnings("rawtypes")
	public static List executeQuery(String sql, Object... params) {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection connection = getDBConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1; setObject leaves type mapping to the
				// driver.
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet results = statement.executeQuery()) {
				// The column count is read once and sets the length of every row array.
				int columns = results.getMetaData().getColumnCount();
				while (results.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = results.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			logger.error("DataBaseUtil.executeQuery(): " + sql, e);
			// Rows read before the failure are dropped, so callers cannot tell a failed query from
			// one with no rows.
			rows.clear();
		}
		return rows;
	}
}
