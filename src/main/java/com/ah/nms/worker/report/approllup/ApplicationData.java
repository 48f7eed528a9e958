/*
 * Holds one output row of the application usage rollup, and has static helpers that pick the
 * source and target tables for a sample kind and build the matching PostgreSQL COPY statement.
 * toString writes the fields as one CSV line, in the same column order that getCopySQL lists, so
 * each object becomes one COPY input line. ApplicationRollup sets the fields and passes the
 * objects to COPY in batches.
 */
package com.ah.nms.worker.report.approllup;

public class ApplicationData {
    public static final int SAMPLE_DAY = 3;
    public static final int SAMPLE_WEEK = 4;

    /**
     * Only SAMPLE_WEEK selects the week table; SAMPLE_DAY and any other value give the date table.
     */
    public static String getRollupTableName(int sample) {
        String rollupTable = "hm_repo_app_data_date";
        if (sample == SAMPLE_WEEK) {
            rollupTable = "hm_repo_app_data_week";
        }
        return rollupTable;
    }

    /**
     * Each source table is one grain finer than the target: a day rollup reads hourly rows, and a
     * week rollup reads the daily table that day rollups fill.
     */
    public static String getRawTableName(int sample) {
        String rollupTable = "hm_repo_app_data_hour";
        if (sample == SAMPLE_WEEK) {
            rollupTable = "hm_repo_app_data_date";
        }
        return rollupTable;
    }
    private long owner;
    private String apmac;
    private long timestamp;
    private String clientmac;
    /**
     * ApplicationRollup narrows its int application id to short when it fills this field.
     */
    private short application;
    private long bytes;
    private String ssid;

    public String getApmac() {
        return apmac;
    }

    public void setApmac(String apmac) {
        this.apmac = apmac;
    }

    public short getApplication() {
        return application;
    }

    public void setApplication(short application) {
        this.application = application;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getClientmac() {
        return clientmac;
    }

    public void setClientmac(String clientmac) {
        this.clientmac = clientmac;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private String username;
    private String userProfileName;

    public String getUserProfileName() {
        return userProfileName;
    }

    public void setUserProfileName(String userProfileName) {
        this.userProfileName = userProfileName;
    }

    /**
     * The column list must stay in the same order as the fields in toString. "with csv" makes COPY
     * accept quoted fields and read an unquoted empty field as NULL.
     */
    public static String getCopySQL(int sample) {
        return "copy " + getRollupTableName(sample)
                + "(owner,apmac,timestamp,clientmac,application,"
                + "ssid,userprofilename,username,bytes) from stdin with csv";
    }

    /**
     * Text fields are quoted, so a value may hold a comma or newline; a null field is left empty,
     * which COPY reads as NULL.
     */
    @Override
    public String toString() {
        return this.getOwner() + "," + csv(this.getApmac()) + "," + this.getTimestamp()
                + "," + csv(this.getClientmac()) + "," + this.getApplication() + "," + csv(this.getSsid())
                + "," + csv(this.getUserProfileName()) + "," + csv(this.getUsername())
                + "," + this.getBytes();
    }

    /**
     * Inner quotes are doubled, so the value a"b is written as "a""b".
     */
    private static String csv(String value) {
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

}
