/*
 * Gives an implementer the SeriesContent it is to work with.
 */
package com.ah.nms.worker.report;

public interface ISeriesContext{
	 public void setContent(SeriesContent content);
}
