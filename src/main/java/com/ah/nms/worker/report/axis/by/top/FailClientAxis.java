/*
 * Ranks client devices by how many association-failure events they had in the last 24 hours,
 * reading view_hm_repo_clientfail. The anonymous MetricsTop groups rows by client MAC (remoteid),
 * counts them as failcount, and adds fixed event filters plus a rolling 24-hour window in place of
 * the request's time filter. By default, results are ordered by failcount descending, unless the
 * request names an order field. After the query, convertData looks up host names for the returned
 * MACs in one batch and writes each host name, or else the MAC, into the axis-name column.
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
import com.ah.nms.worker.report.breakdown.ClientUserBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Axis mapping to table view_hm_repo_clientfail.
 *
 */
public class FailClientAxis extends Axis {

    public static final String NAME = "client w/ association failures";

    public static final String MAC = "MAC";

    public static final String FAILCOUNT = "association failures";

    public static final String TABLE_NAME = "view_hm_repo_clientfail";

    public static final String FIELD_APMAC = "apmac";

    public static final String FIELD_CLIENTMAC = "remoteid";

    /**
     * Alias of the count(*) column; the default order by in orderby() refers to it by this name.
     */
    public static final String FIELD_FAILCOUNT_ALIAS = "failcount";

    public static final String FIELD_USERNAME = "clientusername";

    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

    public FailClientAxis() {
        super();
    }

    public String getAxisName() {
        return NAME;
    }

    /**
     * The single table that both metrics overrides below use.
     */
    private static final MetricTable[] TABLES = {
        new MetricTable(0, TABLE_NAME),
    };

    protected Metrics metrics(final Request request) {
        return new MetricsTop() {
            @Override
            protected void orderby() {
                // An order field from the request is resolved against this axis's own metric map;
                // otherwise the clients with the most failures come first.
                if (Utils.hasOrderField(getRequest()))
                    sql.append(Utils.getOrderbyString(FailClientAxis.this.metrics(),
                                                      (MetricsRequest) getRequest()));
                else
                    sql.append(" order by failcount desc ");
            }

            // not to support time filter for this axis
            @Override
            protected boolean supportTimeFilter() {
                // The request's time range is ignored; getExtraWhere supplies its own 24-hour
                // window.
                return false;
            }

            @Override
            protected boolean supportLastHourQuery() {
                return false;
            }

            @Override
            protected List<String> groupByFields(MetricTable metric) {
                List<String> al = new ArrayList<String>();
                al.add(FIELD_CLIENTMAC);
                return al;
            }

            @Override
            protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
                    Object metric, MetricMapping mapping, Request request) {
                // Every metric is mapped onto the one table in TABLES.
                return fields(metric, mapping, TABLES[0]);
            }

            @Override
            protected boolean metric(
                    Map<MetricTable, Map<Object, MetricMapping>> data,
                    Object metric, MetricMapping mapping, Request request) {
                // Adds the metric's fields for the first table of its mapping and returns false.
                fields(metric, mapping, data, mapping.getMetricTable()[0]);
                return false;
            }

            @Override
            protected String getExtraWhere(Connection connection, Request request,
                                           MetricTable metric) {
                // The clock is read once so that both bounds describe the same window: 86,400,000
                // ms is 24 × 60 × 60 × 1000, one day ending now and excluding the current instant.
                long currentTime = System.currentTimeMillis();
                // association failures of the last 24 hours
                String where =
                        " and eventType=3 and objectType=1 and currentState=2" +
                        " and code=117440512  and TimeStamp >= " +
                        (currentTime - 86400000L) +
                        " and TimeStamp < " + currentTime + " ";

                // Only a null SSID is skipped, so an empty string still adds ssid=''. Single
                // quotes are doubled to keep the value one SQL literal.
                if (null != request.getSsid()) {
                    where += " and " + "ssid" + "='" +
                             request.getSsid().replace("'", "''") + "' ";
                }
                return where;
            }

			@Override
			protected void convertData(Request request, List<Map> response,
					Connection connection) throws Exception {
			    if (null != response) {
                    // The axis name is resolved once and used as the column key for every row.
                    final String axisName = FailClientAxis.this.getAxisName();
                    List<String> macRows = new ArrayList<String>();
                    if (null != response) {
                        for (Map map : response) {
                            map.put(axisName, map.get(FIELD_CLIENTMAC));
                            macRows
                                    .add(map.get(FIELD_CLIENTMAC).toString());
                        }
                        // All MACs collected in the first pass are resolved in one call, scoped to
                        // the request's domain.
                        Map<String, String> macHostMapping = Utils
                                .retrieveClientDeviceHostName(connection, macRows,
                                                              request.getDomain());
                        for (Map map : response) {
                            String mac = (String) map.get(FIELD_CLIENTMAC);
                            String hostName = mac;
                            // A missing or empty host name falls back to the MAC, so every row
                            // ends up with a non-empty label whenever its MAC is non-empty.
                            if (macHostMapping.get(mac) != null &&
                                !"".equals(macHostMapping.get(mac))) {
                                hostName = macHostMapping.get(mac);
                            }
                            map.put(axisName, hostName);
                        }
                    }
			    }
			}

        };
    }

    @Override
    protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
            METRICs.put(MAC, new MetricMapping(FIELD_CLIENTMAC, FIELD_CLIENTMAC, TABLES));
            // Counting rows per grouped client gives that client's failure count; the breakdown is
            // keyed on the client user name column.
            METRICs.put(FAILCOUNT, new MetricMapping("count(*)",
                                                     FIELD_FAILCOUNT_ALIAS,
                                                     true,
                                                     new ClientUserBreakDown(FIELD_USERNAME, true),
                                                     false,
                                                     TABLES));
        }
        return METRICs;
    }

}
