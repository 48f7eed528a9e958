/*
 * Interface-table variant of the bandwidth-provider axis. With group-by code 0 it groups on
 * row_index and returns one summary row labelled with the current map name. Otherwise it groups on
 * the request's IGroupBy column and labels rows through
 * BandwidthProviderAxis.convertBandwidthProviderData.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.groupby.IGroupBy;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BandwidthProviderOfInterfaceAxis extends
		AbstractBandwidthProviderCommonAxis {
	public static final String NAME = "bandwidth provider(interface)";

	@Override
	protected String getAxisName() {
		return NAME;
	}
	
	/**
	 * Set in preparedMetrics, which must run before getResultId, getGroupByFields or
	 * convertAxisData read it.
	 */
	private boolean otherBreakDown = false;
	@Override
	protected String getResultId(){
		return otherBreakDown?null:ROW_INDEX;
	}
	
	@Override
	protected void preparedMetrics(Map<String, Byte> m) {
		super.preparedMetrics(m);
		if (getRequest().getGroupBy().intValue() != 0) {
			otherBreakDown = true;
		} else {
			m.put(ROW_INDEX, (byte) 0);
		}
	}
	/**
	 * With a breakdown but an unknown group-by the list is empty, and convertAxisData then labels
	 * the rows by no group column, as BandwidthProviderAxis does.
	 */
	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		if (!otherBreakDown) {
			al.add(ROW_INDEX);
		} else {
			IGroupBy groupBy = getGroupBy(getRequest().getGroupBy());
			if (groupBy != null) {
				al.add(groupBy.groupBy());
			}
		}
		return al;
	}
	
	@Override
	protected void convertAxisData(Request request,
            List<Map> response, Connection connection)
            throws Exception {
		// A null or empty response needs no labels.
		if(response==null || response.size() == 0){
			return;
		}
		if(otherBreakDown){
			String axisName = getAxisName();
			List<String> groupByFields = getGroupByFields(null);
			String groupBy = groupByFields.isEmpty() ? "" : groupByFields.get(0);
			BandwidthProviderAxis.convertBandwidthProviderData(request, response,
				       connection,axisName,groupBy);
		}else{
			// Only the first row is labelled, since grouping on the constant row_index leaves a
			// single row.
			response.get(0).put(NAME, Utils.getCurrentMapname(connection, request));
		}
	}
	
}
