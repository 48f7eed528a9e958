/*
 * Rolls application traffic up into a day or week table for the "AppDataImpl" job group. execute
 * claims jobs through f_update_rowup_job_v2, runs rollup, then calls the same function again to
 * record success or failure, the affected row count and the elapsed time. rollup reads the raw
 * rows joined to the claimed jobs twice. The first pass totals bytes per client and application
 * and picks the applications each client keeps. The second pass streams the rows grouped by
 * client, folds the other applications into id 0 and merges rows that share a key. The merged rows
 * collect in a shared buffer that COPY empties in batches, all in one transaction. The buffer and
 * rows are instance fields and build up across calls.
 */
package com.ah.nms.worker.report.approllup;

import com.ah.common.schedule.ApplicationRollupConfig;
import com.ah.common.schedule.ApplicationRollupConfigImpl;
import com.ah.common.schedule.DataBaseUtil;
import com.mchange.v2.c3p0.C3P0ProxyConnection;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class ApplicationRollup {
        /**
         * getJobCount passes DOING_RESULT, and rollup's queries select only jobs whose result
         * equals DOING_RESULT.
         */
        public static final int INIT_RESULT    = -1;
        public static final int SUCCESS_RESULT = 0;
        public static final int DOING_RESULT   = 1;
        public static final int FAILURE_RESULT = 2;
        public static final String GROUP_NAME  = "AppDataImpl";
        private int sample;
        /**
         * The number of rows the driver fetches per round trip for the second, streaming query.
         * pgJDBC applies it only with autocommit off, which rollup sets before that query.
         */
        private int fetchSize = 500000;
        /**
         * The rows held before each COPY flush. It is declared before buffer, so it is already
         * 5000 when it sizes that list.
         */
        private int bufferSize = 5000;
        /**
         * Running total of the rows COPY reports as written. It goes into the status message for
         * both success and failure.
         */
        private int rows = 0;
        private static Log logger = LogFactory.getLog("quartzinfo");


    private List<ApplicationData> buffer = new ArrayList<ApplicationData>(bufferSize);

    public ApplicationRollup( int sample){
        this.sample = sample;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void execute(long taskGroupID) {
        long startTime = System.currentTimeMillis();
        logger.info("execute rowup start time : " + startTime);
        try (Connection connection = getConnection()) {
            int jobCount = getJobCount(connection, taskGroupID);
            // When no jobs are claimed, the method returns without a rollup and without writing a
            // status.
            if (jobCount <= 0) {
                return;
            }
            rollup(connection);
            // The message reads, for example, "Affected rows:12000,cost time:3400".
            String sqlStr = "/*NO LOAD BALANCE*/ select * from f_update_rowup_job_v2('" + GROUP_NAME + "',"
                    + sample + "," + SUCCESS_RESULT +
                    ", 'Affected rows:"+rows+",cost time:"+(System.currentTimeMillis() - startTime)+"'," + taskGroupID +")";
            try (CallableStatement proc = connection.prepareCall(sqlStr)) {
                proc.execute();
            }
        } catch (Throwable err) {
            logger.error("execute f_update_rowup_job_v2 failed 1: ", err);

            // try-with-resources has already closed the first connection when this catch runs, so
            // the failure status goes through a new connection. If that also fails, it is only
            // logged.
            try (Connection connection2 = getConnection();) {
                String sqlStr = "/*NO LOAD BALANCE*/ select * from f_update_rowup_job_v2( '"
                        + GROUP_NAME + "'," + sample + "," + FAILURE_RESULT
                        + ", 'Affected rows:"+rows+",cost time:"+(System.currentTimeMillis() - startTime)+"',"
                        + taskGroupID +")";
                try (CallableStatement proc = connection2.prepareCall(sqlStr)) {
                    proc.execute();
                }
            } catch (Throwable err2) {
                logger.error("execute f_update_rowup_job_v2 failed 2 ", err2);
            }

        }

        logger.info("execute rowup end time : " + (System.currentTimeMillis()));
    }

    public void rollup(Connection connection) throws Exception {
        String rawTable = ApplicationData.getRawTableName(sample);
        // Sums bytes per client and application over every in-progress job of this group and
        // sample. Raw rows match by owner and fall in the job's window, from starttime inclusive
        // to endtime exclusive.
        String query = "/*NO LOAD BALANCE*/select clientmac,application,sum(bytes) bytes from "+ rawTable+" O,  hm_repo_rowup_job J "
                + " where O.owner = J.owner and J.result ="+DOING_RESULT
                + " and J.groupname ='" + GROUP_NAME + "'" + " and J.sample ="+sample
                +" and O.TIMESTAMP>= J.starttime and timestamp < J.endtime"
                + " group by clientmac,application";
        Map<String,ClientUsage> mapClient = new HashMap<String,ClientUsage>();
        try (
                PreparedStatement stmt = connection.prepareStatement(query);
                ResultSet rs = stmt.executeQuery();
            ) {
            while (rs.next()) {
                String clientMac = rs.getString("clientmac");
                int application = rs.getInt("application");
                long bytes = rs.getLong("bytes");
                ClientUsage cu = mapClient.get(clientMac);
                if(cu == null){
                    cu = new ClientUsage();
                    mapClient.put(clientMac, cu);
                }
                cu.addApplicationUsage(new ApplicationUsage(application,bytes));
            }
        }
        ApplicationRollupConfig config = ApplicationRollupConfigImpl.getInstance();
        Map<String,Map<Integer,Integer>> mapClientApplication = new HashMap<String,Map<Integer,Integer>>();
        Iterator<String> itClient = mapClient.keySet().iterator();
        int maxApplicationNumber = config.getLimitDayNum();
        if(sample == ApplicationData.SAMPLE_WEEK){
            maxApplicationNumber = config.getLimitWeekNum();
        }
        while(itClient.hasNext()){
            String clientMac = itClient.next();
            ClientUsage cu = mapClient.get(clientMac);
            // compareTo orders by descending usage, so the loop below sees the heaviest
            // application first.
            Collections.sort(cu.getApplicationUsages());
            // A client with zero total gets no entry in mapClientApplication, so the second pass
            // skips all of its rows.
            if(cu.getUsage() == 0){
                continue;
            }
            Map<Integer,Integer> mapApplication = new HashMap<Integer,Integer>();
            long currentTotalUsage =0;
            for(ApplicationUsage au : cu.getApplicationUsages()){
                // Id 0 is never chosen, but its bytes still count in the client's total.
                if(au.getApplication() == 0){
                    continue;
                }
                // The first getLeastAppNumber applications are always kept. After that, an
                // application is kept only if the count is under the limit, the share already kept
                // is at most topAppUsage, and its own share is at least individualUsage. The first
                // miss ends the loop. Example: total 1000, usages 600, 300, 80; least 1, limit 10,
                // top 0.8, individual 0.05. 600 is kept as the least count. 300 is kept, since the
                // kept share is 0.6 and its own share is 0.3. 80 stops the loop, since the kept
                // share is now 0.9.
                if(mapApplication.size() < config.getLeastAppNumber() ||
                   ((mapApplication.size()<maxApplicationNumber)
                   && ((1.0*currentTotalUsage / cu.getUsage()) <= config.getTopAppUsage())
                   && ((1.0*au.getUsage()/ cu.getUsage()) >= config.getIndividualUsage()))){
                    currentTotalUsage += au.getUsage();
                    mapApplication.put(au.getApplication(), au.getApplication());
                }else{
                    break;
                }
            }
            mapClientApplication.put(clientMac, mapApplication);
        }
        // An application that appears in the owner's map keeps its own id even when the selection
        // above dropped it.
        Map<Long,Map<Integer,Integer>> mapAppConfig = config.getWatchAppPerVHM();
        try {
            // Autocommit is turned off so every COPY batch commits together, or none on a failure.
            // The finally block turns it back on, because the connection goes back to the pool.
            connection.setAutoCommit(false);
            // Ordering by clientmac delivers each client's rows together. In PostgreSQL's
            // ascending order, null clientmac rows come last.
            String queryRollupData = "/*NO LOAD BALANCE*/ select O.owner as owner,apmac, J.starttime starttime,clientmac,bytes,application,"
                            + "username,userprofilename,ssid from "
                            + rawTable + " O, hm_repo_rowup_job J "
                            + " where O.owner = J.owner and J.result ="+DOING_RESULT
                            + " and J.groupname ='" + GROUP_NAME + "'" + " and J.sample ="+sample
                            +" and O.TIMESTAMP>= J.starttime and timestamp < J.endtime order by clientmac,bytes asc";

            try (
                    PreparedStatement stmt = connection.prepareStatement(queryRollupData);) {
                stmt.setFetchSize(fetchSize);
                String currentClientMac="";
                Map<Integer,Integer> supportedApplication = null;
                Map<String,ApplicationData> mapData=null;
                List<ApplicationData> reportDatas = null;
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String clientMac = rs.getString("clientmac");
                        long owner = rs.getLong("owner");
                        // A row without a client hands the pending client's rows to the buffer,
                        // starts empty collections and is not stored itself.
                        if (clientMac == null) {
                            this.handleAPData(reportDatas, connection);
                            mapData = new HashMap<String,ApplicationData>();
                            reportDatas = new ArrayList<ApplicationData>();
                            continue;
                        }

                        if (!clientMac.equals(currentClientMac)) {
                            // On the first client, reportDatas is still null, and handleAPData
                            // ignores it.
                            this.handleAPData(reportDatas, connection);
                            currentClientMac = clientMac;
                            mapData = new HashMap<String,ApplicationData>();
                            reportDatas = new ArrayList<ApplicationData>();

                            supportedApplication = mapClientApplication
                                    .get(clientMac);
                        }
                        // clients without any usage have no application map and are skipped
                        if (null == supportedApplication) {
                            continue;
                        }

                        int application = rs.getInt("application");
                        // Applications that were neither chosen nor watched are all stored under
                        // id 0, so their bytes merge into one row per key.
                        if (!supportedApplication.containsKey(application) && !containApplication(mapAppConfig,owner,application)) {
                            application = 0;
                        }

                        String username = rs.getString("username");

                        // The timestamp is the job's starttime, not the row's own time. For
                        // example, all hourly rows in one day job become rows stamped at that
                        // day's start.
                        long timestamp = rs.getLong("starttime");
                        String clientmac = rs.getString("clientmac");
                        String apmac = rs.getString("apmac");
                        String userProfileName = rs.getString("userprofilename");
                        String ssid = rs.getString("ssid");
                        long bytes = rs.getLong("bytes");

                        // Rows that match on owner, user, AP, SSID, client, profile and the
                        // application after folding merge into one object. String concatenation
                        // writes null fields as "null" in the key.
                        String key = owner + "#" + username + "#" + apmac + "#" + ssid + "#"
                                + clientmac + "#" + userProfileName + "#" + application;
                        ApplicationData reportData = mapData.get(key);
                        if (null == reportData) {
                            reportData = new ApplicationData();
                            reportData.setApmac(apmac);
                            reportData.setApplication((short)application);
                            reportData.setBytes(bytes);
                            reportData.setClientmac(clientmac);
                            reportData.setOwner(owner);
                            reportData.setSsid(ssid);
                            reportData.setTimestamp(timestamp);
                            reportData.setUsername(username);
                            reportData.setUserProfileName(userProfileName);
                            mapData.put(key, reportData);
                            reportDatas.add(reportData);
                        } else {
                            reportData.setBytes(reportData.getBytes() + bytes);
                        }
                    }
                }

                // end=true also flushes whatever is left in the buffer after the last client.
                this.handleAPData(reportDatas, true, connection);
            }
            connection.commit();
        } catch (Exception e) {
            // The rollback drops every COPY batch of this run. The rethrow lets execute record
            // FAILURE_RESULT.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * check whether the configuration by admin contains the application
     * @param mapAppConfig - map by VHM
     * @param owner - VHM owner ID
     * @param application - application ID
     * @return true if contained,otherwise false
     */
    private static boolean containApplication(
            Map<Long, Map<Integer, Integer>> mapAppConfig, Long owner,
            Integer application) {
        // owner arrives boxed as a Long and matches the map's keys. An owner with no map gives
        // false.
        Map<Integer,Integer> map = mapAppConfig.get(owner);
        if(null!=map && map.containsKey(application)){
            return true;
        }
        return false;
    }

    /**
     * With end false, only full buffers are flushed, and a partial batch waits for later rows.
     */
    public void handleAPData(List<ApplicationData> applicationDatas,Connection connection) throws Exception {
            this.handleAPData(applicationDatas, false,connection);
    }

    /**
     * The buffer is shared across clients, so one client's rows may be split between two COPY
     * batches. A null list returns at once, even when end is true.
     */
    public void handleAPData(List<ApplicationData> applicationDatas,
            boolean end,Connection connection) throws Exception {
        if (applicationDatas == null) {
            return;
        }
        for (ApplicationData ad : applicationDatas) {
            this.buffer.add(ad);
            if (this.buffer.size() >= this.bufferSize) {
                this.copyDataToDB(connection);
            }
        }

        if (end && this.buffer.size() > 0) {
            this.copyDataToDB(connection);
        }
    }

    private void copyDataToDB(Connection connection) throws Exception {
        String sql =  ApplicationData.getCopySQL(this.sample);

        StringBuffer sb = new StringBuffer();


        // The cast needs a c3p0 pooled connection and throws ClassCastException otherwise.
        // rawConnectionOperation calls getCopyAPI on the underlying pgJDBC connection, which
        // RAW_CONNECTION stands for as the target.
        C3P0ProxyConnection connectionCopy = (C3P0ProxyConnection)connection;

        Method m = BaseConnection.class.getMethod("getCopyAPI");

        CopyManager copyManager = (CopyManager)connectionCopy.rawConnectionOperation(m,
            C3P0ProxyConnection.RAW_CONNECTION, new Object[0]);

        for (ApplicationData ad : this.buffer) {
            sb.append(ad.toString() + "\n");
        }
        // UTF-8, the client encoding pgJDBC sets for the connection.
        ByteArrayInputStream in = new ByteArrayInputStream(sb
                .toString().getBytes("UTF-8"));
        // COPY runs inside the caller's open transaction, so its rows are committed or rolled back
        // along with the rest of rollup.
        rows += (int) copyManager.copyIn(sql, in);
        System.out.println("copyDataToDB method : " + this.buffer.size());

        // The buffer is cleared only after copyIn returns. If COPY throws, the rows stay in the
        // buffer and the exception propagates.
        this.buffer.clear();
    }

    public int getJobCount(Connection connection, long taskGroupID) throws SQLException {
        // The message argument is empty here. The function's first result column is read as the
        // number of claimed jobs.
        String query = "/*NO LOAD BALANCE*/ select * from f_update_rowup_job_v2( '" + GROUP_NAME + "', " + sample + "," + DOING_RESULT
                + ",'' ," +taskGroupID+ ")";
        try (PreparedStatement stmt = connection.prepareStatement(query);
                ResultSet rs = stmt.executeQuery();) {

            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Exceptions thrown on close are ignored.
     */
    public static void close(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    public static Connection getConnection() throws SQLException {
        return DataBaseUtil.getDBConnection();
    }

    /**
     * Runs a day rollup for task group 555 and prints the elapsed milliseconds.
     */
    public static void main(String[] args) {
        Long currentTime = System.currentTimeMillis();
        ApplicationRollup approllup = new ApplicationRollup(ApplicationData.SAMPLE_DAY);
        approllup.execute(555);

        System.out.println(System.currentTimeMillis() - currentTime);

    }
}
