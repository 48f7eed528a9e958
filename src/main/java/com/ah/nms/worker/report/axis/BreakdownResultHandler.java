/*
 * Turns the breakdown query's result set into per-entity metric maps and later grafts them onto
 * response rows. handle walks the result set: createRow finds or creates the map for a row's
 * primary key in rowsCache, and buildRow adds, per metric field, a running ORIGINAL total and a
 * BREAKDOWN map from breakdown value to that row's value and tag columns. merge only reads
 * rowsCache, so it must follow handle. The breakdown and group-by column names are parsed once and
 * reused.
 */
package com.ah.nms.worker.report.axis;

import com.ah.nms.worker.report.BreakDown;
import com.ah.nms.worker.report.breakdown.ApplicationBreakDown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceType;
import com.ah.nms.worker.report.breakdown.NetworkPolicy;
import com.ah.nms.worker.report.breakdown.Tag;
import com.ah.nms.worker.report.breakdown.Topology;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BreakdownResultHandler implements IBreakdownResultHandler{

	/**
	 * Keyed by primary key value, in result order; result rows sharing a key share one map, which
	 * is how their breakdowns accumulate.
	 */
	protected LinkedHashMap<Object, Map<Object, Object>> rowsCache = new LinkedHashMap<Object,Map<Object, Object>>();

	BreakDownContext context = null;
	
	String breakDownKey;
	
	List<String> groupByList;
	
	public BreakdownResultHandler(BreakDownContext _context){
		context = _context;
	}
	
	@Override
	public void handle() throws Exception{
		Map<Object, Object> row = createRow();
		if (row == null) {
			return;
		}
		do {
			buildRow(row);
		} while (null != (row = createRow()));
	}

	@Override
	public void merge(List response) {
		if(response==null || response.isEmpty()){
			return;
		}
		// Response rows with no cached breakdown are dropped, not passed through.
		List ret = new ArrayList();
		for(Object row : response) {
			Map<Object, Object> mapRow =  (Map<Object, Object>) row;
			Object pkValue = mapRow.get(context.getPrimaryKey());
			Map<Object, Object> breakDown = rowsCache.get(pkValue);
			if(breakDown!=null){
				mapRow.putAll(breakDown);
				ret.add(mapRow);
			}
		}
		// The caller's list is refilled in place, so it ends up holding only the matched rows,
		// each now carrying its field maps.
		response.clear();
		response.addAll(ret);
	}
	
	//@bktype=1 表示topo
	//@bktype=2 表示deviceType
	//original 为各行累加的合计值，BreakDown 下按 breakdown 值拆分

	protected void buildRow(Map<Object, Object> row) throws Exception {
		for (Map.Entry<?, MetricMapping> field : context.getFields().entrySet()) {
			Map<Object, Object> the2ndMap = (Map<Object, Object>) row.get(field.getKey());
			if (the2ndMap == null) {
				the2ndMap = new LinkedHashMap<Object, Object>();
				row.put(field.getKey(), the2ndMap);
			}
			build2ndMap(the2ndMap, field);
		}
	}


	protected void build2ndMap(Map<Object, Object> the2ndMap,
			Map.Entry<?, MetricMapping> field) throws Exception {
		Map<Object, Object> the3rdMap = (Map<Object, Object>) the2ndMap.get(BREAKDOWN);
		Object value = context.getResultSet().getObject(field.getValue().alias);
		Object transformed = field.getValue().transform(value, context.getRequest().getSample(), context.getMetric());
		// A missing BREAKDOWN map marks the entity's first row, whose value seeds ORIGINAL; later
		// rows add to it, so 4 then 6 gives 10.
		if(the3rdMap==null){
			the3rdMap=new LinkedHashMap<Object, Object>();
			
			the2ndMap.put(BREAKDOWN,the3rdMap);
			the2ndMap.put(ORIGINAL, transformed);
		}else{
			Object original = the2ndMap.get(ORIGINAL);
			the2ndMap.put(ORIGINAL, originalAdd(original, transformed));
		}
		build3rdMap(the3rdMap, field);
	}
	
	protected Object originalAdd(Object oldOriginal ,Object newOriginal){
		// Two Integers give an Integer, a Double on either side a Double, other numbers a Long;
		// anything else resets the total to 0.
		if(oldOriginal instanceof Integer && newOriginal instanceof Integer){
			Integer oldI = (Integer)oldOriginal;
			Integer newI = (Integer)newOriginal;
			return oldI + newI;
		}else if(oldOriginal instanceof Double || newOriginal instanceof Double){
			return ((Number)oldOriginal).doubleValue() + ((Number)newOriginal).doubleValue();
		}else if(oldOriginal instanceof Number){
			Long oldL = ((Number)oldOriginal).longValue();
			Long newL = ((Number)newOriginal).longValue();
			return oldL + newL;
		}else {
			return new Integer(0);
		}
	}
	
	/**
	 * Strips any qualifier and JSONB index so the name matches the result-set column label; for
	 * example, "t.tags[0]" becomes "tags". The result is cached for later rows.
	 */
	private String getBreakDownKey(){
		if(breakDownKey == null){
			breakDownKey = context.getBreakDown().breakDownKey();
			int index = breakDownKey.lastIndexOf(".");
			if (index>-1){
				breakDownKey = breakDownKey.substring(index+1);
			}
			//这是PG's JSONB的语法，key后面加[***]，实现这个语法的 key的值是JSONB array的索引
			int index2 = breakDownKey.indexOf("[");
			if (index2>-1){
				breakDownKey = breakDownKey.substring(0,index2);
			}
		}
		return breakDownKey;
	}

	protected void build3rdMap(Map<Object, Object> the3rdMap,
			Map.Entry<?, MetricMapping> field) throws Exception {
		Object breakDownFieldValue = context.getResultSet().getObject(getBreakDownKey());
		// A later row with the same breakdown value for this entity replaces the earlier entry
		// rather than summing with it.
		the3rdMap.put(breakDownFieldValue,build4thMap(field));
	}
	
	/**
	 * Parses the comma-separated group-by list like the breakdown key, skipping blank entries;
	 * "a.x,b.y[1]" gives [x, y]. Entries are trimmed only for the blank test.
	 */
	private List<String> groupByList(){
		if(groupByList == null){
			groupByList = new ArrayList<String>();
			String groupBy = context.getBreakDown().groupBy();
			String[] groups = groupBy.split(",");
			if(groups.length>0)
				for(String g : groups){
					if(g.trim().length()==0)
						continue;
					int index = g.lastIndexOf(".");
					if (index>-1){
						g = g.substring(index+1);
					}
					//这是PG's JSONB的语法，key后面加[***]，实现这个语法的 key的值是JSONB array的索引
					int index2 = g.indexOf("[");
					if (index2>-1){
						g = g.substring(0,index2);
					}
					groupByList.add(g);
				}
		}
		return groupByList;
	}
	
	protected Map<Object, Object> build4thMap(Map.Entry<?, MetricMapping> field)
			throws Exception {
		MetricMapping mapping = field.getValue();//实际被统计的字段
		Object key = field.getKey();
		Map<Object, Object> values = new LinkedHashMap<Object, Object>();
		Object v = context.getResultSet().getObject(field.getValue().alias);
		Object transformed = mapping.transform(v, context.getRequest().getSample(), context.getMetric()) ;
		values.put(key, transformed);
		decorateRow(values);
		for (String group : groupByList()) {
			// The breakdown column is left out because decorateRow already stores it under
			// BK_VALUE.
			if (!getBreakDownKey().equalsIgnoreCase(group)) {
				values.put(group, context.getResultSet().getObject(group));
			}
		}
		return values;
	}

	
	protected Map<Object, Object> createRow() throws SQLException {
		if (!context.getResultSet().next()) {
			return null;
		}
		Map<Object, Object> properties = null;
		String key = context.getPrimaryKey();
		// With no primary key, every result row becomes its own unshared map.
		if (null == key) {
			properties = new LinkedHashMap<Object, Object>();
		} else {
			// A key seen before returns its cached map, so this row joins that entity; otherwise a
			// new map is registered under the key.
			Object keyValue = context.getResultSet().getObject(key);
			if (null == rowsCache) {
				rowsCache = new LinkedHashMap<Object, Map<Object, Object>>();
			} else if (null != (properties = rowsCache.get(keyValue))) {
				return properties;
			}

			rowsCache.put(keyValue, properties = new LinkedHashMap<Object, Object>());
		}

		return properties;
	}

	@Override
	public void decorateRow(Map<Object, Object> row) throws Exception{
		Object breakDownFieldValue = context.getResultSet().getObject(getBreakDownKey());
		row.put(BK_VALUE, breakDownFieldValue);
		row.put(IS_SWITCH, "false");
		row.put(TOPO_ID, "");
		row.put(BK_TYPE, "");
		
		BreakDown breakDown = context.getBreakDown();
		if (breakDown instanceof NetworkDeviceType) {
			row.put(BK_TYPE, "2");
		} else if (breakDown instanceof NetworkPolicy) {
			row.put(BK_TYPE, "3");
		} else if (breakDown instanceof Tag) {
			if (Tag.TAG1 == breakDown) {
				row.put(BK_TYPE, "4");
			} else if (Tag.TAG2 == breakDown) {
				row.put(BK_TYPE, "5");
			} else if (Tag.TAG3 == breakDown) {
				row.put(BK_TYPE, "6");
			}
		} else if (breakDown instanceof Topology) {
			Object apid = context.getResultSet().getObject(APID);
			// A null apid marks a map-level row, so the breakdown value doubles as the topology id
			// and the map name is shown; otherwise the row is named by its apid.
			if(apid==null){
				row.put(BK_TYPE, "1");
				row.put(TOPO_ID, breakDownFieldValue);
				row.put(NAME, context.getResultSet().getObject("mapName"));
			}else{
				row.put(BK_TYPE, "7");
				row.put(NAME, apid);
			}
		} else if(breakDown instanceof ApplicationBreakDown){
			row.put(NAME,context.getResultSet().getObject("appname"));
		}
		// Compared against the raw, unparsed breakdown key, and applied last so it overrides any
		// type set above.
		if ("apMAC".equalsIgnoreCase(context.getBreakDown().breakDownKey())) {
			row.put(BK_TYPE, "7");
		}
	}
}
