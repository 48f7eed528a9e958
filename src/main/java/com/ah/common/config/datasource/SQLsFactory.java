package com.ah.common.config.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Named SQL texts, from the resource sqls.properties.
 */
public class SQLsFactory {

	private static final String SQLS = "sqls.properties";

	private static final Properties sqls = new Properties();

	static {
		try (InputStream in = SQLsFactory.class.getClassLoader().getResourceAsStream(SQLS)) {
			// Loaded once when the class initialises; a failure here surfaces as
			// ExceptionInInitializerError on first use of the class.
			sqls.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("SQLsFactory: cannot read " + SQLS, e);
		}
	}

	/**
	 * The SQL registered under key, null when there is none.
	 */
	public static String getSQL(String key) {
		// Properties returns null for a key that is absent.
		return sqls.getProperty(key);
	}
}
