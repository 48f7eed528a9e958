/*
 * Registers metric mappings against the report tables a request resolves to. respond then builds
 * one SQL select per table and binds the scope values and the time window. It runs each query over
 * a report-read connection and folds the rows into a list of JAXB maps, which becomes this
 * response's data. Registering an AverageMetric through metric or breakDown2networkDevice raises
 * the worker's networkDevices flag, and through breakDown with a BreakDown it raises that break
 * down's Tables flag. respond reads the registrations in a fixed order (plain tables, per-device
 * break downs, BreakDown-keyed break downs, then breakDowns), and they all share the reusable sql
 * builder, the sample from connected and the response list, so later queries merge into maps
 * earlier ones created; registration must come first and scope must be set before respond whenever
 * anything is registered.
 */
package com.ah.nms.worker.report.axis;

import com.ah.common.async.Response;
import com.ah.common.config.datasource.Connections;
import com.ah.common.util.IntegerX;
import com.ah.common.util.iterable.ArrayX;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.BreakDown;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Metrics is generic worker framework to query data to JAXB objects.
 */
public class Metrics extends Response<Map<MetricTable, Map<Object, MetricMapping>>> {

    /**
     * Key under which a break down map holds its running Sum while rows are read, and later the
     * finalized total beside BREAKDOWN.
     */
    public static final Object ORIGINAL = "original";

    /**
     * Key under which a finalized break down entry holds the per-value map, next to the total
     * under ORIGINAL.
     */
    public static final Object BREAKDOWN = "BreakDown";

    /**
     * Memory levels that getMemoryLevel hands to Connections.connectByHost; the base class returns
     * the same text as MEMORY_DEFAULT.
     */
    public static final String MEMORY_DEFAULT = "default";
    public static final String MEMORY_HIGH    = "high";

    //direct property of Metrics worker is not thread safe
    private transient boolean                                      networkDevices;
    /**
     * One Tables per BreakDown, keyed by identity, so two equal but distinct BreakDown objects
     * still get separate queries; stays null until breakDown(BreakDown, ...) first resolves a
     * table.
     */
    protected transient Map<BreakDown, Tables>                     networkDevicesBreakDowns;
    /**
     * Table-to-metrics maps for the other query kinds: breakDowns comes from breakDown(alias,
     * ...), and the two device maps come from breakDown2networkDevice depending on its port flag;
     * each stays null until its first successful registration.
     */
    protected transient Map<MetricTable, Map<Object, MetricMapping>> breakDowns, networkDeviceBreakDowns,
                                             portBreakDowns;
    /**
     * Scope values bound one by one as statement parameters, in iteration order, ahead of the time
     * window.
     */
    public transient Collection                                    scopes;
    /**
     * sample is what connected computes (device count times the request sample, or the request
     * sample when there is no count query) and otherwise keeps its current value, 0 on a new
     * worker; networkDeviceCount is the device count read by that query.
     */
    protected transient int                                        sample, networkDeviceCount;

    /**
     * Delimiter placed before the first selected field; FIELDs separates the fields after it.
     */
    private static final char                                      FIELD        = ' ';

    /**
     * Reused select builder; sql() truncates it back to the select keyword before each query.
     */
    protected transient StringBuilder                              sql;

    /**
     * Length of the select keyword prefix in sql, 0 until sql() first runs.
     */
    private transient int                                          length;

    public transient Scope                                         scope;

    static final char                                              FIELDs       = ',';

    /**
     * cache maps a row id, read from the column named by resultId, to its map in response so rows
     * sharing an id merge; response is the list respond finally stores as data.
     */
    protected transient Map<Object, Map>                           cache;
    protected transient List<Map>                                  response;

    /**
     * Key for the name value a per-device break down entry carries.
     */
    public static final String NAME = "name";

    /**
     * Data source selector passed to Connections.connectByHost in respond.
     */
    public static final String REPORT_READ = "DataSource|report|read";

    /**
     * Time window clause with two parameters, bound by prepare after the scope values.
     */
    static final String TIME_STAMP = " and TimeStamp >= ? and TimeStamp < ?";

    /**
     * Variant that subtracts the device history's MilliSeconds2GMT column from TimeStamp before
     * comparing it with the same two parameters.
     */
    static final String LOCAL_TIME = " and TimeStamp - network_device_history.MilliSeconds2GMT >= ? and TimeStamp - network_device_history.MilliSeconds2GMT < ?";

    /**
     * Whole days counted in seconds, for example 2419200 = 28 × 86400.
     */
    protected static final int[] SECONDsMONTHs = {0, 2419200, 5097600, 7689600, 10368000, 12960000, 15638400, 18316800,
            20908800, 23587200, 26179200, 28857600};

    /**
     * Negative count of seconds, equal to −365 × 86400.
     */
    protected static final int SECONDsYEAR = -31536000;

    /**
     * Starts with the shared Collections.EMPTY_MAP as data; metric(alias, metric, request)
     * compares against it by identity to tell whether anything has been registered yet.
     */
    public Metrics() {
        super(Collections.EMPTY_MAP);
    }

    /**
     * Hook: when false, prepare binds only the scope values and no time window.
     */
    protected boolean supportTimeFilter() {
        return true;
    }

    /**
     * Hook: when true, queries whose sample equals MINUTE_SAMPLE skip the time window parameters
     * in prepare.
     */
    protected boolean supportLastHourQuery() {
        return true;
    }

    /**
     * Passes the mapping through unchanged, raising networkDevices when it is an AverageMetric so
     * connected will count devices.
     */
    MetricMapping metric(MetricMapping metricMapping) {
        if (metricMapping instanceof AverageMetric) {
            networkDevices = true;
        }
        return metricMapping;
    }

