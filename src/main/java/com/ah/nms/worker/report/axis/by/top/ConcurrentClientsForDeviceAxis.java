/*
 * Builds the SQL that ranks devices by their peak number of concurrent clients and then labels
 * each result row with the device's host name. The query sums client counts per timestamp (and per
 * device) in an inner select and takes the maximum of those sums in an outer select, so each
 * figure is the busiest single sample in the requested time range. Minute and hour samples read
 * per-radio rows from ssid_clients_count and split them into 2.4 GHz, 5 GHz and wired columns,
 * while other samples read the metric table directly. The anonymous MetricsTop in metrics(Request)
 * always breaks down by apmac and hands the fetched rows to convertInterfaceData.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.UserConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConcurrentClientsForDeviceAxis extends Axis implements
		UserConstants {

	/**
	 * Column key under which convertInterfaceData stores each row's device label, which is the
	 * host name or else the MAC.
	 */
	public static final String NAME = "concurrent client devices server(s) (port)";

	public static final String BASE_TABLE_NAME = "HM_REPO_SSID_COUNT";

	/**
	 * Filled lazily by metrics() on its first call and then reused for every later call on this
	 * instance.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	protected static final MetricTable[] TABLE = MetricTable
			.tables(BASE_TABLE_NAME);

	/**
	 * "MAC" is also a key in metrics() and a column that convertInterfaceData copies from apmac.
	 */
	protected String getRedundantMetric() {
		return "MAC";
	}

	public ConcurrentClientsForDeviceAxis() {
		super();
	}	

	/**
	 * @param breakdownField field name to define device
	 */
	public static String getAxisCustomerTableInfo(Request request, MetricTable metricTable, String scopeWhere, 
			String breakdownField, Map<?, MetricMapping> metric) {
    	// With a breakdown field such as "apmac" this becomes "apmac,", so it can be put directly
    	// in front of the next select column and the next group-by term.
    	String breakdownFieldInfo = "";

    	if(breakdownField!=null && !"".equals(breakdownField)){
    		breakdownFieldInfo = breakdownField+",";
    	}

    	// Without an explicit order field, the device with the highest peak total comes first.
    	String orderBy = " order by clientTotalCount desc ";

    	if (Utils.hasOrderField(request))
    		orderBy = Utils.getOrderbyString(metric, (MetricsRequest)request);

    	// A row count of zero turns paging off; for example, rows=10 and row=20 give " limit 10
    	// offset 20", which returns the third page of ten.
    	if (request.getRows() != 0)
    		orderBy +=" limit "+request.getRows()+" offset "+request.getRow();

    	String extraWhere = "";

    	// Each filter is added only when it is non-null and non-empty, and single quotes are
    	// doubled so that a value containing an apostrophe stays one SQL string literal.
    	if (request.getUserProfile() != null && !"".equals(request.getUserProfile())) {
			extraWhere = extraWhere + " and " + "userProfileName"   + "='" + request.getUserProfile().replace("'", "''") + "' ";
		}

		if (request.getSsid() != null && !"".equals(request.getSsid())) {
			extraWhere = extraWhere + " and " + "ssid"    + "='" + request.getSsid().replace("'", "''") + "' ";
		}

		// When the breakdown is by SSID, the pseudo-SSID 'wired' is excluded so that it does not
		// show up as its own group.
		if("ssid".equals(breakdownField)){
			extraWhere = extraWhere + " and ssid<>'wired'";
		}

        // Default form, used for samples other than minute and hour. Inner select: per timestamp,
        // total = 2.4 + 5 + wired and wireless = 2.4 + 5. Outer select: the max of each sum, with
        // 0 in place of NULL. For example, samples with totals 3, 7 and 5 report 7.
        String query = " select "+breakdownFieldInfo+"case when max(clientTotalCount) ISNULL then 0 else max(clientTotalCount) end clientTotalCount,"
        		+"case when max(clientwirelessCount) ISNULL then 0 else max(clientwirelessCount) end clientwirelessCount,"
        		+ "case when max(client24Count) ISNULL then 0 else max(client24Count) end client24Count,"
        		+ "case when max(client5Count) ISNULL then 0 else max(client5Count) end client5Count,"
        		+ "case when max(clientwiredCount) ISNULl then 0 else max(clientwiredCount) end clientwiredCount  from("
        		+"select timestamp,"+breakdownFieldInfo+"sum(client24Count+client5Count+clientwiredCount) clientTotalCount,"
        		+"sum(client24Count+client5Count) clientwirelessCount,sum(client24Count) client24Count,"
        		+"sum(client5Count) client5Count,sum(clientwiredCount) clientwiredCount from "
        		+metricTable.table
        		+scopeWhere+" and timestamp>="+request.getStartTime()+" and timestamp<"+request.getEndTime()+extraWhere+" group by "+breakdownFieldInfo+"timestamp ) as A ";
        // Per-row split by radioMode, where 1 counts toward 2.4 GHz, 2 toward 5 GHz and 3 toward
        // wired. Each row feeds exactly one column and the other two are 0, so the later sums add
        // up each radio separately.
        String baseQuery = "select timestamp,"+breakdownFieldInfo+"case when radioMode=1 then  clientcount else 0 end client24Count,"
        		+"case when radioMode=2 then  clientcount else 0 end client5Count,"
        		+"case when radioMode=3 then  clientcount else 0 end clientwiredCount"
        		+" from ssid_clients_count "+scopeWhere+" and timestamp>="+request.getStartTime()+" and timestamp<"+request.getEndTime()+extraWhere;        		

		// Minute samples use the same two-level max-of-sums shape, but over the radio-split rows
		// of baseQuery rather than the metric table.
		if (request.getSample().intValue()== MetricTable.MINUTE_SAMPLE) {
			query = " select "+breakdownFieldInfo+"case when max(clientTotalCount) ISNULL then 0 else max(clientTotalCount) end clientTotalCount,"
	        		+"case when max(clientwirelessCount) ISNULL then 0 else max(clientwirelessCount) end clientwirelessCount,"
	        		+ "case when max(client24Count) ISNULL then 0 else max(client24Count) end client24Count,"
	        		+ "case when max(client5Count) ISNULL then 0 else max(client5Count) end client5Count,"
	        		+ "case when max(clientwiredCount) ISNULL then 0 else max(clientwiredCount) end clientwiredCount from (" + 
	        		 "select timestamp,"+breakdownFieldInfo+"sum(client24Count+client5Count+clientwiredCount) clientTotalCount," + 
	                 "sum(client24Count+client5Count) clientwirelessCount,sum(client24Count) client24Count," + 
	                 "sum(client5Count) client5Count,sum(clientwiredCount) clientwiredCount from("
	                 +baseQuery+") as B group by "+breakdownFieldInfo+"timestamp ) as A ";
		} else if (request.getSample().intValue() == MetricTable.HOUR_SAMPLE) {
			// The hour form also selects an hour-truncated timestamp, using integer division on
			// milliseconds; for example, 7,250,000 / 3,600,000 = 2, and 2 × 3,600,000 = 7,200,000.
			query = " select "+breakdownFieldInfo+"case when max(clientTotalCount) ISNULL then 0 else max(clientTotalCount) end clientTotalCount,"
	        		+"case when max(clientwirelessCount) ISNULL then 0 else max(clientwirelessCount) end clientwirelessCount,"
	        		+ "case when max(client24Count) ISNULL then 0 else max(client24Count) end client24Count,"
	        		+ "case when max(client5Count) ISNULL then 0 else max(client5Count) end client5Count,"
	        		+ "case when max(clientwiredCount) ISNULL then 0 else max(clientwiredCount) end clientwiredCount from (" +
	        		"select timestamp/3600000*3600000 timestampAlias,"+breakdownFieldInfo+"sum(client24Count+client5Count+clientwiredCount) clientTotalCount," + 
	                "sum(client24Count+client5Count) clientwirelessCount,sum(client24Count) client24Count,"+ 
	                "sum(client5Count) client5Count,sum(clientwiredCount) clientwiredCount from("
	                 +baseQuery+") as B group by "+breakdownFieldInfo+"timestamp ) as A ";
		}
        
        // With a breakdown, the outer max is taken per device. Without one, there is no group by,
        // and the outer aggregate collapses everything into a single row.
        if(!"".equals(breakdownFieldInfo))
    		query += " group by "+breakdownField;
    	
        // The order clause, and any limit/offset, must come after the outer group by, so it is
        // appended last.
        query+= orderBy;
		return query;
	}

	protected void convertInterfaceData(Request request,
			List<Map> response, Connection connection) throws SQLException {
		// Host names are resolved in one lookup for the whole result before the rows are labelled.
		Map<String, String> mapAP = Utils.getMacHostname(connection, response);
		if (response != null) {
			String apMac = null;
			String apName = null;
			for (Map map : response) {
				apMac = (String) map.get("apmac");
				// The raw MAC is kept under "MAC" so the row still carries the device identity
				// after its label is replaced.
				map.put("MAC", apMac);
				apName = mapAP.get(apMac);
				// A MAC with no host name is displayed as the MAC itself, so the label column is
				// never left null on that account.
				if (apName == null) {
					apName = apMac;
				}
				map.put(NAME, apName);
			}
		}
	}

	@Override
	protected Metrics metrics(final Request request) {
        return new MetricsTop() {

            @Override
            public String getCustomerTableInfo(Request request,
                    MetricTable metricTable, String scopeWhere, String breakdownField) {
            	// The breakdownField argument is ignored and "apmac" is always passed, so results
            	// are always one row per device.
            	return ConcurrentClientsForDeviceAxis.getAxisCustomerTableInfo(request, metricTable, scopeWhere, "apmac", ConcurrentClientsForDeviceAxis.this.getAxisMetrics());
            }

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				// Must match the hard-coded "apmac" breakdown above so that grouping and the
				// selected column agree.
				return Collections.singletonList("apmac");

			}

			@Override
			protected void convertData(Request request, List<Map> response,
					Connection connection) throws Exception {
				ConcurrentClientsForDeviceAxis.this.convertInterfaceData(request, response, connection);
			}

        };		
	}

	/**
	 * Lets the anonymous MetricsTop reach this axis's metric map for Utils.getOrderbyString.
	 */
	protected Map<?, MetricMapping> getAxisMetrics() {
		return metrics();
	}

	@Override
	protected Map<?, MetricMapping> metrics() {
		// Built only while the map is empty, so repeated calls return the same entries. Each key
		// is a user-facing metric name whose column alias matches one produced by
		// getAxisCustomerTableInfo.
		if (METRICs.isEmpty()) {
			METRICs.put("maximum concurrent client devices", new MetricMapping(
					"clientTotalCount", "clientTotalCount", true, null, true, TABLE));
			METRICs.put("maximum concurrent client devices wireless", new MetricMapping(
					"clientwirelessCount", "clientwirelessCount", true, null, true,	TABLE));
			METRICs.put("maximum concurrent client devices 2.4 GHz", new MetricMapping(
					"client24Count", "client24Count", true, null, true, TABLE));
			METRICs.put("maximum concurrent client devices 5 GHz", new MetricMapping(
					"client5Count", "client5Count", true, null, true,	TABLE));
			METRICs.put("maximum concurrent client devices wired", new MetricMapping(
					"clientwiredCount", "clientwiredCount", true, null, true,	TABLE));
			// Maps the "MAC" key to the apmac column, using the shorter MetricMapping constructor.
			METRICs.put("MAC", new MetricMapping("apmac", true, null, true, TABLE));			
		}
		return METRICs;
	}

}
