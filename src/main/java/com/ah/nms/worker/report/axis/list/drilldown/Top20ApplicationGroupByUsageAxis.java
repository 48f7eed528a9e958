/*
 * Ranks applications by usage from HM_REPO_APP_DATA. The metrics are total frame bytes over the
 * 2.4, 5 and wired counters in both directions, plus counts of distinct users and client MACs.
 * convertData relabels a row with its group value whenever one is present. ordering is left empty
 * in the MetricsTop override.
 */
package com.ah.nms.worker.report.axis.list.drilldown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Top20ApplicationGroupByUsageAxis extends Axis implements ApplicationConstants {
    private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
    
    public static final String NAME = "bandwidth for application group";
    
    public static final String DEVICE_NAME = "device name";
    
    Map<Object,MetricMapping> METRICs = new HashMap<Object,MetricMapping>();

	public String getAxisName(){
		return NAME;
	}
    
    public Top20ApplicationGroupByUsageAxis() {
        super();
    }

    @Override
    protected Metrics metrics(final Request request) {
        return new MetricsTop() {

            @Override
            protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
                if (response != null && response.size() > 0) {
                    for (Map map : response) {
                        // group must be a String when present.
                        String group = (String) map.get("group");
                        // A row with a group takes the group as its name.
                        if(group != null){
                        	map.put("name", group);
                        }
                    }
                }
                return;
            }
            
            @Override
            protected void orderby(){
            };
            
		};
		
    
    }

	@Override
	protected Map<?,MetricMapping> metrics() {
		//Top Metrics
        if (METRICs.isEmpty()) {
        	// Adds receive and transmit frame byte counters for the 2.4, 5 and wired columns.
        	METRICs.put("bytes",
                    new MetricMapping("sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)", false, null, false, APP_BANDWIDTH));
        	METRICs.put("users", new MetricMapping("count( distinct username)", false, null, false, APP_BANDWIDTH));
        	METRICs.put("client devices", new MetricMapping("count( distinct clientmac)", false, null, false, APP_BANDWIDTH));
        	// Same expression as bytes. No division into a share is done in this class.
        	METRICs.put("percent usage", new MetricMapping("sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)", false, null, false, APP_BANDWIDTH));
        }
        return METRICs;
	}

	public static String getAxisHourTableInfo(long owner, String tableName, long startTime, long endTime) {    	
        // Passes every argument unchanged to AbstractAIAxis.getHourTableInfo.
        return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
    }
}