    /**
     * Puts a new single-entry TreeMap for the table into data, replacing any map already there,
     * and returns data. The TreeMap keeps aliases sorted, so the select list and the result
     * reader, which both iterate this map, agree on column order; aliases must therefore be
     * non-null and mutually comparable.
     */
    protected static Map<MetricTable, Map<Object, MetricMapping>> fields(Object alias, MetricMapping metric, Map<MetricTable, Map<Object, MetricMapping>> data,
            MetricTable table) {
        Map<Object, MetricMapping> metrics = new TreeMap<Object, MetricMapping>();
        metrics.put(alias, metric);
        data.put(table, metrics);
        return data;
    }

    /**
     * Adds the alias to the table's map, creating that map through fields on first use; an alias
     * already present is overwritten.
     */
    static void metric(Object alias, MetricMapping metric, Map<MetricTable, Map<Object, MetricMapping>> data, MetricTable table) {
        Map<Object, MetricMapping> metrics = data.get(table);
        if (null == metrics) {
            fields(alias, metric, data, table);
        } else {
            metrics.put(alias, metric);
        }
    }

    /**
     * Resolves the table for the request and registers there; returns null when the mapping has no
     * table, otherwise whether it is an AverageMetric.
     */
    static Boolean metric(Object alias, MetricMapping metric, Request request, Map<MetricTable, Map<Object, MetricMapping>> data) {
        MetricTable table = metric.table(request);
        if (null == table) {
            return null;
        } else {
            metric(alias, metric, data, table);
            return metric instanceof AverageMetric;
        }
    }

    //returns true when the metric has no table for the request
    protected boolean metric(Map<MetricTable, Map<Object, MetricMapping>> data, Object alias,
            MetricMapping metric, Request request) {
        // null means no table and nothing was added; true means an averaged metric was added, so
        // devices must be counted.
        Boolean network = metric(alias, metric, request, data);
        if (null == network) {
            return true;
        } else if (network) {
            networkDevices = true;
        }
        return false;
    }

    /**
     * Builds a fresh HashMap holding just this table and alias.
     */
    protected static Map<MetricTable, Map<Object, MetricMapping>> fields(Object alias, MetricMapping metric, MetricTable table) {
        return fields(alias, metric, new HashMap<MetricTable, Map<Object, MetricMapping>>(), table);
    }

