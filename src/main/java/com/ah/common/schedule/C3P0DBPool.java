package com.ah.common.schedule;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Settings of the worker (report-worker.properties, each key overridable by a system property of
 * the same name) and the c3p0 pool of connections to the report database.
 */
public class C3P0DBPool {

	private static final String SETTINGS = "report-worker.properties";

	/**
	 * Loaded when the class initialises; if the file cannot be read, the class cannot be used.
	 */
	private static final Properties properties = load();

	// created on first use, so system properties set before that still count
	private static ComboPooledDataSource dataSource;

	private static Properties load() {
		Properties settings = new Properties();
		try (InputStream in = C3P0DBPool.class.getClassLoader().getResourceAsStream(SETTINGS)) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("C3P0DBPool: cannot read " + SETTINGS, e);
		}
		return settings;
	}

	/**
	 * The system property of that name if set, else the value in the settings file.
	 */
	public static String getProperty(String key) {
		String value = System.getProperty(key);
		// A system property wins, so -Ddb.url=... overrides the file without editing it.
		return value != null ? value : properties.getProperty(key);
	}

	/**
	 * Above this many APs queries do not use the index tables.
	 */
	public static int getAPBigNumber() {
		// Parsed on every call; a missing key fails with NullPointerException at trim().
		return Integer.parseInt(getProperty("ap.number.big").trim());
	}

	/**
	 * At or below this many APs queries use the index tables.
	 */
	public static int getAPSmallNumber() {
		return Integer.parseInt(getProperty("ap.number.small").trim());
	}

	/**
	 * Synchronized so that concurrent first callers build a single pool.
	 */
	private static synchronized ComboPooledDataSource dataSource() throws SQLException {
		if (dataSource == null) {
			ComboPooledDataSource pool = new ComboPooledDataSource();
			try {
				// A veto here becomes a SQLException, the type callers already handle.
				pool.setDriverClass("org.postgresql.Driver");
			} catch (PropertyVetoException e) {
				throw new SQLException(e);
			}
			pool.setJdbcUrl(getProperty("db.url"));
			pool.setUser(getProperty("db.user"));
			pool.setPassword(getProperty("db.password"));
			pool.setMaxPoolSize(Integer.parseInt(getProperty("db.pool.max").trim()));
			// Assigned only once fully configured, so a failure above leaves it null and the next
			// call tries again.
			dataSource = pool;
		}
		return dataSource;
	}

	/**
	 * A pooled connection (a c3p0 proxy around a pgJDBC connection); close() gives it back.
	 */
	static Connection getConnection() throws SQLException {
		return dataSource().getConnection();
	}
}
