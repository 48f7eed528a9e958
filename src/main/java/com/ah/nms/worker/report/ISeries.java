/*
 * A set of chart series with a primary axis, keys, and a merge that returns a Response.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;

import java.util.List;

public interface ISeries
{
    public List<Axis> getSeries();

    public Axis getPrimaryAxis();
    
    public List<String> seriesKeys();

    public Response merge();
}
