/*
 * Answers a metrics request for one report axis. respond(MetricsRequest) takes the requested
 * metrics, or the constructor defaults when there are none, and adjusts them through the must and
 * redundant hooks. respond(Request, Map) then loads the group-bys and binds the request to a
 * lazily made filter part and breakdown part. buildMetrics groups each requested alias by the
 * table its mapping names, and the Metrics object it builds produces the reply. An invalid alias
 * surfaces as an InvalidRequestException whose carried Response is returned rather than thrown.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.groupby.GroupByFactory;
import com.ah.nms.worker.report.groupby.IGroupBy;
import com.ah.nms.worker.report.refactor.FilterPart;
import com.ah.nms.worker.report.refactor.IFilterPart;
import com.ah.nms.worker.report.refactor.InvalidRequestException;
import com.ah.nms.worker.report.refactor.breakdown.BreakdownPart;
import com.ah.nms.worker.report.refactor.breakdown.IBreakdownConstants;
import com.ah.nms.worker.report.refactor.breakdown.IBreakdownPart;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Axis implements IBreakdownConstants {
	protected final Logger logger = Logger.getLogger(this.getClass());

	public static final Response DOMAIN = new Response(
			(byte) 5, "domain");
	public static final Response TOPOLOGY = new Response(
			(byte) 5, "topology");
	public static final Response MISSingMETRIC = new Response(
			(byte) 2);
	public static final Response NetworkDeviceTYPE = new Response(
			(byte) 6);
	public static final Response NetworkDeviceMODEL = new Response(
			(byte) 7);

	/**
	 * The suffix s qualifies columns with network_device_history for joined queries, while the
	 * suffix c leaves them bare; the NOW forms keep only rows whose end is null.
	 */
	public static final String NOWs = " and network_device_history.endTimeStamp is null";
	public static final String NOWc = " and endTimeStamp is null";
	/**
	 * Each of the four time filters has two placeholders, and a row matches when it began at or
	 * before the first value and ends after the second, with a null bound counting as open. The
	 * TIME_ZONE forms cast the bound values to timestamp with time zone, and the LOCAL_TIME forms
	 * compare them as given.
	 */
	public static final String TIME_ZONEs = " and (network_device_history.beginTimeStamp is null or network_device_history.beginTimeStamp <= cast(? as TIMESTAMP WITH TIME ZONE)) and (network_device_history.endTimeStamp is null or network_device_history.endTimeStamp >  cast( ? as TIMESTAMP WITH TIME ZONE ))";
	public static final String TIME_ZONEc = " and (beginTimeStamp is null or beginTimeStamp <= cast( ? as TimeStamp with time zone )) and (endTimeStamp is null or endTimeStamp > cast( ? as TimeStamp with time zone ))";
	public static final String LOCAL_TIMEc = " and (beginTimeStamp is null or beginTimeStamp <= ?) and (endTimeStamp is null or endTimeStamp > ?)";
	public static final String LOCAL_TIMEs = " and (network_device_history.beginTimeStamp is null or network_device_history.beginTimeStamp <= ?) and (network_device_history.endTimeStamp is null or network_device_history.endTimeStamp > ?)";
	
	public static final String COUNT = "select count(*) from ";

	private Request request;

	/**
	 * Maps each alias to its breakdown and is seeded by the constructor with null breakdowns; it
	 * is used only when the request carries no metrics map.
	 */
	private final Map<String, Byte> axisMetrics;

	IFilterPart filter;
	
	IBreakdownPart breakdownPart;

	protected Axis(String... defaults) {
		this.axisMetrics = new HashMap<String, Byte>();
		for (String metric : defaults)
			this.axisMetrics.put(metric, null);
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return this.request;
	}

	protected String getMustMetric() {
		return "";
	}

	protected String getRedundantMetric() {
		return "";
	}

	protected Metrics metrics(Request request) throws ParseException {
		return new MetricsTop();
	}

	protected Map<?, MetricMapping> metrics() {
		return Collections.emptyMap();
	}

	/**
	 * Adds the must metric with breakdown 0 when it is absent and removes the redundant one; a
	 * null or empty name from either hook skips that step. The map passed in is changed in place.
	 */
	protected void preparedMetrics(Map<String, Byte> m) {
		if (m == null)
			return;
		String fieldName = getMustMetric();
		if (fieldName != null && !"".equals(fieldName)) {
			if (!m.containsKey(fieldName)) {
				m.put(fieldName, (byte) 0);
			}
		}
		String fieldNameRedundant = getRedundantMetric();
		if (fieldNameRedundant != null && !"".equals(fieldNameRedundant)) {
			if (m.containsKey(fieldNameRedundant)) {
				m.remove(fieldNameRedundant);
			}
		}
	}

	public Response respond(MetricsRequest request) throws Exception {
		try {
			logger.info("Axis.respond(): " + request.toString());
			Map<String, Byte> reqMetrics = request.getMetrics();
			setRequest(request);
			this.preparedMetrics(reqMetrics);
			if (reqMetrics != null) {
				// A non-null request map takes precedence over the defaults, even when it is
				// empty.
				return respond(request, reqMetrics);
			}
			if (this.axisMetrics == null) {				
				return MISSingMETRIC;
			}
			return respond(request, this.axisMetrics);
		} catch (Throwable e) {
			logger.info("Axis.respond()", e);
			// An unknown alias or a missing table arrives here as the Response built in
			// buildMetrics, so the caller gets that coded reply instead of an exception.
			if (e instanceof InvalidRequestException) {
				InvalidRequestException invalid = (InvalidRequestException) e;
				return invalid.getInvalidObject();
			}
			throw e;
		}
	}

	/**
	 * Created once per Axis and then reused, so its state carries over between calls on the same
	 * instance.
	 */
	protected IFilterPart getFilterPart() {
		if(filter == null){
			this.filter = new FilterPart();
		}
		return this.filter;
	}
	
	protected IBreakdownPart getBreakdownPart(){
		if(breakdownPart == null){
			this.breakdownPart = new BreakdownPart();
		}
		return this.breakdownPart;
	}
	
	
	protected Response respond(Request request, Map<String, Byte> reqMetrics) throws Exception {

		// Reloaded on every call, with equal keys overwritten, so getGroupBy returns null until
		// this line has run at least once.
		this.groupByMapping.putAll(GroupByFactory.getAllGroupBy());
		
		getFilterPart().setRequest(request);
		getBreakdownPart().setRequest(request);
		
		Metrics metrics = buildMetrics(request, reqMetrics);
		// Only a MetricsTop receives the filter and breakdown parts; any other Metrics type
		// responds without them.
		if(metrics instanceof MetricsTop){
			MetricsTop top = (MetricsTop)metrics;
			top.setFilterPart(getFilterPart());
			top.setBreakdownPart(getBreakdownPart());
		}
		return metrics.respond(request, request.getDomain());
	}

	protected Metrics buildMetrics(Request request, Map<String, Byte> reqMetrics) throws Exception {
		Map<?, MetricMapping> axisDefined = metrics();
		Metrics response = metrics(request);

		Map<MetricTable, Map<Object, MetricMapping>> tableWithMapping = new LinkedHashMap<MetricTable, Map<Object, MetricMapping>>();
		// Aliases are grouped by the table of their mapping, in first-seen order: a on T1, b on T2
		// and c on T1 yield {T1: {a, c}, T2: {b}}.
		for (Map.Entry<String, Byte> entry : reqMetrics.entrySet()) {
			String fieldAlias = entry.getKey();
			MetricMapping fieldMapping = axisDefined.get(fieldAlias);
			if (null == fieldMapping) {
				// Code 1 marks an alias this axis does not define, and code 3 below marks a
				// mapping that gives no table for this request.
				response.set((byte) 1, fieldAlias);
				throw new InvalidRequestException(response);
			}

			MetricTable table = fieldMapping.table(request);
			if (table == null) {
				response.set((byte) 3, fieldAlias);
				throw new InvalidRequestException(response);
			}

			Byte breakDown = entry.getValue();
			// A null or 0 value both mean no breakdown for this metric.
			if (breakDown != null && breakDown != 0) {
				this.getBreakdownPart().addBreakdown(breakDown, table, fieldAlias, fieldMapping);
			}
			
			Map<Object, MetricMapping> oldTableMapping = tableWithMapping.get(table);
			if (oldTableMapping == null) {
				oldTableMapping = new LinkedHashMap<Object, MetricMapping>();
				tableWithMapping.put(table, oldTableMapping);
			}

			oldTableMapping.put(fieldAlias, fieldMapping);
		}

		response.data = tableWithMapping;
		response.scope = new Metrics.Scope(" where owner = ?", null);
		return response;
	}

	/**
	 * Static, so one HMQuery is shared by every Axis in the process until it is replaced.
	 */
	private static HMQuery query;

	public static void setHMQuery(HMQuery hmQuery) {
		query = hmQuery;
	}

	public static HMQuery getHMQuery() {
		return query;
	}

	protected Map<Integer, IGroupBy> groupByMapping = new HashMap<Integer, IGroupBy>();

	public IGroupBy getGroupBy(int groupByValue) {
		return groupByMapping.get(groupByValue);
	}
}
