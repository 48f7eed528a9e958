/*
 * Reshapes response rows that already hold metric values into the same field-map layout the
 * breakdown handler produces, with an empty BREAKDOWN map; handle and decorateRow do nothing.
 */
package com.ah.nms.worker.report.axis;

import com.ah.common.async.Response;

import java.util.List;
import java.util.Map;

public class FloorTopologyBreakDownResultHandler implements IBreakdownResultHandler {

	BreakDownContext context;
	
	public FloorTopologyBreakDownResultHandler(BreakDownContext _context){
		context = _context;
	}
	
	@Override
	public void handle() throws Exception{
		
	}

	@Override
	public void merge(List response) {
		if(response==null || response.isEmpty()){
			return;
		}
		for(Object row : response) {
			try {
				Map<Object, Object> mapRow =  (Map<Object, Object>) row;
				buildRow(mapRow);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void decorateRow(Map<Object, Object> row) throws Exception{
	}
	
	protected void buildRow(Map<Object, Object> row) throws Exception {
		for (Map.Entry<?, MetricMapping> field : context.getFields().entrySet()) {
			Object value = row.get(field.getKey());
			Map<Object, Object> the2ndMap = new Response.MapJAXB();
			the2ndMap.put(BREAKDOWN, new Response.MapJAXB());
			the2ndMap.put(ORIGINAL, value);
			row.put(field.getKey(), the2ndMap);
		}
	}
}
