/*
 * Carries what a break-down result handler reads, in one mutable bean: the result set, the metric
 * mappings, the metric table, the request, the primary-key column name and the BreakDown. Setters
 * only store the reference they are given and check nothing. A getter returns null for any field
 * that has not been set.
 */
package com.ah.nms.worker.report.axis;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.BreakDown;

import java.sql.ResultSet;
import java.util.Map;

/**
 * What a break-down result handler needs: the rows, the metrics and the request they answer.
 */
public class BreakDownContext {

	private ResultSet resultSet;
	/**
	 * The key type is a wildcard, so code holding this map can read mappings but cannot put
	 * entries except with a null key.
	 */
	private Map<?, MetricMapping> fields;
	private MetricTable metric;
	private Request request;
	private String primaryKey;
	private BreakDown breakDown;

	public ResultSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public Map<?, MetricMapping> getFields() {
		return fields;
	}

	public void setFields(Map<?, MetricMapping> fields) {
		this.fields = fields;
	}

	public MetricTable getMetric() {
		return metric;
	}

	public void setMetric(MetricTable metric) {
		this.metric = metric;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public BreakDown getBreakDown() {
		return breakDown;
	}

	public void setBreakDown(BreakDown breakDown) {
		this.breakDown = breakDown;
	}
}
