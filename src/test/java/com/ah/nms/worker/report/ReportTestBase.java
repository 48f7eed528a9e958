/*
 * Prepares a PostgreSQL database and an in-VM JMS session once, then gives subclasses helpers to
 * run SQL, send a report request and parse the reply. database runs before any test and sets
 * db.url before any request is sent. emptyTables runs before each subclass's own @Before method.
 * ask builds a TextMessage on the shared session, passes it to Service.work and wraps the text
 * answer in a Reply, whose parsed value tree rows and row read.
 */
package com.ah.nms.worker.report;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Loads the schema into a fresh database (report_test), points the worker's settings at it and
 * empties every table before each test; asks Service.work with request XML in a JMS message.
 */
public abstract class ReportTestBase {

	static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * Can be overridden with the test.db system property.
	 */
	static final String DB = System.getProperty("test.db", "report_test");
	static QueueSession session;

	@BeforeClass
	public static void database() throws Exception {
		// @BeforeClass runs again for each subclass. A non-null session shows the database was
		// already built in this JVM, so later classes reuse it and rely on emptyTables.
		if (session != null) {
			return;
		}
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
				Statement s = c.createStatement()) {
			// with (force) drops the database even while other sessions are still connected to it.
			s.execute("drop database if exists " + DB + " with (force)");
			s.execute("create database " + DB);
		}
		System.setProperty("db.url", SERVER + DB);
		// The path is relative, so tests must run from the project root.
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8);
		sql(schema);
		// Non-persistent broker without JMX, living inside this JVM.
		session = new ActiveMQConnectionFactory("vm://test?broker.persistent=false&broker.useJmx=false")
				.createQueueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@Before
	public void emptyTables() throws Exception {
		// Truncates each public table in turn inside a DO block, so no test sees another test's
		// rows, while the schema itself stays.
		sql("do $$ declare t text; begin for t in select tablename from pg_tables where schemaname = 'public' "
				+ "loop execute 'truncate ' || t; end loop; end $$");
	}

	static void sql(String... statements) throws Exception {
		// Opens a new connection per call with JDBC's default auto-commit. Each statement is
		// committed as it runs, and if one fails, the earlier ones stay applied.
		try (Connection c = DriverManager.getConnection(SERVER + DB, "postgres", ""); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	static List<Object[]> query(String sql) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(SERVER + DB, "postgres", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				// JDBC column indexes start at 1.
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The reply of Service.work to a request (the inner XML of a data element). */
	static Reply ask(String request) throws Exception {
		TextMessage message = session.createTextMessage("<data>" + request + "</data>");
		return new Reply(((TextMessage) new Service().work(message, session, null)).getText());
	}

	/** A request's metrics element: each alias without a breakdown. */
	static String metrics(String... aliases) {
		StringBuilder xml = new StringBuilder("<metrics>");
		for (String alias : aliases) {
			xml.append("<entry><key>").append(alias).append("</key><value>0</value></entry>");
		}
		return xml.append("</metrics>").toString();
	}

	/** The reply's row whose column has the value. */
	static Map<Object, Object> row(Reply reply, String column, Object value) {
		for (Map<Object, Object> row : reply.rows()) {
			// Equality uses the value's own type, so an Integer matches a cell parsed as int but
			// not one parsed as long. The first matching row wins.
			if (value.equals(row.get(column))) {
				return row;
			}
		}
		throw new AssertionError("no row with " + column + "=" + value + " in " + reply.xml);
	}

	static class Reply {
		final String xml;
		int code;
		String message;
		Object data;

		Reply(String xml) throws Exception {
			this.xml = xml;
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				switch (n.getNodeName()) {
				// Children other than code, message and data are ignored, and without a code
				// element code stays 0.
				case "code": code = Integer.parseInt(n.getTextContent()); break;
				case "message": message = n.getTextContent(); break;
				case "data": data = value((Element) n); break;
				}
			}
		}

		@SuppressWarnings("unchecked")
		List<Map<Object, Object>> rows() {
			// Unchecked cast: data must have parsed to a list of maps. A reply without data gives
			// null.
			return (List<Map<Object, Object>>) data;
		}

		static Object value(Element e) {
			String text = e.getTextContent();
			// getAttribute returns an empty string when the attribute is missing, which falls to
			// the default and yields the text.
			switch (e.getAttribute("type")) {
			case "null": return null;
			case "int": case "short": case "byte": return Integer.valueOf(text);
			case "long": case "date": return Long.valueOf(text);
			case "double": case "float": case "decimal": return Double.valueOf(text);
			case "boolean": return Boolean.valueOf(text);
			case "list":
				List<Object> list = new ArrayList<>();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					// Every child is cast to Element, so the reply must have no whitespace text
					// between elements.
					list.add(value((Element) n));
				}
				return list;
			case "map":
				Map<Object, Object> map = new LinkedHashMap<>();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					// Each map entry's first child is its key and its last child is its value.
					map.put(value((Element) n.getFirstChild()), value((Element) n.getLastChild()));
				}
				return map;
			default: return text;
			}
		}
	}
}
