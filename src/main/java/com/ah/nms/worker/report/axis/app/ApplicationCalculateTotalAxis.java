/*
 * Sums bytes per application over HM_REPO_APP_DATA, using the same application filter as the other
 * application axes. Results are grouped and identified by the application column and ordered by
 * total bytes, largest first. The single metric is requested under the key calculated_bytes but is
 * aliased as bytes in SQL, which is the name the order by uses.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationCalculateTotalAxis extends Axis implements ApplicationConstants
{
    private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
    public static final String CALCULATED_BYTES = "calculated_bytes";
    
    protected Metrics metrics(Request request)
    {
        return new MetricsTop() {
            
            protected String getExtraWhere(Connection connection, Request request,MetricTable mt)
            {
                return AbstractAIAxis.getApplicationExtraWhere(connection, request, mt);
            }
            
            protected String getHourTableInfo(long owner, String tableName, long startTime,
                    long endTime) {
                return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
            }
            protected List<String> groupByFields(MetricTable metric)
            {
                List<String> groupByFields = new ArrayList<String>();
                groupByFields.add("application");
                return groupByFields;
            }
            
            protected String resultId()
            {
                return "application";
            }
            
            protected void orderby()
            {
                // Sorts on the SQL alias "bytes", not on the calculated_bytes key.
                sql.append(" order by ").append("bytes").append(" desc ");
            }
        };
    }
    
    /**
     * Filled on the first metrics() call and reused for the life of this instance.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    protected Map<?, MetricMapping> metrics()
    {
        if(METRICs.isEmpty()){
            METRICs.put(CALCULATED_BYTES, new MetricMapping("sum(bytes)", "bytes", false, null, false, APP_BANDWIDTH));
        }
        
        return METRICs;
    }

    
}