    /**
     * Returns a new one-table map, or null when the request gives the mapping no table, in which
     * case networkDevices is left unchanged.
     */
    protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object alias, MetricMapping metric, Request request) {
        MetricTable table = metric.table(request);
        if (null == table) {
            return null;
        } else {
            if (metric instanceof AverageMetric) {
                networkDevices = true;
            }
            return fields(alias, metric, table);
        }
    }

    /**
     * Entry point for plain metrics: the first successful call replaces the shared empty map with
     * a new map, and later calls add to it. Returns true when the mapping has no table for the
     * request, and then nothing is registered.
     */
    public final boolean metric(Object alias, MetricMapping metric, Request request) {
        // Identity test, so only the constructor's shared empty map counts as nothing registered
        // yet.
        if (Collections.EMPTY_MAP != data) {
            return metric((Map) data, alias, metric, request);
        } else {
            Map<MetricTable, Map<Object, MetricMapping>> metrics = metrics(alias, metric, request);
            if (null == metrics) {
                return true;
            }
            data = metrics;
            return false;
        }
    }

    /**
     * Table-to-metrics map of one BreakDown, keyed by table identity, plus a flag telling respond
     * to run the device count query for it.
     */
    protected static final class Tables extends IdentityHashMap<MetricTable, Map<Object, MetricMapping>> {

        protected boolean networkDevices;

        private Tables(boolean metric) {
            networkDevices = metric;
        }
    }

    /**
     * Creates a Tables for the first mapping of a break down, flagged when that mapping is an
     * AverageMetric; returns null when the request gives no table.
     */
    static Tables tables(Object alias, MetricMapping metric, Request request) {
        MetricTable table = metric.table(request);
        if (null == table) {
            return null;
        } else {
            Tables metrics = new Tables(metric instanceof AverageMetric);
            fields(alias, metric, metrics, table);
            return metrics;
        }
    }

    /**
     * Registers a mapping under a BreakDown and returns true when it has no table. The outer map
     * is created only once a first mapping resolves to a table, so a failing first call leaves it
     * null. Later mappings for a known BreakDown join its Tables and can turn its flag on but
     * never off.
     */
    public final boolean breakDown(BreakDown breakDown, Object alias, MetricMapping metric, Request request) {
        Tables metrics;
        if (null == networkDevicesBreakDowns) {
            if (null == (metrics = tables(alias, metric, request))) {
                return true;
            }
            networkDevicesBreakDowns = new IdentityHashMap<BreakDown, Tables>();
        } else {
            Tables network = networkDevicesBreakDowns.get(breakDown);
            if (null != network) {
                Boolean average = metric(alias, metric, request, network);
                if (null == average) {
                    return true;
                } else if (average) {
                    network.networkDevices = true;
                }
                return false;
            } else if (null == (metrics = tables(alias, metric, request))) {
                return true;
            }
        }
        networkDevicesBreakDowns.put(breakDown, metrics);
        return false;
    }

    /**
     * Registers under the table that breakDown(request) resolves to, not the plain table, and
     * returns true when there is none; AverageMetric raises no flag on this path.
     */
    public final boolean breakDown(Object alias, MetricMapping metric, Request request) {
        MetricTable table = metric.breakDown(request);
        if (null == table) {
            return true;
        } else if (null == breakDowns) {
            breakDowns = fields(alias, metric, table);
        } else {
            metric(alias, metric, breakDowns, table);
        }
        return false;
    }

    //returns true when the metric has no table for the request
    public final boolean breakDown2networkDevice(Object alias, MetricMapping metric, Request request, boolean port) {
        // In each branch a null map is filled from metrics(), and the assignment's own null test
        // gives the result; otherwise the mapping joins the existing map.
        if (port) {
            return null == portBreakDowns ? null == (portBreakDowns = metrics(alias, metric, request)) :
                metric(portBreakDowns, alias, metric, request);
        } else {
            return null == networkDeviceBreakDowns ? null == (networkDeviceBreakDowns = metrics(alias, metric, request)) :
                metric(networkDeviceBreakDowns, alias, metric, request);
        }
    }

    /**
     * for scope
     * @param scopes                Collection
     * @param preparedStatement     PreparedStatement
     * @param index                 int
     * @return int
     * @throws java.sql.SQLException
     */
    static int prepare(Iterable scopes, PreparedStatement preparedStatement, int index) throws SQLException {
        // Binds each scope value at the next parameter index and returns the last index used; with
        // index 0 and three values, parameters 1 to 3 are set and 3 is returned, so callers
        // continue at 4.
        for (Object mac : scopes) {
            preparedStatement.setObject(++index, mac);
        }
        return index;
    }

    /**
     * prepare scope parameters after the given index
     * @param statement PreparedStatement
     * @param index     int
     * @return int
     * @throws java.sql.SQLException
     */
    int prepare(PreparedStatement statement, int index) throws SQLException {
        // Binds the worker's own scopes.
        return prepare(scopes, statement, index);
    }

    /**
     * counts the network devices of the scope when an averaged metric is requested
     * @param connection Connection
     * @param request    Request
     * @throws Exception
     */
    void connected(Connection connection, Request request) throws Exception {
        // Nothing is counted unless an averaged metric raised the worker flag; sample then keeps
        // its current value.
        if (!networkDevices) {
            return ;
        }
        // With no count query the request's sample is used unchanged.
        Object count = scope.count;
        if (null == count) {
            sample = request.getSample();
        } else {
            // The count query takes the scope values as its only parameters; column 1 of its first
            // row is the device count, and sample becomes that count times the request sample, so
            // 5 devices at sample 12 give 60.
            try (PreparedStatement preparedStatement = connection.prepareStatement(count.toString())) {
                prepare(preparedStatement, 0);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    resultSet.next();
                    sample = (networkDeviceCount = resultSet.getInt(1)) * request.getSample().intValue();
                }
            }
        }
    }

    /**
     * delimiter before the first selected field, overwrite me to change it
     * @return char
     */
    protected char delimiter() {
        return FIELD;
    }

    /**
     * Overwrite me to change the select clause
     * @return select
     */
    protected String select() {
        return "select";
    }

    /**
     * Resets sql to the select keyword and returns the delimiter for the first field. The first
     * call builds the builder and records the keyword's length, and later calls truncate back to
     * it, dropping the previous query. If select() returns an empty string, length stays 0 and a
     * new builder is made each time.
     */
    char sql() {
        if (0 == length) {
            length = (sql = new StringBuilder(select())).length();
        } else {
            sql.setLength(length);
        }
        return delimiter();
    }

    protected void from_where(MetricTable metric, CharSequence buffer, String time) {
        // The scope text goes right after the table name and the time clause after it, so scope
        // placeholders precede the time ones as the binding order expects; the time clause starts
        // with and, so the text before it must already open a where clause.
        sql.append(" from ").append(metric.table).append(buffer).append(time);
    }

    /**
     * Hook for extra where conditions; does nothing in this class.
     */
    protected void extrawhere(MetricTable metric) {
        return ;
    }

    /**
     * Holds the scope's from/where text (buffer) and its device count query (count), and derives
     * variants that join hive_AP or network_device_history. The flags record whether each text
     * already has that join, in which case it is used as it is.
     */
    public static final class Scope {

        public final CharSequence buffer;
        public final CharSequence count;

        private final boolean hiveAPedS;
        private final boolean historiedS;
        private final boolean hiveAPedC;
        private final boolean historiedC;

        private CharSequence hiveAPs;

        private CharSequence hiveAPc;

        /**
         * The S flags describe buffer and the C flags describe count.
         */
        public Scope(CharSequence buffer, boolean hiveAPs, boolean historyS, CharSequence count, boolean hiveAPc, boolean historyC) {
            this.buffer = buffer;
            this.hiveAPedS = hiveAPs;
            this.historiedS = historyS;
            this.count = count;
            this.hiveAPedC = hiveAPc;
            this.historiedC = historyC;
        }

        /**
         * buffer is taken as not yet joined to hive_AP, and count as history-joined exactly when
         * it is not hive_AP-joined.
         */
        public Scope(CharSequence buffer, boolean historiedS, CharSequence count, boolean hiveAPedC) {
            this(buffer, false, historiedS, count, hiveAPedC, !hiveAPedC);
        }

        /**
         * buffer counts as history-joined, and count as history-joined but not hive_AP-joined.
         */
        public Scope(CharSequence buffer, CharSequence count) {
            this(buffer, true, count, false);
        }

        /**
         * Computed once and cached: buffer itself when flagged as joined, otherwise ', hive_AP'
         * plus buffer plus a join of apMAC to hive_AP.MACaddress.
         */
        CharSequence hiveAPedS() {
            if (null == hiveAPs) {
                return hiveAPs = hiveAPedS ? buffer : new StringBuilder(", hive_AP").append(buffer)
                    .append(" and apMAC = hive_AP.MACaddress");
            } else {
                return hiveAPs;
            }
        }

        CharSequence hiveAPedC() {
            if (null == hiveAPc) {
                // Inserts 'hive_AP,' at offset TABLE, right after the 'select count(*) from '
                // prefix the count query must start with, so hive_AP joins its table list.
                return hiveAPc = hiveAPedC ? count : new StringBuilder(count).insert(TABLE, "hive_AP,")
                    .append(" and apMAC = hive_AP.MACaddress");
            } else {
                return hiveAPc;
            }
        }

        /**
         * 21, the length of 'select count(*) from '.
         */
        private static final int TABLE = "select count(*) from ".length();

        /**
         * Cached result of historiedS; once set, later calls return it and leave scopesS alone.
         */
        private CharSequence historyS;

        /**
         * Values to bind with the history-scoped text; null unless historiedS recorded them.
         */
        protected Collection scopesS;

        CharSequence historiedS(Request request, Collection s) {
            final String time = " and network_device_history.endTimeStamp is null";
            // The first call fixes the result for this Scope's lifetime, whatever request later
            // calls pass.
            if (null != historyS) {
                return historyS;
            } else if (historiedS) {
                scopesS = s;
                return historyS = buffer;
            } else {
                // Otherwise the values are recorded only when the start time is 0; for other start
                // times scopesS keeps its previous value.
                if (0 == request.getStartTime()) {
                    scopesS = s;
                }
                // Joins network_device_history on apMAC and keeps only rows whose endTimeStamp is
                // null.
                return historyS = new StringBuilder(", network_device_history").append(buffer).append(" and apMAC =  network_device_history.MAC")
                    .append(time);
            }
        }

        private CharSequence historyC;

        protected Collection scopesC;

        /**
         * Rebuilt on every call: inserts network_device_history after the count prefix and adds
         * two timestamp parameters, keeping history rows that begin at or before the first and end
         * after the second, with null bounds counting as open.
         */
        CharSequence historiedC(Request request, Collection s) {
            final String time = " and (beginTimeStamp is null or " + "beginTimeStamp <= cast( ? as TimeStamp with time zone )) " + "and (endTimeStamp is null or " + "endTimeStamp > cast( ? as TimeStamp with time zone ))";
            return historyC = new StringBuilder(count).insert(TABLE, "network_device_history,").append(" and apMAC =  MAC ").append(time);
        }

    }

    /**
     * appends the from and where parts using the scope buffer
     * @param metric MetricTable
     * @param time   String
     */
    protected void from_where(MetricTable metric, String time) {
        // Uses the scope's base text unchanged.
        from_where(metric, scope.buffer, time);
    }

    /**
     * 
     * @param metrics     Map
     * @param tail        char
     * @param metric      MetricTable
     * @param scope       CharSequence
     * @param time        String
     */
    void sum(Map<?, MetricMapping> metrics, char tail, MetricTable metric, CharSequence scope, String time) {
        // Appends each field with its alias, the first after tail and the rest after commas, in
        // the map's iteration order, which the result readers follow again when reading columns.
        for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
            sql.append(tail).append(field(entry)).append(" " + fieldAlias(entry));
            tail = FIELDs;
        }
        from_where(metric, scope, time);
    }

    /**
     * 
     * @param metrics     Map
     * @param tail        char
     * @param metric      MetricTable
     * @param time        String
     */
    void sum(Map<?, MetricMapping> metrics, char tail, MetricTable metric, String time) {
        sum(metrics, tail, metric, scope.buffer, time);
    }

    /**
     * selects the group by columns and the metrics, grouped by the same columns
     * @param metrics   Map
     * @param metric    MetricTable
     * @param table     CharSequence
     * @param group_by  String
     * @param time      String
     */
    void sum(Map<?, MetricMapping> metrics, MetricTable metric, CharSequence table, String group_by, String time) {
        // Columns come out as the group_by columns first and the metrics after them, e.g. group_by
        // 'apMAC, hive_AP.HostName' gives select apMAC, hive_AP.HostName,<field> <alias> ... group
        // by apMAC, hive_AP.HostName.
        char tail = sql();
        sql.append(tail).append(group_by);
        tail = FIELDs;
        sum(metrics, tail, metric, table, time);
        group(group_by);
    }

    void append(String field_function, String... fields) {
        // Appends nothing, not even the keyword, when ArrayX.empty reports the array empty.
        if (ArrayX.empty(fields)) {
            return;
        }
        sql.append(field_function);
        for (String groupBy : fields) {
            sql.append(groupBy);
        }
    }

    /**
     * With no arguments, as respond calls it, nothing is appended.
     */
    protected void group(String... groupBys) {
        append(" group by ", groupBys);
    }

    /**
     * Hook called by prepare before paging is appended, so an order by written here lands ahead of
     * limit.
     */
    protected void orderby() {

    }

    /**
     * appends order and paging, then prepares the statement
     * @param request           Request
     * @param connection        Connection
     * @return PreparedStatement
     */
    PreparedStatement prepare(Request request, Connection connection) throws SQLException {
        orderby();
        // Rows of 0 means no paging; rows 10 and row 20 append ' limit 10 offset 20'.
        if (0 != request.getRows()) {
            sql.append(" limit " + request.getRows() + " offset " + request.getRow());
        }
        return connection.prepareStatement(sql.toString());
    }

    /**
     * Hook; false in this class.
     */
    protected boolean needSum(Request request, MetricMapping metric) {
        return false;
    }

    /** 
     * 
     * @param s                       Iterable
     * @param preparedStatement       PreparedStatement
     * @param time                    long
     * @param sample                  int
     * @return int
     * @throws java.sql.SQLException
     */
    protected int prepare(Iterable s, PreparedStatement preparedStatement, long time, int sample) throws SQLException {
        // Hook for binding the leading parameters; this class binds only the scope values from
        // index 1 and ignores time and sample. Returns the last index used.
        return prepare(s, preparedStatement, 0);
    }

    /**
     * Binds start and end as parameters 1 and 2, for statements with no scope placeholders, and
     * returns 2.
     */
    protected int prepare(PreparedStatement preparedStatement, long start, long end) throws SQLException {
        preparedStatement.setLong(1, start);
        preparedStatement.setLong(2, end);
        return 2;
    }

    /**
     * 
     * @param s                       Iterable
     * @param preparedStatement       PreparedStatement
     * @param time                    long
     * @param sample                  int
     * @param now                     long   end 
     * @throws java.sql.SQLException 
     */
    protected void prepare(Iterable s, PreparedStatement preparedStatement, long time, int sample, long now) throws SQLException {
        // Scope values come first, then start and end; the time pair is skipped when time
        // filtering is off, or when sample equals MINUTE_SAMPLE while last-hour queries are
        // supported. respond passes the worker's sample from connected here, not the request's.
        int index = prepare(s, preparedStatement, time, sample);
        if (supportTimeFilter() && (MetricTable.MINUTE_SAMPLE != sample || !supportLastHourQuery())) {
            preparedStatement.setLong(++index, time);
            preparedStatement.setLong(++index, now);
        }
    }

    protected void prepare(PreparedStatement preparedStatement, long time, int sample, long now) throws SQLException {
        // Binds the worker's scopes.
        prepare(scopes, preparedStatement, time, sample, now);
    }

    /**
     * Hook naming the column whose value groups rows into one map; null means all rows share a
     * single map.
     */
    protected String resultId() {
        return null;
    }

    /**
     * Advances the cursor and returns the map this row belongs to, or null once rows run out.
     */
    protected Map properties(ResultSet resultSet) throws SQLException {
        if (!resultSet.next()) {
            return null;
        }
        String id = resultId();
        Object alias = null == id ? null : resultSet.getObject(id);
        Map metrics;
        // Without an id, the first map in response serves every row; the first call creates it
        // along with the list.
        if (null == id) {
            if (null != response) {
                return response.get(0);
            }
            metrics = new MapJAXB();
            response = new ListJAXB();
        } else {
            // With an id, rows are grouped: ids A, B, A yield two maps, and the third row gets A's
            // map back from cache. The first call creates list and cache and skips the lookup,
            // since cache is still empty.
            if (null == response) {
                response = new ListJAXB();
                cache = new HashMap<Object, Map>();
            } else {
                metrics = cache.get(alias);
                if (null != metrics) {
                    return metrics;
                }
            }
            metrics = new MapJAXB();
            cache.put(alias, metrics);
        }
        // Only new maps reach here, appended in first-seen order.
        response.add(metrics);
        return metrics;
    }

    /**
     * properties
     * @param i              int
     * @param properties     Map
     * @param resultSet      ResultSet
     * @param metrics        Map
     * @param request        Request
     * @throws java.sql.SQLException
     */
    protected void properties(int i, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request, MetricTable metric)
            throws SQLException {
        // Values are read from column i+1 on, one per metric in map order, each converted by its
        // mapping with the worker's sample.
        for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
            Object alias = entry.getKey();
            MetricMapping mapping = entry.getValue();
            properties.put(alias, mapping.transform(resultSet.getObject(++i), sample, metric));
        }
    }

    /**
     * Appends a new empty map to response.
     */
    Map properties() {
        Map<Object, Object> properties = new MapJAXB();
        response.add(properties);
        return properties;
    }

    /**
     * results
     * @param resultSet      ResultSet
     * @param metrics        Map
     * @param request        Request
     * @throws java.sql.SQLException
     */
    protected void results(ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metric) throws SQLException {
        // With an id column, every row merges into its id's map, with metric values read from
        // column 1.
        if (null != resultId()) {
            for (Map properties; null != (properties = properties(resultSet));) {
                properties(0, properties, resultSet, metrics, request, metric);
            }
        } else if (resultSet.next()) {
            Map properties;
            int i, count;
            if (null == response) {
                response = new ListJAXB();
                properties = properties();
                i = 0;
                count = 1;
            } else {
                // A later table starts again at the first map; count is how many maps already
                // exist.
                properties = response.get(0);
                i = 0;
                count = response.size();
            }

            for (;;) {
                properties(0, properties, resultSet, metrics, request, metric);
                if (!resultSet.next()) {
                    break;
                } else if (++i == count) {
                    properties = properties();
                    ++count;
                } else {
                    properties = response.get(i);
                }
            }
        }
    }

    /**
     * Adds one entry, breakDown[alias] = {NAME: key, id: transformed value}, reading the value
     * from column i and transforming it with the request's sample. Returns AverageMetric.value of
     * the raw value so the caller can keep a running total.
     */
    static int breakDown(Map breakDown, Object alias, Object key, Object id, MetricMapping metric, ResultSet resultSet, int i,
            Request request, MetricTable metricTable) throws SQLException {
        Map properties = new MapJAXB();
        breakDown.put(alias, properties);
        properties.put(NAME, key);
        Object value = resultSet.getObject(i);
        properties.put(id, metric.transform(value, request.getSample(), metricTable));
        return AverageMetric.value(value);
    }

    /**
     * Running total for one metric across break down rows, kept in the break down map under
     * ORIGINAL until a finalizer replaces it; it carries its mapping for the final transform.
     */
    private static final class Sum extends IntegerX {

        private final MetricMapping metric;

        /**
         * Stores itself under ORIGINAL in bd and puts bd into properties under alias, so
         * constructing it is enough to register the break down.
         */
        Sum(int sum, MetricMapping metric, Map bd, Map properties, Object alias) {
            value = sum;
            this.metric = metric;
            bd.put(Metrics.ORIGINAL, this);
            properties.put(alias, bd);
        }

    }

    /**
     * First row for a map: reads the key from column i+1 and the name from i+2, then for each
     * metric builds a break down map with this row's entry and a Sum seeded with its value.
     * Callers pass i = 1, so reading starts at column 2.
     */
    void propertiesNetworkDevice0(int i, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable) throws SQLException {
        Object key = resultSet.getObject(++i);
        Object name = resultSet.getObject(++i);
        for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
            Object alias = entry.getKey();
            Map bd = new MapJAXB();
            MetricMapping metric = entry.getValue();
            new Sum(breakDown(bd, key, name, alias, metric, resultSet, ++i, request, metricTable), metric, bd, properties, alias);
        }
    }

    /**
     * Later rows for the same map: each metric's break down and Sum must already exist from
     * propertiesNetworkDevice0. A row whose key repeats replaces the earlier entry, yet its value
     * is still added to the Sum.
     */
    void propertiesNetworkDevice(int i, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable) throws SQLException {
        Object key = resultSet.getObject(++i);
        Object name = resultSet.getObject(++i);
        for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
            Object alias = entry.getKey();
            Map bd = (Map) properties.get(alias);
            Sum sum = (Sum) bd.get(ORIGINAL);
            sum.value += breakDown(bd, key, name, alias, entry.getValue(), resultSet, ++i, request, metricTable);
        }
    }

    /**
     * Finalizes with the device count from connected.
     */
    void propertiesNetworkDevice(Map<?, ?> properties) {
        propertiesBreakDown(properties, networkDeviceCount);
    }

    void resultsNetworkDevice(ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable) throws SQLException {
        // An empty map means this is its first row, so it is seeded; otherwise the row is added to
        // it.
        Map properties = properties(resultSet);
        if (null == properties) {
            return;
        }
        do {
            if (properties.isEmpty()) {
                propertiesNetworkDevice0(1, properties, resultSet, metrics, request, metricTable);
            } else {
                propertiesNetworkDevice(1, properties, resultSet, metrics, request, metricTable);
            }
        } while (null != (properties = properties(resultSet)));

        // response is shared across respond's queries, so this pass finalizes every non-null map
        // it holds.
        for (Map p : response) {
            if (null != p) {
                propertiesNetworkDevice(p);
            }
        }
    }

    /**
     * Builds one row's entry from path, walking the aliases in bds from last to first: a non-null
     * alias stores its value in the entry, and a null alias files the entry in breakDown under its
     * value. For example bds {null, ssid} and path {ap1, corp} give breakDown[ap1] = {ssid: corp,
     * alias: value}; bdCount must be at least 1.
     */
    static int breakDown(Map breakDown, Object alias, MetricMapping metric, ResultSet resultSet, int index, Request request,
            MetricTable metricTable, Object[] bds, int bdCount, Object[] path, Map counts) throws SQLException {
        Map properties = new MapJAXB();
        //a null alias keys the break down map by the attribute value
        do {
            Object alias0 = bds[--bdCount];
            Object v = path[bdCount];
            if (null == alias0) {
                breakDown.put(v, properties);
            } else {
                properties.put(alias0, v);
            }
        } while (0 != bdCount);

        Object value = resultSet.getObject(index);
        int sample = 0;
        // With counts, sample is counts[path[0]] times the request sample, so 4 devices at sample
        // 12 give 48, and path[0] must be a key of counts or unboxing throws; without counts
        // sample is 0.
        if (null != counts) {
            sample = ((Number) counts.get(path[0])).intValue();
            sample = sample * request.getSample();
        }
        properties.put(alias, metric.transform(value, sample, metricTable));
        return AverageMetric.value(value);
    }

    private static Object[] attributes(ResultSet resultSet, int index, int count) throws SQLException {
        // Reads count consecutive columns starting at index+1; count must be at least 1, since the
        // first read comes before the check.
        Object[] bdValues = new Object[count];
        for (int i = 0; ;) {
            bdValues[i] = resultSet.getObject(++index);
            if (count == ++i) {
                break;
            }
        }
        return bdValues;
    }

    void propertiesBreakDown0(int index, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable, Object[] bdAliases, int bdCount, Map counts) throws SQLException {
        // Seeding step for BreakDown queries: the bdCount break down columns follow column index
        // and the metric values follow them. With index 1 and two break down columns, path comes
        // from columns 2 and 3 and metrics start at column 4.
        Object[] path = attributes(resultSet, index, bdCount);
        index += bdCount;
        for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
            Object alias = entry.getKey();
            Map bd = new MapJAXB();
            MetricMapping metric = entry.getValue();
            new Sum(breakDown(bd, alias, metric, resultSet, ++index, request, metricTable, bdAliases, bdCount, path, counts), metric, bd,
                    properties, alias);
        }
    }

    void propertiesBreakDown(int index, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable, Object[] bdAliases, int bdCount, Map counts) throws SQLException {
        // Accumulating step: reuses each metric's existing break down map and Sum and adds this
        // row's value.
        Object[] path = attributes(resultSet, index, bdCount);
        index += bdCount;
        for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
            Object alias = entry.getKey();
            Map bd = (Map) properties.get(alias);
            Sum sum = (Sum) bd.get(ORIGINAL);
            sum.value += breakDown(bd, alias, entry.getValue(), resultSet, ++index, request, metricTable, bdAliases, bdCount, path, counts);
        }
    }

    /**
     * Replaces each alias's break down map with {ORIGINAL: total transformed with the device
     * count, BREAKDOWN: the per-value map without the Sum}; every value must still be a map
     * holding a Sum, or the casts and the transform call fail.
     */
    static void propertiesBreakDown(Map<?, ?> properties, int networkDeviceCount) {
        for (Object object : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            Map breakDown = (Map) entry.getValue();
            Map map = new MapJAXB();
            entry.setValue(map);
            Sum sum = (Sum) breakDown.remove(ORIGINAL);
            map.put(ORIGINAL, sum.metric.transform(sum.value, networkDeviceCount));
            map.put(BREAKDOWN, breakDown);
        }
    }

    void resultsBreakDown(ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable, Object[] bdAliases, int bdAliasCount, Map counts, int networkDeviceCount) throws SQLException {
        // Same row loop as resultsNetworkDevice, with the BreakDown's column aliases and device
        // counts passed through.
        Map properties = properties(resultSet);
        if (null == properties) {
            return;
        }
        do {
            if (properties.isEmpty()) {
                propertiesBreakDown0(1, properties, resultSet, metrics, request, metricTable, bdAliases, bdAliasCount, counts);
            } else {
                propertiesBreakDown(1, properties, resultSet, metrics, request, metricTable, bdAliases, bdAliasCount, counts);
            }
        } while (null != (properties = properties(resultSet)));

        // Finalizes with the count summed from this BreakDown's count query, which is 0 when no
        // count query ran or it returned no rows.
        for (Map p : response) {
            if (null != p) {
                propertiesBreakDown(p, networkDeviceCount);
            }
        }
    }

    /**
     * Hook that writes the whole select for a breakDowns table into sql; respond prepares whatever
     * sql holds after it returns, and this class leaves sql as it is.
     */
    protected void breakDown(Map<?, MetricMapping> metrics, MetricTable table, String time) {
        return;
    }

    /**
     * Hooks for reading breakDowns rows; empty in this class, so rows leave their maps untouched.
     */
    protected void propertiesBreakDown0(int index, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable) throws SQLException {
        return ;
    }

    protected void propertiesBreakDown(int index, Map properties, ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable) throws SQLException {

    }

    /**
     * Like the two-argument version, but stores the raw Sum value as the total, without a
     * transform.
     */
    static void propertiesBreakDown(Map<?, ?> properties) {
        for (Object object : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) object;
            Map breakDown = (Map) entry.getValue();
            Map map = new MapJAXB();
            entry.setValue(map);
            Sum sum = (Sum) breakDown.remove(ORIGINAL);
            map.put(ORIGINAL, sum.value);
            map.put(BREAKDOWN, breakDown);
        }
    }

    void resultsBreakDown(ResultSet resultSet, Map<?, MetricMapping> metrics, Request request,
            MetricTable metricTable) throws SQLException {
        // Row loop for breakDowns tables, calling the overridable hooks: an empty map is seeded
        // and a non-empty one is added to.
        Map properties = properties(resultSet);
        if (null == properties) {
            return;
        }
        do {
            if (properties.isEmpty()) {
                propertiesBreakDown0(1, properties, resultSet, metrics, request, metricTable);
            } else {
                propertiesBreakDown(1, properties, resultSet, metrics, request, metricTable);
            }
        } while (null != (properties = properties(resultSet)));

        for (Map p : response) {
            if (null != p) {
                propertiesBreakDown(p);
            }
        }
    }

    /**
     * Select expression of the mapping; fieldAlias gives the name it is selected under.
     */
    protected static String field(Map.Entry<?, MetricMapping> metric) {
        return metric.getValue().field;
    }

    protected static String fieldAlias(Map.Entry<?, MetricMapping> metric) {
        return metric.getValue().alias;
    }

    /**
     * memory level of the data source to connect to
     * @return {@link #MEMORY_DEFAULT} or {@link #MEMORY_HIGH}
     */
    protected String getMemoryLevel() {
        // Returns the same text as MEMORY_DEFAULT.
        return "default";
    }

    /**
     * Whether using an index hint in the query
     * @return boolean
     */
    protected boolean usingIndex() {
        return true;
    }

    /**
     * response
     */
    public Response respond(Request request, Object domain) throws Exception {
        // Same text as TIME_STAMP; every query in this method uses the plain TimeStamp window.
        String time = " and TimeStamp >= ? and TimeStamp < ?";
        // Connection chosen by data source, domain and memory level, closed when respond ends,
        // whether normally or by an exception.
        try (Connection connection = Connections.connectByHost(REPORT_READ, new Object[]{domain, getMemoryLevel()})) {
            // Must run before any query, since it sets sample, which the transforms and the
            // binding use.
            connected(connection, request);
            for (Map.Entry<MetricTable, Map<Object, MetricMapping>> metricTables : ((Map<MetricTable, Map<Object, MetricMapping>>) data)
                    .entrySet()) {
                MetricTable metric = metricTables.getKey();
                // Each table is one query; sql() discards the previous table's text.
                char tail = sql();
                Map<?, MetricMapping> metrics = metricTables.getValue();
                // When the table's own sample differs from the request's, fields go out with
                // aliases through sum, and group() with no columns adds no group by here.
                if (request.getSample().intValue() != metric.sample) {
                    sum(metrics, tail, metric, time);
                    group();
                } else if (null == scope.count) {
                    for (Map.Entry<?, MetricMapping> entry : metrics.entrySet()) {
                        sql.append(tail).append(field(entry));
                        tail = FIELDs;
                    }
                    from_where(metric, time);
                } else {
                    // Matching sample with a count query: fields with aliases.
                    sum(metrics, tail, metric, time);
                }
                // prepare adds order and paging; then the scope values and the time window are
                // bound, in that order.
                try (PreparedStatement preparedStatement = prepare(request, connection)) {
                    prepare(preparedStatement, request.getStartTime(), sample, request.getEndTime());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Metrics.respond(), query statement=" + preparedStatement.toString());
                    }
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        // Rows merge into response by id or by position, as results decides.
                        results(resultSet, metrics, request, metric);
                    }
                }
            }
            if (null != networkDeviceBreakDowns) {
                // Per-device break downs join hive_AP and group by MAC and host name, so each row
                // carries one device.
                CharSequence table = scope.hiveAPedS();
                for (Map.Entry<MetricTable, Map<Object, MetricMapping>> networkDeviceBreakDown : networkDeviceBreakDowns.entrySet()) {
                    MetricTable metricTable = networkDeviceBreakDown.getKey();
                    Map<?, MetricMapping> metrics = networkDeviceBreakDown.getValue();
                    sum(metrics, metricTable, table, "apMAC, hive_AP.HostName", time);
                    try (PreparedStatement preparedStatement = prepare(request, connection)) {
                        prepare(preparedStatement, request.getStartTime(), sample, request.getEndTime());
                        if (logger.isDebugEnabled()) {
                            logger.debug("Metrics.respond(), networkDeviceBreakDowns statement=" + preparedStatement.toString());
                        }
                        try (ResultSet resultSet = preparedStatement.executeQuery()) {
                            resultsNetworkDevice(resultSet, metrics, request, metricTable);
                        }
                    }
                }
            }
            // One pass per BreakDown: an optional device count query, then one grouped query per
            // table.
            if (null != networkDevicesBreakDowns) {
                for (Map.Entry<BreakDown, Tables> bdTables : networkDevicesBreakDowns.entrySet()) {
                    StringBuilder buffer = new StringBuilder();
                    BreakDown breakDown = bdTables.getKey();
                    String groupBy = breakDown.groupBy();
                    int networkDeviceCount = 0;
                    Tables tables = bdTables.getValue();
                    Map counts;
                    Iterable bdSQL;
                    // Devices are counted only when this BreakDown holds an averaged metric.
                    if (tables.networkDevices) {
                        // The topology history variant binds scopesC; the hive_AP variant binds
                        // nothing.
                        if (breakDown.countTopoHistory()) {
                            buffer.append(scope.historiedC(request, scopes));
                            bdSQL = scope.scopesC;
                        } else {
                            buffer.append(scope.hiveAPedC());
                            bdSQL = null;
                        }
                        String countGroupBy = breakDown.countGroupBy();
                        // Offset 7 is right after 'select '; inserting the comma first and then
                        // the column before it gives 'select apMAC,count(*) from ... group by
                        // apMAC' for countGroupBy apMAC.
                        buffer.insert(7, FIELDs).insert(7, countGroupBy).append(" group by ").append(countGroupBy);
                        try (PreparedStatement preparedStatement = connection.prepareStatement(buffer.toString())) {
                            if (null != bdSQL) {
                                prepare(bdSQL, preparedStatement, 0);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("Metrics.respond(), networkDevices statement=" + buffer);
                            }
                            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                                if (resultSet.next()) {
                                    int sampleCount = 0;
                                    counts = new HashMap<Object, Integer>();
                                    // counts maps each group value in column 1 to its device count
                                    // in column 2; their sum becomes the total used for
                                    // finalizing.
                                    do {
                                        int count = resultSet.getInt(2);
                                        counts.put(resultSet.getObject(1), count);
                                        sampleCount += count;
                                    } while (resultSet.next());
                                    networkDeviceCount = sampleCount;
                                } else {
                                    counts = null;
                                }
                            }
                        }
                        // The builder is cleared so it can hold the from/where text.
                        buffer.setLength(0);
                    } else {
                        counts = null;
                    }
                    // Without extra tables, the hive_AP join is used with the worker's scopes;
                    // with them, the tables, the history join and the BreakDown's join are used,
                    // binding whatever historiedS left in scopesS.
                    String bdTable = breakDown.tables();
                    if (null == bdTable) {
                        buffer.append(scope.hiveAPedS());
                        bdSQL = scopes;
                    } else {
                        buffer.append(bdTable).append(scope.historiedS(request, scopes)).append(breakDown.join());
                        bdSQL = scope.scopesS;
                    }
                    // These aliases become bds in breakDown, where a null entry keys the result by
                    // that column's value.
                    Object[] columns = breakDown.columns();
                    int columnCount = columns.length;
                    for (Map.Entry<MetricTable, Map<Object, MetricMapping>> metricTables : tables.entrySet()) {
                        MetricTable metric = metricTables.getKey();
                        Map<?, MetricMapping> metrics = metricTables.getValue();
                        // Selects the groupBy columns and then the metrics from this table plus
                        // buffer, grouped by groupBy; resultsBreakDown reads columnCount break
                        // down values by position after column 1.
                        sum(metrics, metric, buffer, groupBy, time);
                        try (PreparedStatement preparedStatement = prepare(request, connection)) {
                            prepare(bdSQL, preparedStatement, request.getStartTime(), sample, request.getEndTime());
                            if (logger.isDebugEnabled()) {
                                logger.debug("Metrics.respond(), networkDevicesBreakDowns statement=" + sql);
                            }
                            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                                resultsBreakDown(resultSet, metrics, request, metric, columns, columnCount, counts, networkDeviceCount);
                            }
                        }
                    }
                }
            }
            if (null != breakDowns) {
                for (Map.Entry<MetricTable, Map<Object, MetricMapping>> bdTables : breakDowns.entrySet()) {
                    MetricTable metricTable = bdTables.getKey();
                    Map<?, MetricMapping> metrics = bdTables.getValue();
                    // The subclass hook writes the select into sql.
                    breakDown(metrics, metricTable, time);
                    try (PreparedStatement preparedStatement = prepare(request, connection)) {
                        prepare(preparedStatement, request.getStartTime(), sample, request.getEndTime());
                        if (logger.isDebugEnabled()) {
                            logger.debug("Metrics.respond(), networkDeviceBreakDowns statement=" + preparedStatement.toString());
                        }
                        try (ResultSet resultSet = preparedStatement.executeQuery()) {
                            resultsBreakDown(resultSet, metrics, request, metricTable);
                        }
                    }
                }
            }
        }
        // The collected maps replace the registered table maps as this response's data; when no
        // query returned a row, response is still null, and so is data.
        data = response;
        return this;
    }

}
