/*
 * Builds a time-series report of the network devices by joining two axes: a basic time axis, and
 * an axis giving top-application bytes per second for each timestamp. The series list is filled
 * once, when getSeries is first called. respond asks each needed axis for its data and stores each
 * response in seriesResponse. It then folds all rows that share a timestamp into one map. The
 * application axis first runs a nested BandwidthApplicationAxis query to learn which applications
 * count as top, and it limits its own rows to those applications.
 */
package com.ah.nms.worker.report.axis.time;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.axis.app.BandwidthApplicationAxis;
import com.ah.nms.worker.report.breakdown.ApplicationAggregationBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkDevicesOverTime extends AxisSeries {
	public static final  String NAME = "time";
	@Override
	public Axis getPrimaryAxis() {
		// No primary axis is supplied; every value comes from the axes that getSeries returns.
		return null;
	}

	public String getAxisName() {
		return NAME;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Axis> getSeries() {
		// The list is filled on the first call only, so later calls return the same two axes in
		// the same order.
		if (series.isEmpty()){
			series.add(new NetworkDevicesBasicTimeAxis());
			series.add(new Axis() {
				// This map belongs to the anonymous axis and is filled by metrics() the first time
				// it is called.
				Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
				@Override
				protected Map<?, MetricMapping> metrics() {
					if (mapping.isEmpty()) {
						// Each rate divides the summed byte counts by the summed seconds, and the
						// case expression gives 0 when no seconds were collected. Only the total
						// mapping passes "bytes" as an extra argument.
						mapping.put(TOP_APPLICATION_TOTAL, new MetricMapping(FIELD_TOP_APPLICATION_TOTAL, "bytes", true, new ApplicationAggregationBreakDown(
								"application", true), true, TABLE));
						mapping.put(TOP_APPLICATION_24, new MetricMapping(FIELD_TOP_APPLICATION_24, true, new ApplicationAggregationBreakDown(
								"application", true), true, TABLE));
						mapping.put(TOP_APPLICATION_5, new MetricMapping(FIELD_TOP_APPLICATION_5, true, new ApplicationAggregationBreakDown(
								"application", true), true, TABLE));
						mapping.put(TOP_APPLICATION_WIRED, new MetricMapping(FIELD_TOP_APPLICATION_WIRED, true, new ApplicationAggregationBreakDown(
								"application", true), true, TABLE));

					}
					return mapping;
				}
				// Gives the inner MetricsTop a way to reach this axis's mapping, which its orderby
				// uses.
				protected Map<?, MetricMapping> getAxisMetrics() {
					return this.metrics();
				}

				@Override
				protected Metrics metrics(Request request) {
					return new MetricsTop(){
						@Override
						protected List<String> groupByFields(MetricTable metric) {
							this.getRequest();
							String timeField="timestamp";
							List<String> lst=new ArrayList<String>();
							lst.add(timeField);
							return lst;
						}
						@Override
						protected String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
							return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
						}
						@Override
						protected void orderby() {
							// A field order in the request takes precedence; otherwise rows are
							// sorted by ascending time.
							if (Utils.hasOrderField(this.getRequest())) {
								sql.append(Utils.getOrderbyString(getAxisMetrics(), (MetricsRequest)this.getRequest()));
							}else{
								sql.append(" order by "+this.getTimeField()+" asc ");
							}
						}

						@Override
						protected String getExtraWhere(Connection connection, Request request, MetricTable metric) throws Exception {
							// Finds the top applications with a nested query on a clone of the
							// request whose metrics hold only "bytes" mapped to 0. The caller's
							// own request is left as it was.
							BandwidthApplicationAxis axis = new BandwidthApplicationAxis();
							Map<String, Byte> map = new HashMap<String, Byte>();
							map.put("bytes", (byte)0);
							MetricsRequest newRequest = (MetricsRequest)((MetricsRequest)request).clone();
							newRequest.setMetrics(map);
							Response res =axis.respond(newRequest);
							if (res != null && res.data != null && ((List<?>)res.data).size() != 0) {
								List<Map> datas = (List<Map>)res.data;
								// For returned applications 12 and 40 the result is " and
								// application in(12,40) ".
								StringBuffer sb = new StringBuffer(" and application in(");
								for (Map<?, ?> data : datas) {
									sb.append(data.get("application") + ",");
								}
								// Removes the trailing comma after the last application.
								sb.deleteCharAt(sb.length() - 1);
								sb.append(") ");
								return sb.toString();
							}else {
								// When there are no top applications, this always-false condition
								// makes the query return no rows rather than every application.
								return " and 1=2 ";
							}
						}

						@Override
						protected void convertData(Request request, List<Map> response, Connection connection) throws Exception{
							if (response != null) {
								for(Map map: response) {
									// When a row has timelocal, that value replaces timestamp
									// before convertTimeData runs with the outer axis name "time".
									if (map.get("timelocal") != null) {
										map.put("timestamp", map.get("timelocal"));
									}
								}
								Utils.convertTimeData(request, response, NetworkDevicesOverTime.this.getAxisName());
							}
						}
					};
				}

			});
		}
		return series;
	}
	@Override
	public Response respond(MetricsRequest request) throws Exception {
        logger.info("Axis.respond(): " + request.toString());
        // Each needed axis gets its own request from createRequest, and its response is stored
        // under that axis in seriesResponse.
        List<Axis> axiss=getNeededAxises(request);
        for (Axis axis : axiss) {
			Response response=axis.respond(this.createRequest(request,axis));
			seriesResponse.put(axis, response);
		}
        String timeField= "timestamp";
		Iterator<Response> it=seriesResponse.values().iterator();
		Response response=new Metrics();
		// LinkedHashMap keeps the timestamps in the order they are first met across the responses.
		Map<Object,Map> cache=new LinkedHashMap<Object,Map>();
		while(it.hasNext()){
			Response res=it.next();
			// A response with no data adds nothing to the merge.
			if (res.data==null){
				continue;
			}
			List<Map> axisDatas=(List<Map>)res.data;
			if (axisDatas !=null){
				for (Map map : axisDatas) {
					Object time=map.get(timeField);
					Map mapTotal=cache.get(time);
					// The first row for a time is copied into a new MapJAXB, and later rows for
					// that time are added with putAll, which overwrites any shared keys. For
					// example, {timestamp:t, a:1} followed by {timestamp:t, b:2} gives
					// {timestamp:t, a:1, b:2}.
					if (mapTotal==null){
						mapTotal=new Response.MapJAXB();
						mapTotal.putAll(map);
						cache.put(time, mapTotal);
					}else{
						mapTotal.putAll(map);
					}
				}
			}
		}
		Response.ListJAXB jaxb=new Response.ListJAXB();
		jaxb.addAll(cache.values());
		response.data = jaxb;
        return response;
	}
	/**
	 * Filled once by getSeries and returned as the same list from then on.
	 */
	final List<Axis> series = new ArrayList<Axis>();

	public static final String TOP_APPLICATION_TOTAL = "top applications BPS";
	public static final String TOP_APPLICATION_24 = "top applications BPS(2.4)";
	public static final String TOP_APPLICATION_5 = "top applications BPS(5)";
	public static final String TOP_APPLICATION_WIRED = "top applications BPS(wired)";

	/**
	 * Bytes-per-second expressions, one for all bands together and one each for the 2.4, 5 and
	 * wired counters.
	 */
	public static final String FIELD_TOP_APPLICATION_TOTAL = "case when sum(seconds)=0 then 0 else sum(tx24bytecount+rx24bytecount+tx5bytecount+rx5bytecount+txwiredbytecount+rxwiredbytecount)/sum(seconds) end";
	public static final String FIELD_TOP_APPLICATION_24 = "case when sum(seconds)=0 then 0 else sum(tx24bytecount+rx24bytecount)/sum(seconds) end";
	public static final String FIELD_TOP_APPLICATION_5 = "case when sum(seconds)=0 then 0 else sum(tx5bytecount+rx5bytecount)/sum(seconds) end";
	public static final String FIELD_TOP_APPLICATION_WIRED = "case when sum(seconds)=0 then 0 else sum(txwiredbytecount+rxwiredbytecount)/sum(seconds) end";

	final static MetricTable[] TABLE = MetricTable.tables("HM_REPO_APP_DATA");
}
