/*
 * Builds a top-N style alarm report from the view_hm_repo_alarm view: it counts alarms per
 * severity level and returns one row per level, labelled with that level. metrics() registers a
 * single count(*) metric under the alias alarmcout with an apmac breakdown. metrics(Request)
 * returns a MetricsTop query builder that groups on alarmSeverity, switches the time filter off,
 * and sorts by the alarm count unless the request names its own order field. After the query runs,
 * convertData copies each row's severity into the column named by the axis name.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmAxis extends Axis {
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////// Constants, variables, constructor /////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static Axis INSTANCE = new AlarmAxis();

    public static final String NAME = "network device(s) (port) alarm level";

    public String getAxisName() {
        return NAME;
    }

    public static final String ALARMS = "alarms";
    public static final String TABLE_NAME = "view_hm_repo_alarm";
    public static final String FIELD_SEVERITY = "alarmSeverity";
    public static final String FIELD_ALARMCOUNT_ALIAS = "alarmcout";
    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    
    public AlarmAxis(){
        
    }

    private static final MetricTable[] ALARM =
    {
        new MetricTable(0, TABLE_NAME)
    };
    
    @Override
    protected Metrics metrics(Request request) {
        return new MetricsTop() {
            // Overrides the builder's time-filter switch to false for this axis.
            protected boolean supportTimeFilter(){
                return false;
            }
            
            protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object metric, MetricMapping m, Request request){
                return fields(metric, m, ALARM[0]);
            }

            @Override
            protected void orderby() {
                // A requested order field takes precedence; otherwise the highest alarm counts
                // come first through the alarmcout alias.
                if (Utils.hasOrderField(getRequest()))
                    sql.append(Utils.getOrderbyString(AlarmAxis.this.metrics(), (MetricsRequest)getRequest()));
                else
                    sql.append(" order by " + FIELD_ALARMCOUNT_ALIAS + " desc ");
            }
            
            protected List<String> groupByFields(MetricTable metric) {
                List<String> ret = new ArrayList<String>();
                
                ret.add(FIELD_SEVERITY);
                
                return ret;
            }

            protected void convertData(Request request, List<Map> response,
                    Connection connection){
                if(response != null){
                    for(Map data : response){
                        // The severity column is read as an Integer and stored under the axis
                        // name, so a row with severity 3 gets 3 as its label.
                        int severity = (Integer) data.get(FIELD_SEVERITY);
                        data.put(AlarmAxis.this.getAxisName(), severity);
                    }
                }
            }
        };
    }
    
    @Override
    protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
            METRICs.put(ALARMS, new MetricMapping("count(*)", FIELD_ALARMCOUNT_ALIAS, true, new NetworkDeviceCDBreakDown("apmac"),
                    false, ALARM));
        }
        return METRICs;
    }

}
