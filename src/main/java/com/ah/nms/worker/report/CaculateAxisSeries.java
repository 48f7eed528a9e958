/*
 * Runs the same primary-then-secondary sequence as AxisSeries, but keeps the reply of
 * getCaculatedAxis in caculatedResponse and leaves it out of the merge. Unlike the parent, each
 * secondary axis gets the full request through setRequest and the trimmed copy only through
 * respond. getWatchList turns the WATCHLIST text into an application filter.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;

import java.util.List;
import java.util.Map;

public abstract class CaculateAxisSeries extends AxisSeries {
	
	protected Response caculatedResponse;
	
	public String WATCHLIST = "";

	public CaculateAxisSeries() {

	}
	
	@Override
	public Response respond(MetricsRequest request) throws Exception {
		try {
			logger.info("AxisSeries.respond():" + request.toString());
			
			this.preparedMetrics(request.getMetrics());
			Axis primaryAxis = getPrimaryAxis();
			primaryAxis.setRequest(request);
			distinctedAxises = getNeededAxises(request);
			mainResponse = primaryAxis.respond(this.createRequest(request, primaryAxis));
			SeriesContent content = new SeriesContent();
			content.setMainResponse(this.mainResponse);
			Response response;
			//second step
			for(Axis axis :distinctedAxises){
				if(axis == primaryAxis) continue;
				axis.setRequest(request);
				if(axis instanceof ISeriesContext){
					((ISeriesContext)axis).setContent(content);
				}
				// Held apart from seriesResponse, so merge does not fold this reply into the
				// primary rows.
				if(axis == this.getCaculatedAxis()){
					caculatedResponse = axis.respond(createRequest(request, axis));
				}else{
					response = axis.respond(createRequest(request, axis));
					this.seriesResponse.put(axis, response);
				}
				
			}
			response = merge();
			
			if(response != null && response.data != null){
				this.convertAxisData(request, (List<Map>)response.data);
			}
			return response;
		} catch (Exception e) {
			logger.info(e);
			throw e;
		}
	}
	
	public abstract Axis getCaculatedAxis();
	
	
	/**
	 * WATCHLIST is inserted as-is inside the parentheses, so "x, y" yields " and application in (
	 * x, y ) "; an empty WATCHLIST returns " and 1 = 2 ", which matches no row.
	 */
	public String getWatchList(long owner){
		String where = "";
		//1. where filter
        String appString =" ( ";
        appString += WATCHLIST +" ) ";
        where += " and application in " + appString;
        
        if(WATCHLIST.length()<1)
        	return " and 1 = 2 ";
        else
        	return where;
	}

}
