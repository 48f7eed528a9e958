package com.ah.nms.worker.report;

/**
 * HTTP session of a request, when it came that way; Service does not use it.
 */
public class SessionHTTP {
}
