/*
 * Marker interface that adds no methods to IRepoWorkerLogical.
 */
package com.ah.nms.worker.report.rowup.calculate;

public interface INetworkDeviceOverTime extends IRepoWorkerLogical {

}
