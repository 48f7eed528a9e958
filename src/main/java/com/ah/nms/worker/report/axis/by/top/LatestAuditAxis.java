/*
 * Lists audit-log entries from hm_auditlog, newest first unless the request asks for another
 * order. metrics() maps the display keys (time, administrator, IP, result, message) to audit-log
 * columns. metrics(Request) returns a MetricsList that orders the rows and then post-processes
 * them: it copies the message into the NAME column, copies the timestamp into TIME, and turns the
 * numeric result into text. All callers can share one instance, INSTANCE.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsList;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class LatestAuditAxis extends Axis {
	public static final String NAME = "audited operation";

	public static final String TIME = "time";
	public static final String ADMINISTRATOR = "adminitrator";
	public static final String IP = "IP";
	public static final String RESULT = "result";
	public static final String MESSAGE = "message";

	public static final String TABLE_NAME = "hm_auditlog";
	public static final String FIELD_TIMESTAMP = "logtimestamp";
	public static final String FIELD_USER = "userowner";
	public static final String FIELD_IP = "hostip";
	public static final String FIELD_RESULT = "status";
	public static final String FIELD_COMMENT = "opeationcomment";
	
	/**
	 * Filled lazily on first call to metrics(). The instance is shared through INSTANCE, so
	 * metrics() fills it under the instance's lock.
	 */
	Map<Object,MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	/**
	 * A single-table array that every metric mapping in this axis points to.
	 */
	private static final MetricTable[] MTTABLE = { new MetricTable(0, TABLE_NAME) };

	
	protected Metrics metrics(Request request) {
		return new MetricsList() {
			@Override
			protected String getTimeField() {
				return FIELD_TIMESTAMP;
			}
			@Override
			protected void orderby() {
				// A requested order field is resolved through the same metric map used for the
				// query. Without one, rows are sorted by logtimestamp descending.
				if(Utils.hasOrderField(request)) {
					sql.append(Utils.getOrderbyString(LatestAuditAxis.this.metrics(), (MetricsRequest) request));
				} else {
					sql.append(" order by "+ this.getTimeField() +" desc");
				}
			}
			@Override
			protected void convertData(Request request, Connection conn) {
				if(response != null){
					for(Map map : response){
						// The NAME column of each row takes the value found under "message".
						map.put(LatestAuditAxis.NAME, map.get(MESSAGE));
						if(map.get(FIELD_TIMESTAMP) != null)
							map.put(TIME, map.get(FIELD_TIMESTAMP));

						if(map.get(RESULT) != null){
							// The result value must be an Integer here, or the cast throws. It is
							// then replaced in place by its text form.
							int result = ((Integer) map.get(RESULT));
							map.put(RESULT, Axis.getHMQuery().getLatestAuditString(result));
						}
					}
				}
			}
		};
	}
	
	protected synchronized Map<?, MetricMapping> metrics() {
		if(METRICs.isEmpty()) {
			// Only the TIME mapping passes the column name twice; the other mappings use the
			// single-name constructor.
			METRICs.put(TIME, new MetricMapping(FIELD_TIMESTAMP,FIELD_TIMESTAMP,MTTABLE));
			METRICs.put(ADMINISTRATOR, new MetricMapping(FIELD_USER,MTTABLE));
			METRICs.put(IP, new MetricMapping(FIELD_IP,MTTABLE));
			METRICs.put(RESULT, new MetricMapping(FIELD_RESULT,MTTABLE));
			METRICs.put(MESSAGE, new MetricMapping(FIELD_COMMENT,MTTABLE));
		}

		return METRICs;
	}

	@Override
	protected String getMustMetric() {
		return MESSAGE;
	}
	
	/**
	 * One shared instance; because of it, metrics() fills METRICs under a lock.
	 */
	public static final Axis INSTANCE = new LatestAuditAxis();
}
