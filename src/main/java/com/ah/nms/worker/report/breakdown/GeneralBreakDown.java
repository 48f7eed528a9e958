/*
 * Converts result rows into maps keyed by the break-down column's value, each entry holding a
 * display name and the measured field. Rows can be split into separate maps by an optional group
 * field. getOriginal then sums, or averages, the field across one such map. Subclasses customise
 * the name through getNameValue and may load lookup data into the extra map before calling
 * convert; both convert and getOriginal read the field key set beforehand.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.common.async.Response;
import com.ah.nms.worker.report.RelationBreakDown;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralBreakDown implements RelationBreakDown {

	/**
	 * Key under which each entry's display name is stored.
	 */
	public static final String NAME = "name";

	private String columnName;

	private String key;

	private boolean useOldExpress;

	private boolean isAverage;

	/**
	 * Lookup data that subclasses set before convert; it is handed to getNameValue for every row
	 * and stays null unless a subclass sets it.
	 */
	private Map extraMap;

	private String groupField;

	public GeneralBreakDown(String columnName) {
		this(columnName, true);
	}

	public GeneralBreakDown(String columnName, boolean useOldExpress) {
		this(columnName, useOldExpress, false);
	}

	public GeneralBreakDown(String columnName, boolean useOldExpress, boolean isAverage) {
		this.columnName = columnName;
		this.useOldExpress = useOldExpress;
		this.isAverage = isAverage;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List<Map<Object, Map>> convert(Connection conn, List<Map> datas) throws SQLException {

		// datas must be non-null here; the subclasses that accept null check it themselves before
		// calling this.
		List<Map<Object, Map>> ret = new Response.ListJAXB();
		if (datas.size() == 0) {
			return ret;
		}
		// LinkedHashMap keeps groups in the order their first row appeared, so the output order
		// follows the input.
		Map<Object, Map<Object, Map>> cache = new LinkedHashMap<Object, Map<Object, Map>>();
		Map<Object, Map> mapRow;
		for (Map data : datas) {
			// Without a group field all rows share one bucket, so the result is a single map.
			Object rowKey = "default_key";
			if (getGroupField() != null) {
				// 看此份数据属于哪一个 key
				rowKey = data.get(getGroupField());
			}
			mapRow = cache.get(rowKey);
			if (mapRow == null) {
				mapRow = new Response.MapJAXB();
				cache.put(rowKey, mapRow);
			}
			Object columnValue = data.get(getColumnName());
			
			Map mapInner = new Response.MapJAXB();
			mapInner.put(NAME, getNameValue(data, getExtraMap()));
			mapInner.put(getFieldKey(), data.get(getFieldKey()));
			// A later row with the same column value in the same group replaces the earlier entry.
			mapRow.put(columnValue, mapInner);
		}
		// Example: group field "ap" with rows for A and B gives [{A: {...}}, {B: {...}}]; without
		// a group field the result is one map holding every column value.
		if (getGroupField() != null) {
			// 有 key 的，返回时要加上 key 值
			for (Object rowKey : cache.keySet()) {
				Map<Object, Map> map = new Response.MapJAXB();
				map.put(rowKey, cache.get(rowKey));
				ret.add(map);
			}
		} else {
			ret.addAll(cache.values());
		}
		return ret;
	}

	@SuppressWarnings("rawtypes")
	protected Object getNameValue(Map data, Map extra) {
		return (String) data.get(getColumnName());
	}

	protected Map getExtraMap() {
		return extraMap;
	}

	protected void setExtraMap(Map extraMap) {
		this.extraMap = extraMap;
	}

	/**
	 * @return the columnName
	 */
	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public boolean useOldExpress() {
		return useOldExpress;
	}

	@Override
	public String getColumnSQL() {
		return getColumnName();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Object getOriginal(Map<Object, Map> row) {
		if (row == null) {
			return 0;
		}
		// 这里统一用 double 来进行累加，结果保留两位小数
		double ret = 0d;
		boolean decimals = false;
		Object object;
		for (Map data : row.values()) {
			object = data.get(getFieldKey());
			ret += Double.parseDouble(object.toString());
			// A single Double value is enough to keep two decimals in the result.
			decimals |= object instanceof Double;
		}
		// Example: values 1, 2 and 2 with isAverage give (long) 500 / 3 = 166 by long division,
		// then 1.66.
		if (isAverage && row.size() != 0) {
			// 需要平均值时，按行数取平均
			return (long) (100 * ret) / row.size() / (100d);

		} else {
			// Truncates toward zero to two decimals, e.g. 3.149 becomes 3.14; whole-number values
			// give a whole-number total.
			if (decimals) {
				return (long) (ret * 100) / 100d;
			}
			// Integer-only input: values 3 and 4 give 700 / 100 = 7 as a long.
			return (long) (ret * 100) / 100l;
		}
	}

    /**
     * @param key the key to set
     */
    @Override
    public void setFieldKey(String key) {
        this.key = key;
    }

	/* (non-Javadoc)
	 * @see com.ah.nms.worker.report.RelationBreakDown#getFieldKey()
	 */
	@Override
	public String getFieldKey() {
		return key;
	}

	@Override
	public String getGroupField() {
		return groupField;
	}

	@Override
	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}

}
