/*
 * Runs top-N report queries for a request and fills the inherited response rows. For each metric
 * table, respond either runs SQL supplied by getCustomerTableInfo or assembles a statement in the
 * shared sql buffer: fields, group-by columns, filter tables and conditions, time window, extra
 * conditions, group by, order and limit. It then executes it and passes the rows to results. Next,
 * doBreakdown runs and merges the breakdown levels that BreakdownFactory resolves, and
 * otherBreakdown re-queries the remaining levels one field at a time, restricted to keys already
 * in response. filterPart and breakdownPart must be set before respond; sql, scopes and response
 * are instance state shared by every step.
 */
package com.ah.nms.worker.report.axis;

import com.ah.common.async.Response;
import com.ah.common.async.Response.ListJAXB;
import com.ah.common.async.Response.MapJAXB;
import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.Data;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.BreakDown;
import com.ah.nms.worker.report.RelationBreakDown;
import com.ah.nms.worker.report.breakdown.FloorTopologyBreakdown;
import com.ah.nms.worker.report.breakdown.GeneralBreakDown;
import com.ah.nms.worker.report.refactor.IFilterPart;
import com.ah.nms.worker.report.refactor.breakdown.BreakdownFactory;
import com.ah.nms.worker.report.refactor.breakdown.IBreakdownConstants;
import com.ah.nms.worker.report.refactor.breakdown.IBreakdownPart;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricsTop extends Metrics {
	/**
	 * Time window on timelocal; its two placeholders take the start time and then the end time.
	 */
	public static final String TIME_STAMP_AP = " and timelocal >= ? and timelocal < ?";
	public static final String TIME_STAMP_FIELDAP = "timelocal";
	public static final String TIME_STAMP_FIELD = "timestamp";
	/**
	 * Sample sizes compared with Request.getSample(); a sample of 60 makes getSQL and
	 * getFunctionSQL ask getHourTableInfo for the table to read.
	 */
	public static final int SAMPLE_HOUR = 3600;
	public static final int SAMPLE_MINUTE = 60;
	public static final String FIELD_SSID = "ssid";
	public static final String FIELD_USERPROFILENAME = "userProfileName";
	public static final String FIELD_OSNAME = "osname";
	public static final String FIELD_APMAC = "apmac";
	public static final String DEFAULT_KEY = "default_key";
	
	/**
	 * Set at the start of respond and read by doBreakdown, otherBreakdown and the custom-SQL calls
	 * made from them.
	 */
	private Request request;

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	/**
	 * Hook for extra conditions, empty by default. extrawhere appends the text right after the
	 * filter and time conditions, so it must read as a continuation of that where clause.
	 */
	protected String getExtraWhere(Connection conn,Request request, MetricTable metric) throws Exception {
		return "";
	}
	
	/**
	 * Null and empty results add nothing; otherwise the text is padded with spaces so it cannot
	 * fuse with the preceding condition.
	 */
	protected void extrawhere(Connection conn,Request request, MetricTable metric) throws Exception {
		String s = getExtraWhere(conn,request,metric);
		if (s != null && !"".equals(s))
			sql.append(" " + s + " ");
	}
	
	/**
	 * Hook for extra select items. extraselect writes them after what sql() emits and before the
	 * first field, followed by a comma.
	 */
	protected String getExtraSelect(Request request, MetricTable metric){
		return "";
	}
	
	protected void extraselect(Request request, MetricTable metric){
		String s = getExtraSelect(request,metric);
		if (s != null && !"".equals(s))
			sql.append(" " + s + ", ");
	}
	
	/**
	 * Hook, empty by default. The list drives the group by, the extra select columns, the row keys
	 * in properties, and the key column of otherBreakdown, which uses only the first entry.
	 */
	protected List<String> groupByFields(MetricTable metric)
	{
		return new ArrayList<String>();
	}
	
	/**
	 * Joins the hook's names with commas, e.g. ["apmac","ssid"] gives "apmac,ssid"; an empty list
	 * gives "", so deleteCharAt only runs when a trailing comma exists.
	 */
	protected String getGroupFieldString(MetricTable metric)
	{
		List<String> gbs = groupByFields(metric);
		StringBuffer sbp = new StringBuffer("");
		if (gbs.size() > 0) {
			for(String s:gbs){
				sbp.append(s).append(",");
			}
			sbp.deleteCharAt(sbp.length()-1);
		}
		
		return sbp.toString();
	}
	
	/**
	 * Writes no group-by clause at all when the table has no group-by fields.
	 */
	protected void group(MetricTable metric) {
		String s = getGroupFieldString(metric);
		if (s != null && s.length() > 0) {
			sql.append(" group by " + s);
		}
	}
	
	/**
	 * The given column always comes first, e.g. "ssid" with table fields ["apmac"] gives " group
	 * by ssid,apmac".
	 */
	protected void group(MetricTable metric, String columnName) {
		sql.append(" group by " + columnName);
		String s = getGroupFieldString(metric);
		if (s != null && s.length() > 0) {
			sql.append("," + s);
		}
	}

	/**
	 * Adds each group-by column that the field loop has not already selected. A name counts as
	 * present (notInclude true) when it equals, ignoring case, a field's expression or its alias.
	 * For example, with groupBy ["apmac"] and a field aliased "APMAC", nothing is added.
	 */
	protected void groupselect(MetricTable metric, Map<?, MetricMapping> fields) {
		List<String> gbs = groupByFields(metric);
		for (String gb : gbs) {
			if (gb == null || gb.length() == 0) continue;
			boolean notInclude = false;
			Iterator<?> it = fields.entrySet().iterator();
			while(it.hasNext()){
				Entry<?, MetricMapping> f = (Entry<?, MetricMapping>) it.next();
				if(gb.equalsIgnoreCase(field(f)) || gb.equalsIgnoreCase(fieldAlias(f))){
					notInclude = true;
					break;
				}
			}
			if(!notInclude){
				sql.append(", " + createSelection4GroupBy(gb));
			}
		}
	}
	
	/**
	 * Searches the mappings of every metric table in data for one keyed by the group-by name and
	 * returns the first hit, in the map's iteration order; null means the name is not a mapped
	 * field.
	 */
	protected MetricMapping getFieldMapping(String groupBy){
		for (@SuppressWarnings("unchecked")
		Entry<MetricTable, Map<Object, MetricMapping>> entry : (Set<Entry<MetricTable, Map<Object, MetricMapping>>>) ((Map) data).entrySet()) {
			Map<Object, MetricMapping> map = entry.getValue();
			MetricMapping metricMapping = map.get(groupBy);
			if(metricMapping != null){
				return metricMapping;
			}
		}
		return null;
	}
	
	/**
	 * Turns a comma list into select items. Each trimmed name becomes "field alias" when
	 * getFieldMapping finds it, otherwise it stays bare. For example, "apmac, ssid", where only
	 * ssid maps to field s.ssid with alias ssid, gives "apmac,s.ssid ssid".
	 */
	protected String createSelection4GroupBy(String groupBy){
		if (groupBy == null || groupBy.length() == 0) {
			return "";
		}

		StringBuffer selection4GroupBy = new StringBuffer();
		String[] arr = groupBy.split(",");
		for(String a:arr){
			a = a.trim();
			if(a.length() > 0){
				MetricMapping metricMapping = getFieldMapping(a);
				String selection = a;
				if(metricMapping != null){
					selection = metricMapping.getField()+" "+metricMapping.getAlias();
				}
				selection4GroupBy.append(selection + ",");
			}
		}
		selection4GroupBy.deleteCharAt(selection4GroupBy.length()-1);

		return selection4GroupBy.toString();
	}

	
	protected String getTimeField(){
		return TIME_STAMP_FIELD;
	}
	
	/**
	 * Returns a clause with two placeholders that prepare fills. The getHourTableInfo probe
	 * returns its table argument by default, so for minute samples the clause is dropped only when
	 * a subclass maps even an empty name to a non-empty table.
	 */
	protected String getTimeWhereString(Request request){
		if(!supportTimeFilter()){
			return "";
		}
		if (request.getSample().intValue()== SAMPLE_MINUTE && !"".equals(getHourTableInfo(0,"",0,0))){
			return "";
		}
		return " and TimeStamp >= ? and TimeStamp < ?";
	}
	
	/**
	 * Extra function arguments as a comma list; each item is quoted separately by getFunctionSQL.
	 * Empty means only the from and where arguments are passed.
	 */
	protected String getFunctionParam(MetricTable metric){
		return "";
	}
	
	/**
	 * Default keeps the table unchanged. Subclasses return the table to read for an owner and time
	 * window; it is used for minute samples and as the probe in getTimeWhereString and
	 * supportLastHourQuery.
	 */
	protected String getHourTableInfo(long owner, String table, long start,long end){
			return table;
	}
	
	/**
	 * Returning non-null replaces the built query for the table. Its placeholders receive only the
	 * scope values, in order: in respond when supportScopeInCustomerSQL allows it, and in
	 * otherBreakdown for non-function metrics.
	 */
	public String getCustomerTableInfo(
			Request request, MetricTable metricTable,
			String scopeWhere, String breakdownField) {
		return null;
	}
	
	@Override
	protected boolean supportTimeFilter(){
		return true;
	}
	
	// The time values are bound exactly when getTimeWhereString writes their placeholders.
	@Override
	protected boolean supportLastHourQuery(){
		// True only when a subclass makes getHourTableInfo return a non-empty name for the empty
		// probe.
		return !"".equals(getHourTableInfo(0,"",0,0));
	}
	
	/**
	 * Decides whether respond binds the filter's scope values to the custom statement's
	 * placeholders.
	 */
	protected boolean supportScopeInCustomerSQL(MetricTable metricTable){
		return true;
	}

	/**
	 * Hook called once per metric table, before its query, with the request domain.
	 */
	public void prepareWatchlist(Connection conn,long owner) {
	}

	/**
	 * The order matters: main queries first, then doBreakdown, then otherBreakdown over the levels
	 * doBreakdown left, then convertData. Breakdowns attach to rows that the main queries already
	 * put in response.
	 */
	@Override
	public Response respond(Request req, Object vHMdomain) throws Exception {
		// Stored first because getRequest, doBreakdown and otherBreakdown read it later.
		this.setRequest(req);
		String timeWhere = getTimeWhereString(req);

		// The filter's bind values, in the order of their placeholders in the filter expression;
		// custom SQL binds them and prepareFunctionSQL inlines them.
		scopes =filterPart.getFilterValues();
		
		// The request must be a Data instance, or this cast throws ClassCastException.
		String requestId = ((Data)getRequest()).getRequestId();
		if (requestId == null) {
			requestId = "";
		}
		
		// try-with-resources closes the connection only after the breakdowns and convertData,
		// which all use it.
		try (Connection conn = Connections.connectByHost("DataSource|report|read",new Object[] {req.getDomain(),getMemoryLevel(),usingIndex()});){
			connected(conn,req);
			
			for (Entry<MetricTable, Map<Object, MetricMapping>> entry : (Set<Entry<MetricTable, Map<Object, MetricMapping>>>) ((Map) data)
					.entrySet()) {
				MetricTable metric = entry.getKey();
				Map<?, MetricMapping> fields = entry.getValue();
				prepareWatchlist(conn,req.getDomain());
				
				// The custom SQL receives the filter expression with repeated tables removed and
				// an empty breakdown field.
				String customSQL = getCustomerTableInfo(
						req, metric," "+removeDuplicatedTable(filterPart.getFilterExpression()), "");
				if(customSQL != null)
				{
					try (PreparedStatement ps = conn.prepareStatement(customSQL);){
						// JDBC parameters are 1-based, hence the pre-increment from 0.
						int scopeIndex = 0;
						if(supportScopeInCustomerSQL(metric)){
							for (Object s : scopes) {
								ps.setObject(++scopeIndex, s);
							}
						}
						if(logger.isDebugEnabled()){
							logger.debug("Metrics.respond(), customer query statement=" + ps.toString());
							printC3P0Statement(ps);
						}
						try (ResultSet rs = ps.executeQuery();) {
							results(rs, fields, req, metric);							
						};
					};
					
				}else{
					// Set before the expression is read below so its conditions refer to this
					// metric's table.
					filterPart.setTableAlias(metric.getTable());
					// sql() begins the statement in the shared buffer; its returned character goes
					// before the first field, and a comma goes before every later one.
					char delimiter = sql();
					extraselect(req, metric);
					for (Entry<?, MetricMapping> f : fields.entrySet()) {
						sql.append(delimiter).append(field(f)+" ")
								.append(fieldAlias(f));
						delimiter = ',';
					}
					// Runs after the field loop so it can skip group-by columns already selected.
					groupselect(metric, fields);
					
					// The clauses are appended in SQL order: from/where, extra conditions, then
					// group by; getOriginalSQL adds order and limit last.
					from_where(metric, filterPart.getFilterExpression(), timeWhere);
					extrawhere(conn,req, metric);
					group(metric);
					
					String psql = "";					
					if (metric instanceof MetricFunction){
						psql=getOriginalSQL(req);
						psql = prepareFunctionSQL(req, psql);
						psql = getFunctionSQL(req, metric, psql,
								(MetricFunction) metric, conn);
					}else{
						psql = getSQL(metric, req);
					}
					try(PreparedStatement ps = conn.prepareStatement(psql)){
						if (!(metric instanceof MetricFunction))
							prepare(ps, req.getStartTime(), req.getSample(),
									req.getEndTime());
						if(logger.isDebugEnabled()){
							logger.debug("Metrics.respond(), query statement=" + ps.toString());
							printC3P0Statement(ps);
						}
						try (ResultSet rs = ps.executeQuery();) {
							results(rs, fields, req, metric);	
						}
					}
				}
			}
			
			// doBreakdown removes the levels it handles, so the loop below sees only the rest.
			this.doBreakdown(conn,timeWhere);		
			Map<Byte,Map<MetricTable, Map<Object, MetricMapping>>> breakdowns = getBreakdownPart().getBreakDowns();
			for(Entry<Byte, Map<MetricTable, Map<Object, MetricMapping>>> oneOfLeft:breakdowns.entrySet()){
				byte breakdownType=oneOfLeft.getKey();
				Map<MetricTable, Map<Object, MetricMapping>> thelefts = oneOfLeft.getValue();
				this.otherBreakdown(conn,timeWhere,thelefts,breakdownType);
			}
			// Hook run once all rows and breakdowns are in response.
			convertData(req, response,conn);			
		}
		// From here on, data holds the result rows instead of the metric-table map that respond
		// iterates.
		data = response;

		return this;
	}
	
	/**
	 * Reads the private inner field of c3p0's proxy statement by reflection and logs that
	 * statement's toString. Other statement classes are ignored, and any reflection failure is
	 * swallowed so logging cannot break the query.
	 */
	private void printC3P0Statement(PreparedStatement pstmt){
		if("com.mchange.v2.c3p0.impl.NewProxyPreparedStatement".equals(pstmt.getClass().getName())){
			try {
				Class<?> cls = pstmt.getClass();
				Field inner = cls.getDeclaredField("inner");
				inner.setAccessible(true);
				PreparedStatement ps =  (PreparedStatement) inner.get(pstmt);
				if(logger.isDebugEnabled()){
					String sql = ps.toString();
					logger.debug("MetricsTop.printlnC3P0Statement : "+ sql);
				}
			} catch (Exception e) {
				//don't process exception
			}
		}
	}
	
	/**
	 * For each breakdown level that BreakdownFactory resolves, queries every metric table grouped
	 * by the breakdown's columns plus the table's own, and merges the rows into response. Levels
	 * it cannot resolve stay in the map for otherBreakdown.
	 */
	private void doBreakdown(Connection conn,String timeWhere)throws Exception{
		Map<Byte,Map<MetricTable, Map<Object, MetricMapping>>> breakdowns =getBreakdownPart().getBreakDowns();
		Iterator<Entry<Byte, Map<MetricTable, Map<Object, MetricMapping>>>> iterator = breakdowns.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<Byte, Map<MetricTable, Map<Object, MetricMapping>>> breakDownEntry = iterator.next();
			Byte level = breakDownEntry.getKey();
			
			BreakDown breakDown = BreakdownFactory.getBreakdown(getRequest(), level);
			if(breakDown == null)continue;
			String breakDownGroupByFields = breakDown.groupBy();
			Map<MetricTable, Map<Object, MetricMapping>> breakDownInfos = breakDownEntry.getValue();
			// Removes the level from the map getBreakDowns returns. respond's later loop skips it
			// only because it reads that same map again.
			iterator.remove();
			
			String table = breakDown.tables();	
			String filterBuffer = filterPart.getFilterExpression();
			scopes = filterPart.getFilterValues();
			// The breakdown's tables go in front of the filter expression and its join text after
			// it; removeDuplicatedTable later drops tables listed twice.
			if(null != table){
				filterBuffer = table + filterBuffer;
				filterBuffer += breakDown.join();
			}
			for(Entry<MetricTable, Map<Object, MetricMapping>> entry:breakDownInfos.entrySet()){
				MetricTable metrics = entry.getKey();
				Map<?, MetricMapping> fields = entry.getValue();	
				// Floor topology is handled entirely by its own handler, which is keyed by
				// resultId; no SQL is built here.
				if(breakDown instanceof FloorTopologyBreakdown){
					BreakDownContext breakDownContext = new BreakDownContext();
					breakDownContext.setFields(fields);
					breakDownContext.setMetric(metrics);
					breakDownContext.setRequest(request);
					breakDownContext.setPrimaryKey(resultId());
					breakDownContext.setBreakDown(breakDown);
					
					FloorTopologyBreakDownResultHandler resultHandler = new FloorTopologyBreakDownResultHandler(breakDownContext);
					resultHandler.handle();
					resultHandler.merge(response);
					continue;
				}
				// The breakdown's group-by columns come first, then the table's, e.g. "floorid"
				// plus "apmac" gives "floorid,apmac"; the same list feeds the select and the group
				// by.
				String tablegroupBy = this.getGroupFieldString(metrics);
				String groupByFields = breakDownGroupByFields;
				if(tablegroupBy.length() > 0){
					groupByFields += "," + tablegroupBy;
				}
				String groupByFieldSelect =  this.createSelection4GroupBy(groupByFields);
				char delimiter = sql();
				for (Entry<?, MetricMapping> f : fields.entrySet()) {
					sql.append(delimiter).append(field(f)).append(" "+fieldAlias(f));
					delimiter = ',';
				}
				sql.append(", " + groupByFieldSelect);
				
				from_where(metrics, filterBuffer, timeWhere);
				extrawhere(conn,request, metrics);
				this.group(groupByFields);
				
				String psql = "";					
				if (metrics instanceof MetricFunction){
					// true skips the order and limit of the main query.
					psql=getOriginalSQL(request,true);
					psql = prepareFunctionSQL(request, psql);
					psql = getFunctionSQL(request, metrics, psql,
							(MetricFunction) metrics, conn);
				}else{
					psql = getSQL(metrics, request,true);
				}
				try(PreparedStatement ps = conn.prepareStatement(psql)){
					if (!(metrics instanceof MetricFunction))
						prepare(ps, request.getStartTime(), request.getSample(),
								request.getEndTime());
					if(logger.isDebugEnabled()){
						logger.debug("MetricsTop.respond(), doBreakdown statement=" + ps.toString());
						printC3P0Statement(ps);
					}
					try (ResultSet rs = ps.executeQuery();) {
						handleBreakDownResult(rs, fields, request, metrics,breakDown);
					}
				}
			}
		}
	}
	
	/**
	 * Handles levels doBreakdown left. For each field it runs one query limited to the first
	 * group-by values of the rows in response, then stores an ORIGINAL/BREAKDOWN map under the
	 * field key in the matching row.
	 */
	private void otherBreakdown(Connection conn,String timeWhere,Map<MetricTable, Map<Object, MetricMapping>> breakDownInfos, byte breakdownType)throws Exception {
		for(Entry<MetricTable, Map<Object, MetricMapping>> entry:breakDownInfos.entrySet()){
			MetricTable metrics = entry.getKey();
			Map<?, MetricMapping> fields = entry.getValue();		
			// Maps each response row's first group-by value to that row so breakdown results can
			// find it.
			Map<Object,Map> cacheGeneral = new HashMap<Object,Map>();
			
			
			List<Map> all = response;
			// With no rows there is nothing to attach to, so the whole method returns, not just
			// this table.
			if(all==null||all.size()==0){
				return;
			}
			StringBuffer sbIN = new StringBuffer();
			// Builds a condition like "apmac in ('a''b',5) and "; string keys are quoted with
			// embedded quotes doubled, other keys are written as is.
			if(this.groupByFields(metrics).size()>0){
				sbIN.append(this.groupByFields(metrics).get(0)+" in (");
				Iterator<Map> iterator = all.iterator();
				while(iterator.hasNext()){
					Map map = iterator.next();
					Object key = map.get(this.groupByFields(metrics).get(0));
					cacheGeneral.put(key, map);
					if(key instanceof String)
						sbIN.append("'"+((String) key).replace("'", "''")+"',");
					else
						sbIN.append(key+",");
				}
				sbIN.deleteCharAt(sbIN.length()-1).append(") and ");
			}
			
	
			Set<?> entrys = fields.entrySet();
			Iterator<?> itFields = entrys.iterator();
			while(itFields.hasNext()) {
				// A fresh statement per field; each field is broken down by its own query.
				sql = new StringBuilder(select());
				Entry<?, MetricMapping> field = (Entry<?, MetricMapping>) itFields.next();
				RelationBreakDown relationBreakDown = field.getValue().getRelationBreakDown();
				// These four codes always use a general breakdown over a fixed column, replacing
				// any relation on the field.
				if(breakdownType == IBreakdownConstants.USERPROFILE_BREAKDOWN){
					relationBreakDown = new GeneralBreakDown(FIELD_USERPROFILENAME);
				}else if(breakdownType == IBreakdownConstants.SSID_BREAKDOWN){
					relationBreakDown = new GeneralBreakDown(FIELD_SSID);
				}else if(breakdownType == IBreakdownConstants.OS_BREAKDOWN){
					relationBreakDown = new GeneralBreakDown(FIELD_OSNAME);
				}else if(breakdownType == IBreakdownConstants.DEVICE_BREAKDOWN){
					relationBreakDown = new GeneralBreakDown(FIELD_APMAC);
				}else if(relationBreakDown == null){
					// Other codes (117, 125) break down by the metric's own relation, if it has one.
					continue;
				}
				// The relation is given the key column so its converted rows can be matched to
				// response rows.
				if(this.groupByFields(metrics).size() != 0){
					relationBreakDown.setGroupField(this.groupByFields(metrics).get(0));
				}
				relationBreakDown.setFieldKey(field.getKey().toString());
				// Old-style relations select the field expression with its alias and the relation
				// column, grouped by that column. Other relations supply their own column SQL, and
				// no group by is added here.
				if (relationBreakDown.useOldExpress()) {
					sql.append(" ").append(field.getValue().field+" ").append(field.getValue().getAlias());
				} else {
					sql.append(" ").append(relationBreakDown.getColumnSQL());
				}
				groupselect(metrics, fields);
			
				if (relationBreakDown.useOldExpress()) {
					sql.append(",").append(relationBreakDown.getColumnName());
				}
				from_where(metrics, filterPart.getFilterExpression(), timeWhere);
				extrawhere(conn,request, metrics);
				if (relationBreakDown.useOldExpress()) {
					group(metrics,relationBreakDown.getColumnName());
				} 
	
				// 7 is the length of " where ", so the IN condition becomes the first where
				// condition.
				int whereIndex = sql.indexOf(" where ");
				sql.insert(whereIndex + 7, sbIN.toString());
				
				String psql = "";
				// The custom SQL alternative receives the deduplicated filter and the relation's
				// column SQL.
				String scopeWhere=removeDuplicatedTable(filterPart.getFilterExpression());
				String customSQL=getCustomerTableInfo(request, metrics, scopeWhere, relationBreakDown.getColumnSQL());
				boolean isCustomSQL = false;
				if(customSQL!=null){
					psql=customSQL;
					isCustomSQL = true;
				}else{
					if (metrics instanceof MetricFunction){
						psql=getOriginalSQL(request,true);
						psql = prepareFunctionSQL(request, psql);
						psql = getFunctionSQL(request, metrics, psql,
								(MetricFunction) metrics, conn);
					}else{
						psql = getSQL(metrics, request,true);
					}
				}
				
				try(PreparedStatement ps = conn.prepareStatement(psql)){
					// Function metrics bind nothing, custom SQL binds only the scope values, and
					// the built statement binds the time values through prepare.
					if (!(metrics instanceof MetricFunction)){
						if(isCustomSQL){
							int scopeIndex = 0;
							for (Object s : scopes) {
								ps.setObject(++scopeIndex, s);
							}
						}else{
							prepare(ps, request.getStartTime(), request.getSample(),
									request.getEndTime());
						}
					}
					if(logger.isDebugEnabled()){
						logger.debug("Metrics.respond(), breakdown statement=" + ps.toString());
						printC3P0Statement(ps);
					}
					try (ResultSet rs = ps.executeQuery();) {
						List<Map<Object,Map>> breakDownOriginalDatas = relationBreakDown.convert(conn, getBreakdownRawDatas(rs, field, metrics, request, relationBreakDown));
						// Each converted row is a map whose first key is the group value and whose
						// values are maps. Their entries are merged into one map, wrapped with
						// getOriginal's value, and stored under the field key in the cached
						// response row; rows whose key is not cached are dropped.
						if(this.groupByFields(metrics).size()>0){
							String fieldName = this.groupByFields(metrics).get(0);
							for(Map<Object,Map> row:breakDownOriginalDatas){
								Object cacheKey = row.keySet().iterator().next();
								Map<Object,Map> map = new HashMap<Object,Map>();
								for(Map temp:row.values()){
									Iterator<Object> it = temp.keySet().iterator();
									while(it.hasNext()){
										Object key = it.next();
										map.put(key, (Map) temp.get(key));
									}
								}
								Object originalValue =  relationBreakDown.getOriginal(map);
								Map mapBreakDown = new MapJAXB();
								mapBreakDown.put(Metrics.ORIGINAL, originalValue);
								mapBreakDown.put(Metrics.BREAKDOWN, map);
								if(cacheGeneral.get(cacheKey)!=null){
									(cacheGeneral.get(cacheKey)).put(field.getKey(), mapBreakDown);
								}
							}
						}else{
							// Without group-by fields only the first converted row is used, and it
							// goes to the first response row; an empty result attaches nothing.
							Object originalValue =  0;
							if(breakDownOriginalDatas.size()>0){
								originalValue =  relationBreakDown.getOriginal(breakDownOriginalDatas.get(0));
								Map mapBreakDown = new MapJAXB();
								mapBreakDown.put(Metrics.ORIGINAL, originalValue);
								mapBreakDown.put(Metrics.BREAKDOWN, breakDownOriginalDatas.get(0));
								response.get(0).put(field.getKey(), mapBreakDown);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the row's value for the first group-by field; with no group-by fields, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private Object getKey(Map map,MetricTable metric){
		return  map.get(this.groupByFields(metric).get(0));
	}

	/**
	 * Turns each result row into a map of the group-by columns and the relation column; old-style
	 * relations also get the field's transformed value, read by its alias and stored under the
	 * field key.
	 */
	protected List<Map> getBreakdownRawDatas(ResultSet rs,
			Entry<?, MetricMapping> field, MetricTable metric,
			Request request,
			RelationBreakDown relationBreakDown)throws SQLException {
		List<Map> datas = new ListJAXB();
		while (rs.next()) {
			Map map = new MapJAXB();
			for(String fieldName:this.groupByFields(metric)){
				map.put(fieldName, rs.getObject(fieldName));
			}
			
			if (relationBreakDown.useOldExpress()) {
				map.put(field.getKey(),field.getValue().transform(rs.getObject(field.getValue().getAlias()),request.getSample(),metric));
				map.put(relationBreakDown.getColumnName(), rs.getObject(relationBreakDown.getColumnName()));
			} else {
				map.put(relationBreakDown.getColumnName(), rs.getObject(relationBreakDown.getColumnName()));
			}
			datas.add(map);
		}
		return datas;

	}

	/**
	 * Hook, empty by default, for reshaping the finished rows with the open connection.
	 */
	protected void convertData(Request req, List<Map> response,Connection conn)
			throws Exception {
	}
	
	/**
	 * Rewrites a built query into a call to the metric's table function. The tail starts at the
	 * first "group by", else "order by", else "limit", else the end. The greedy regex splits the
	 * body into select, from and where parts. For example, "select a x from t where b = 'k' group
	 * by a" with function f gives "select a x from f('t','b = ''k'' ') group by a".
	 */
	protected String getFunctionSQL(Request req, MetricTable metric,
			String sqlStr, MetricFunction function, Connection conn)
			throws Exception {
		int tailIndex = sqlStr.indexOf("group by");
		if (tailIndex == -1) {
			tailIndex = sqlStr.indexOf("order by");
			if (tailIndex == -1){
				tailIndex = sqlStr.indexOf("limit");
				if(tailIndex == -1)
					tailIndex = sqlStr.length();
			}
				
		}
		
		String tailClause = "";
		if(tailIndex > 0)
			tailClause = sqlStr.substring(tailIndex);
		
		String bodyStr = sqlStr.substring(0, tailIndex);
		String regex = "(.*)( from )(.*)( where )(.*)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(bodyStr);
		matcher.find();
		
		String selectionClause = matcher.group(1);
		String fromClause = matcher.group(3);
		
		// Minute samples swap the table in the from list for getHourTableInfo's table before it is
		// passed as a quoted argument.
		if (req.getSample() == SAMPLE_MINUTE){
			String newfromClause = getHourTableInfo(req.getDomain(), metric.table, req.getStartTime(), req.getEndTime());
			fromClause = replaceFromClause(fromClause, metric.table, newfromClause);
		}
		String whereClause = matcher.group(5);
		
		StringBuilder functionClause = new StringBuilder();
		functionClause.append(selectionClause);
		functionClause.append(" from ");
		functionClause.append(function.getFunction());
		functionClause.append("('" + fromClause + "'");
		
		// Quotes are doubled because the where clause is passed inside a quoted string argument.
		whereClause = whereClause.replaceAll("'", "''");
		String extraParam = getFunctionParam(metric);
		if (extraParam != null && !"".equals(extraParam)) {
			// Each comma-separated extra parameter becomes its own quoted argument, e.g. "p1,p2"
			// adds ,'p1','p2'.
			String[] arr = extraParam.split(",");
			functionClause.append(",'" + whereClause + "'");
			for (String param : arr) {
				functionClause.append(",'" + param + "'");
			}
			functionClause.append(") ");
		} else {
			functionClause.append(",'" + whereClause + "') ");
		}
		functionClause.append(tailClause);
		if(logger.isDebugEnabled()){
			logger.debug("prepareFunction = " + functionClause.toString());
		}
		return functionClause.toString();
	}
	
	/**
	 * Replaces everything from the first occurrence of oldName up to the next comma, or up to the
	 * end if there is none. For example, "t a, f" with t and t_h gives "t_h, f", so an alias
	 * written after the name is dropped too.
	 */
	private String replaceFromClause(String fromClause, String oldName, String newName){
		int index = fromClause.indexOf(oldName);
		if(index == -1) return fromClause;
		int commaIndex = fromClause.indexOf(",", index);
		if(commaIndex == -1)
			return fromClause.substring(0, index) + newName;
		return fromClause.substring(0, index) + newName + fromClause.substring(commaIndex);
	}
	
	
	/**
	 * Like getFunctionSQL, but it lowercases the whole statement before searching, skips the
	 * hour-table swap, passes the extra parameters as one quoted argument, and returns a prepared
	 * statement.
	 */
	protected PreparedStatement prepareFunction(Request req, MetricTable metric,
			String sqlStr, MetricFunction function, Connection conn)
			throws Exception {
		sqlStr = sqlStr.toLowerCase();
		int tailIndex = sqlStr.indexOf("group by");
		if (tailIndex == -1) {
			tailIndex = sqlStr.indexOf("order by");
			if (tailIndex == -1){
				tailIndex = sqlStr.indexOf("limit");
				if(tailIndex == -1)
					tailIndex = sqlStr.length();
			}
				
		}

		String tailClause = "";
		if(tailIndex > 0)
			tailClause = sqlStr.substring(tailIndex);
		
		String bodyStr = sqlStr.substring(0, tailIndex);
		String regex = "(.*)( from )(.*)( where )(.*)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(bodyStr);
		matcher.find();
		
		String selectionClause = matcher.group(1);
		String fromClause = matcher.group(3);
		String whereClause = matcher.group(5);
		
		StringBuilder functionClause = new StringBuilder();
		functionClause.append(selectionClause);
		functionClause.append(" from ");
		functionClause.append(function.getFunction());
		functionClause.append("('" + fromClause + "'");
		
		whereClause = whereClause.replaceAll("'", "''");
		String extraParam = getFunctionParam(metric);
		if (extraParam != null && !"".equals(extraParam)) {
			functionClause.append(",'" + whereClause + "','" + extraParam + "') ");
		} else {
			functionClause.append(",'" + whereClause + "') ");
		}
		functionClause.append(tailClause);
		if(logger.isDebugEnabled()){
			logger.debug("prepareFunction = " + functionClause.toString());
		}
		return conn.prepareStatement(functionClause.toString());
	}

	@Override
	protected void properties(int i, Map map, ResultSet rs,Map<?, MetricMapping> fields,Request request, MetricTable metric) throws SQLException 
	{
		// Distinct result-id values are collected in first-seen order for breakdownPKCondition.
		String resultId = resultId();
		if (resultId != null) {
			Object value = rs.getObject(resultId);
			map.put(resultId, value);
			if (resultIdValues.contains(value) == false)
				resultIdValues.add(value);	
		}

		for (Entry<?, MetricMapping> f : fields.entrySet()) {
			// Each field is read by its alias and stored under its mapping key after transform
			// with the sample and metric.
			map.put(f.getKey(), f.getValue().transform(rs.getObject(f.getValue().getAlias()),sample, metric));
		}
		
		// Group-by columns are copied from the row only when no field already stored a value under
		// the same name.
		for (String fn : groupByFields(metric))
		{
			if (fn == null || fn.length() == 0) continue;
			if (map.get(fn) == null) 
			{
				map.put(fn, rs.getObject(fn));
			}
		}
	}

	@Override
	protected void from_where(MetricTable metric, CharSequence buffer, String timeStamp) {
		sql.append(" from ")
				.append(metric.table)
				.append(removeDuplicatedTable(buffer.toString()))
				.append(timeStamp);
	}
	
	/**
	 * Splits at the first " where ", trims the comma-separated tables and keeps the first copy of
	 * each. For example, ", f, f where x" gives ",f where x"; the leading empty entry keeps the
	 * leading comma. Text without " where " is treated as tables only.
	 */
	protected String removeDuplicatedTable(String content) {
		int whereIndex = content.indexOf(" where ");
		String tables = content;
		String wheres = "";
		if(whereIndex >= 0) {
			tables = content.substring(0,whereIndex);
			wheres = content.substring(whereIndex);
		}
		if(tables.isEmpty()) {
			return wheres;
		}
		String[] ts = tables.split(",");
		List<String> tsList = new ArrayList<>();
		for(String t : ts) {
			String trimed = t.trim();
			if(!tsList.contains(trimed)){
				tsList.add(trimed);
			}
		}
		
		StringBuilder builder = new StringBuilder();
		if(tsList.size()>0){
			for(String t:tsList){
				builder.append(t);
				builder.append(",");
			}
			builder.deleteCharAt(builder.length() -1);
		}

		builder.append(wheres);
		return builder.toString();
	}
	
	@SuppressWarnings("unused")
	PreparedStatement prepareBreakDown(Request req, Connection conn) throws SQLException {
		if (resultId() != null) {
			int whereIndex = sql.indexOf(" where ");
			sql.insert(whereIndex + 7, breakdownPKCondition());
		}

		return conn.prepareStatement(sql.toString());
	}

	protected String breakdownPKCondition() {
		/**
		 * select ..... from t where <resultId> in
		 * (...) and
		 * <sql where condition> group by ...
		 */
		if (resultId() == null)
			return "";
		// Nothing is written when no ids were collected, so the query is not limited.
		if (resultIdValues.size() == 0)
			return "";
		
		// For example, resultId ap with values "a'b" and 3 gives " ap in ( 'a''b',3 ) and ".
		StringBuilder builder = new StringBuilder();
		builder.append(" "+resultId()+" in ( ");
		for (Object v : resultIdValues)
		{
			if (v instanceof String){
				builder.append("'"+v.toString().replace("'", "''")+"'");
			}else{
				builder.append(v.toString());
			}
			builder.append(",");
		}
		builder.deleteCharAt(builder.length()-1);
		builder.append(" ) and ");

		return builder.toString();
	}
	
	/**
	 * Filled by properties across every row and metric table it reads.
	 */
	List<Object> resultIdValues = new ArrayList<Object>();


	protected IFilterPart filterPart;

	protected IBreakdownPart breakdownPart;

	/**
	 * Hands the result set to BreakdownResultHandler, which reads it and merges its rows into
	 * response.
	 */
	void handleBreakDownResult(ResultSet rs,
			Map<?, MetricMapping> fields, Request req, MetricTable metric,BreakDown breakDown)throws Exception {

		BreakDownContext breakDownContext = new BreakDownContext();
		breakDownContext.setResultSet(rs);
		breakDownContext.setFields(fields);
		breakDownContext.setMetric(metric);
		breakDownContext.setRequest(req);
		// Without a result id the rows are keyed, as in otherBreakdown, by the first group-by field.
		breakDownContext.setPrimaryKey(resultId() != null || groupByFields(metric).isEmpty() ? resultId() : groupByFields(metric).get(0));
		breakDownContext.setBreakDown(breakDown);
		
		IBreakdownResultHandler breakdownResult = new BreakdownResultHandler(breakDownContext);
		breakdownResult.handle();
		breakdownResult.merge(response);
	}
	private String getSQL(MetricTable metric, Request req) throws SQLException {
		return getSQL(metric, req, false);
	}

	/**
	 * Minute samples replace the first occurrence of the table name anywhere in the statement with
	 * getHourTableInfo's table.
	 */
	private String getSQL(MetricTable metric, Request req, boolean isOtherBreakDown) throws SQLException {
		String psql = getOriginalSQL(req, isOtherBreakDown);
		if (supportTimeFilter() && req.getSample() == SAMPLE_MINUTE)
			psql = psql.replaceFirst(metric.table,
					getHourTableInfo(req.getDomain(), metric.table,
							req.getStartTime(), req.getEndTime()));
		return psql;
	}

	private String getOriginalSQL(Request req) {
		return getOriginalSQL(req, false);
	}

	/**
	 * Adds the axis order and the paging limit to the buffer and returns the finished text.
	 */
	private String getOriginalSQL(Request req, boolean isOtherBreakDown) {
		// A breakdown query selects only the broken-down metrics, so it leaves out the axis order,
		// which may name another metric's alias (e.g. bytes); its rows go into the ordered rows.
		if (!isOtherBreakDown)
			orderby();
		// A row count of 0 means no limit; for example, rows 10 and row 20 give " limit 10 offset
		// 20".
		if (!isOtherBreakDown && req.getRows() != 0) {
			sql.append(" limit " + req.getRows() + " offset " + req.getRow());
		}
		return sql.toString();
	}

	/**
	 * Fills each '?' in order with a literal: scope values first (Longs bare, others quoted with
	 * doubled quotes), then start and end when time values apply. For example, "a = ? and ts >= ?
	 * and ts < ?" with 5L, 100 and 200 gives "a = 5 and ts >= 100 and ts < 200"; placeholders
	 * beyond the values are left as they are.
	 */
	private String prepareFunctionSQL(Request req, String psql) {
		List<String> values = new ArrayList<String>();
		for (Object scope : scopes) {
			if (scope instanceof Long) {
				values.add(scope.toString());
			} else {
				values.add("'" + scope.toString().replace("'", "''") + "'");
			}
		}
		if (req.getSample() != SAMPLE_MINUTE && supportTimeFilter()) {
			values.add("" + req.getStartTime());
			values.add("" + req.getEndTime());
		}
		StringBuilder builder = new StringBuilder();
		int from = 0;
		for (String value : values) {
			int index = psql.indexOf('?', from);
			if (index == -1) {
				break;
			}
			builder.append(psql, from, index).append(value);
			from = index + 1;
		}
		builder.append(psql.substring(from));
		return builder.toString();
	}
	public IFilterPart getFilterPart() {
		return filterPart;
	}

	/**
	 * Must be set before respond; its expression, table alias and values feed every query built
	 * here.
	 */
	public void setFilterPart(IFilterPart filterPart) {
		this.filterPart = filterPart;
	}

	public IBreakdownPart getBreakdownPart() {
		return breakdownPart;
	}

	/**
	 * Must be set before respond; doBreakdown removes the levels it handles from the map this part
	 * returns.
	 */
	public void setBreakdownPart(IBreakdownPart breakdownPart) {
		this.breakdownPart = breakdownPart;
	}
}
