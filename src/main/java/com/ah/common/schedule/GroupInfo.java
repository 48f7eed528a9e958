/*
 * Mutable, serializable description of one rollup job, filled through setters and read by the
 * rollup code. CheckPreviousJob, for instance, matches the metric group, granularity, rollup mode
 * and time zone against recorded rollups. It also matches the domain, except in mode 2.
 */
package com.ah.common.schedule;

import java.io.Serializable;

/**
 * One rollup job: a metric group at a granularity (2 hour, 3 day, 4 week, 5 month, 8 fake data)
 * for a domain from a start time (epoch ms), by domain (rollup mode 1) or by time-zone offset (2).
 */
public class GroupInfo implements Serializable {

	/**
	 * Fixed so that serialized jobs stay compatible as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String metricGroup;
	private int granularity;
	private int rollupMode;
	private int damainID;
	private long startTime;
	/**
	 * APStartTime, APEndTime and timeZone have getters but no setters here. Any instance built
	 * through the constructor and setters keeps them at 0.
	 */
	private long APStartTime;
	private long APEndTime;
	private int timeZone;
	/**
	 * Filled in through setResult once the job has been run; it starts at 0.
	 */
	private int result;

	public GroupInfo() {
	}

	public String getMetricGroup() {
		return metricGroup;
	}

	public void setMetricGroup(String metricGroup) {
		this.metricGroup = metricGroup;
	}

	public int getGranularity() {
		return granularity;
	}

	public void setGranularity(int granularity) {
		this.granularity = granularity;
	}

	public int getRollupMode() {
		return rollupMode;
	}

	public void setRollupMode(int rollupMode) {
		this.rollupMode = rollupMode;
	}

	public int getDamainID() {
		return damainID;
	}

	public void setDamainID(int damainID) {
		this.damainID = damainID;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getAPStartTime() {
		return APStartTime;
	}

	public long getAPEndTime() {
		return APEndTime;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	@Override
	public String toString() {
		// Prints damainID under the label domain.
		return "GroupInfo[metricGroup=" + metricGroup + ", granularity=" + granularity + ", rollupMode=" + rollupMode
				+ ", domain=" + damainID + ", startTime=" + startTime + ", APStartTime=" + APStartTime
				+ ", APEndTime=" + APEndTime + ", timeZone=" + timeZone + ", result=" + result + "]";
	}
}
