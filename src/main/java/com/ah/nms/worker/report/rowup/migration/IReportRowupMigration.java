/*
 * An implementation's doMigration takes an end time as a long and returns a boolean.
 */
package com.ah.nms.worker.report.rowup.migration;

public interface IReportRowupMigration {

    boolean doMigration(long endTime);

}
