/*
 * Lists, for a client report, the SSIDs in HM_REPO_CLIENT_DATA with total bytes and the count of
 * distinct users for each. An anonymous MetricsTop groups by ssid and adds no ordering. It borrows
 * the hour-table lookup from ClientAxis and appends request filters to the WHERE clause. After the
 * query, convertData copies each row's ssid into the axis-name column as its label.
 */
package com.ah.nms.worker.report.axis.list;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.by.top.ClientAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ssid association list for client report.
 */
public class SsidAssociationListAxis extends Axis implements ApplicationConstants {

    /**
     * Despite its name, this is the client data table that all three metrics read.
     */
    private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_CLIENT_DATA");

    public static final String NAME = "ssid association list for client";

    public static final String SSID = "ssid";

    public static final String  TOTAL_USER = "total distinct client users";

    public String getAxisName() {
        return NAME;
    }

    /**
     * Filled on the first metrics() call and reused by this instance afterwards.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<>();

    public SsidAssociationListAxis() {
        super();
    }

    @Override
    protected Metrics metrics(Request request) {
        return new MetricsTop() {

            @Override
            protected String getExtraWhere(Connection cnn, Request request, MetricTable metric)
                    throws Exception {
                // Filters are appended as ANDed text. A user profile wins over SSID, string values
                // have single quotes doubled, and an empty string adds nothing.
                String where = "";

                // condition user profile
            if (request.getUserProfile() != null) {
                where += new StringBuilder()
                        .append(" and ")
                        .append("userProfileName")
                        .append("='")
                            .append(String.valueOf(request.getUserProfile()).replace("'", "''"))
                            .append("' ").toString();
            } else if (request.getSsid() != null) {
                where += new StringBuilder().append(" and ")
                        .append("ssid").append("='")
                            .append(String.valueOf(request.getSsid()).replace("'", "''"))
                            .append("' ").toString();
            }

            // condition application
            if (request.existApplication()) {
                where += new StringBuilder()
                        .append(" and ")
                        .append("application")
                        .append("=")
                        .append(request.getApplication())
                        .append(" ")
                            .toString();
            }

            // condition user
            if (request.getUser() != null) {
                where += new StringBuilder().append(" and ")
                            .append("username").append("='")
                            .append(String.valueOf(request.getUser()).replace("'", "''"))
                            .append("' ").toString();
            }

            // condition client mac
            if (request.getClientDeviceMAC() != null) {
                where += new StringBuilder().append(" and ")
                            .append("clientmac").append("='")
                            .append(String.valueOf(request.getClientDeviceMAC()).replace("'", "''"))
                            .append("' ").toString();
            }

                return where;
            }

            @SuppressWarnings({ "rawtypes", "unchecked" })
            @Override
            protected void convertData(Request request, List<Map> response, Connection cnn)
                    throws Exception {


                // A null or empty response is left untouched.
                if(response!=null && response.size()>0){

                for (Map map : response) {

                    String ssid = (String) map.get("ssid");

                    map.put(SsidAssociationListAxis.this.getAxisName(), ssid);
                }
                }
            }

            @Override
            public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
                return SsidAssociationListAxis.getAxisHourTableInfo(owner, tableName, startTime, endTime);
            }

            @SuppressWarnings("rawtypes")
            @Override
            protected void orderby() {
                // no explicit ordering
            }

            @SuppressWarnings("rawtypes")
            @Override
            protected List<String> groupByFields(MetricTable metric) {
                List<String> al = new ArrayList<>();

                // One row per SSID. With an SSID filter and no user profile, at most one row can
                // come back.
                al.add(SSID);

                return al;
            }

        };
    }

    @Override
    protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
            // Sums the receive and transmit counters of the rx24/tx24, rx5/tx5 and rxwired/txwired
            // column pairs per row, then across the group. For example, rows totalling 150 and 50
            // give 200.
            String bytes="sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)";
            METRICs.put("bytes", new MetricMapping(bytes,
                    false, null, false, APP_BANDWIDTH));
            METRICs.put(SSID, new MetricMapping(SSID, false, null, false,
                    APP_BANDWIDTH));
            // Counts each user name once per SSID even across many clients, and SQL COUNT DISTINCT
            // skips null user names.
            METRICs.put(TOTAL_USER, new MetricMapping("count( distinct username)", false, null, false, APP_BANDWIDTH));
        }

        return METRICs;
    }

    /**
     * Reuses ClientAxis's hour-table choice so this list reads the same hour tables as that axis.
     */
    public static String getAxisHourTableInfo(long owner, String tableName, long startTime, long endTime) {
        return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
    }
}
