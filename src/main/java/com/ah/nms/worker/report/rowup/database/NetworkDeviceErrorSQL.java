/*
 * An empty class that declares no fields or methods.
 */
package com.ah.nms.worker.report.rowup.database;

public class NetworkDeviceErrorSQL
{
}
