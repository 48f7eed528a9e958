/*
 * Base for relation break-downs that count distinct values. It holds the column, field key and
 * optional group field, and renders the column as "distinct <column>" so each value is selected
 * once. getOriginal then reports how many rows came back.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.RelationBreakDown;

import java.util.List;
import java.util.Map;

public abstract class CountDistinctBreakDown implements RelationBreakDown {

	private String			columnName;
	private boolean			useOldExpress;
	private String			key;
	private String groupField;

	/**
	 * Leaves every field unset and useOldExpress false, so getColumnSQL yields "distinct null"
	 * unless getColumnName is overridden.
	 */
	public CountDistinctBreakDown() {}

	/**
	 * Defaults useOldExpress to false, whereas GeneralBreakDown's one-argument constructor passes
	 * true.
	 */
	public CountDistinctBreakDown(String columnName) {
		this(columnName, false);
	}

	public CountDistinctBreakDown(String columnName, boolean useOldExpress) {
		this.columnName = columnName;
		this.useOldExpress = useOldExpress;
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
		return "distinct " + getColumnName();
	}

	@SuppressWarnings("rawtypes")
	public Object getOriginal(List<Map> datas) {
		// Null counts as no rows; an empty list also gives 0.
		if (datas == null) {
			return 0;
		}
		return datas.size();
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
