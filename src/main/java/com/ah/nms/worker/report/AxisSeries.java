/*
 * Answers a request that spans several axes. The primary axis is asked first, then each other axis
 * that defines a requested metric, and each one receives a copy of the request trimmed to its own
 * metrics. Axes implementing ISeriesContext get a SeriesContent holding the primary response, so
 * the primary must answer before the rest. merge folds each secondary row list into the primary
 * rows whose seriesKeys values all match, adding only the columns those rows lack. convertAxisData
 * then lets subclasses rewrite the merged rows.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AxisSeries extends Axis implements ISeries{
	
	
	protected Response mainResponse;
	protected Map<Axis,Response> seriesResponse = new HashMap<Axis,Response>();
	protected Map<Axis,Request> seriesRequest = new HashMap<Axis,Request>();
	
	protected List<Axis> distinctedAxises = new ArrayList<Axis>();  
	
	public AxisSeries(){
		super();
	}
	@Override
	public List<Axis> getSeries() {
		return new ArrayList<Axis>();
	}
	
	@Override
	public Response merge() {
		// When the primary response holds no row list, nothing is merged and it is returned
		// unchanged.
		Object data = mainResponse.data;
		if(!(data instanceof Response.ListJAXB)){
			return mainResponse;
		}
		
		Collection<Response> respList = seriesResponse.values();
		
		for(Response resp :respList){
			mergeResponse(resp);
		}
		
		return mainResponse;
	}
	
	private void mergeResponse(Response subResponse){
		// With the default empty seriesKeys, no rows are merged.
		if(seriesKeys().isEmpty()) return;
		
		Object data = subResponse.data;
		if(!(data instanceof Response.ListJAXB)){
			return ;
		}
		Response.ListJAXB rowList = (Response.ListJAXB)data;
		
		Response.ListJAXB  mainRespRow = (Response.ListJAXB)mainResponse.data;
		
		for(Object row :rowList){
			if(!(row instanceof Map)){
				continue;
			}
			// Each sub row is checked against every primary row, so one sub row can fill several
			// primary rows that share its key values.
			for(Object mainRow :mainRespRow){
				mergeRow((Map)row,(Map)mainRow);
			}
		}
	}
	
	private void mergeRow(Map subRow, Map mainRow){
		boolean same = true;
		for(String key :seriesKeys()){
			Object subKeyValue = subRow.get(key);
			Object mainKeyValue = mainRow.get(key);
			// A missing or null key value matches only a missing or null one.
			if(!java.util.Objects.equals(mainKeyValue, subKeyValue)){
				same = false;
				break;
			}
		}
		
		if(same){
			doMergeRow(subRow,mainRow);
		}
	}
	
	/**
	 * Primary values win on conflicts: with key ssid, main {ssid: a, bytes: 10} and sub {ssid: a,
	 * bytes: 7, users: 3} become {ssid: a, bytes: 10, users: 3}.
	 */
	private void doMergeRow(Map subRow,Map mainRow){
		Set<Object>keyList = subRow.keySet();
		for(Object key :keyList){
			if(!mainRow.containsKey(key)){
				mainRow.put(key, subRow.get(key));
			}
		}
	}

	@Override
	public Response respond(MetricsRequest request) throws Exception {
		try {
			logger.info("AxisSeries.respond():" + request.toString());
			this.preparedMetrics(request.getMetrics());
			this.setRequest(request);
			Axis primaryAxis = getPrimaryAxis();
			primaryAxis.setRequest(request);
			distinctedAxises = getNeededAxises(request);
			this.mainResponse = primaryAxis.respond(this.createRequest(request, primaryAxis));
			SeriesContent content = new SeriesContent();
			content.setMainResponse(this.mainResponse);
			Response response;
			//second step
			for(Axis axis :distinctedAxises){
				// Compared by identity, because the primary axis already answered before this
				// loop.
				if(axis == primaryAxis) continue;
				
				if(axis instanceof ISeriesContext){
					((ISeriesContext)axis).setContent(content);
				}
				MetricsRequest axisRequest = this.createRequest(request, axis);
				axis.setRequest(axisRequest);
				axis.preparedMetrics(axisRequest.getMetrics());
				response = axis.respond(axisRequest);
				this.seriesResponse.put(axis, response);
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
	
	/**
	 * A hook that receives the merged rows; the default leaves them unchanged.
	 */
	protected void convertAxisData(Request request,List<Map> response){
		//exceptional axis must overwrite this method
	}
	
	@Override
	public List<String> seriesKeys() {
		return new ArrayList<String>();
	}
	@Override
	public abstract Axis getPrimaryAxis();
	
	/**
	 * Each requested metric adds, at most once, the first axis in getSeries order whose mapping
	 * defines it. Metrics that no series axis defines add nothing, and the default empty getSeries
	 * yields no extra axes.
	 */
	protected List<Axis> getNeededAxises(MetricsRequest request){
		

		List<Axis> series = getSeries();
		
		List<Axis> needed = new ArrayList<Axis>();
		
		Map<String,Byte> requestMap = request.getMetrics();
		
		for(Map.Entry<String,Byte> entry :requestMap.entrySet()){
			String fieldKey = entry.getKey();
			for(Axis axis :series){
				Map<?,MetricMapping> axisMapping = axis.metrics();
				if(axisMapping.containsKey(fieldKey)){
					if(needed.contains(axis)) break;
					
					needed.add(axis);
					break;
				}
				
			}
			
		}
		
		return needed;
	}
	
	/**
	 * Keeps only the request metrics that this axis defines, together with their breakdown bytes.
	 */
	protected MetricsRequest createRequest(MetricsRequest request,Axis axis){
		Map<String,Byte> requestMap = request.getMetrics();
		MetricsRequest axisRequest = (MetricsRequest)request.clone();
		axisRequest.getMetrics().clear();
		Map<?,MetricMapping> axisMap = axis.metrics();
		for(Map.Entry<?, MetricMapping> entry :axisMap.entrySet()){
			Object key = entry.getKey();
			if(requestMap.containsKey(key)){
				axisRequest.getMetrics().put(key.toString(), requestMap.get(key));
			}
		}
		
		return axisRequest;
	}
	
	protected Metrics metrics(Request request) {
		return new MetricsTop();
	}
	
	
	
	
}
