/*
 * Contract for a breakdown column. It supplies the column name and SQL, turns series rows into
 * keyed maps over a live Connection (which may throw SQLException), and holds settable field-key
 * and group-field names.
 */
package com.ah.nms.worker.report;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface RelationBreakDown{
	  public String getColumnName();
	  public String getColumnSQL();
	  public boolean useOldExpress();
	  public List<Map<Object, Map>> convert(Connection connection, List<Map> series) throws SQLException;
	  public Object getOriginal(Map<Object, Map> target);
	  public void setFieldKey(String fieldName);
	  public String getFieldKey();
	  public String getGroupField();
	  public void setGroupField(String groupField);
	}
