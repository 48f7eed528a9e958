/*
 * Reports the top applications by bytes for one client device as a series axis. The primary axis,
 * ClientUsageBasic, sums bytes per clientmac. The single series, ClientUsageExtenstion, sums bytes
 * per application in descending order, names each application and gives its percent share of the
 * main response's bytes. Series results are linked through the clientmac key, and merge returns
 * one series response. Both query builders pass ROWS = 20 to the request and apply the same user
 * profile or SSID, application, user and MAC filters.
 */
package com.ah.nms.worker.report.axis.app.client.drilldown;

import com.ah.common.async.Response;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Top20ApplicationByClientDeviceAxis extends AxisSeries implements
		ApplicationConstants {
	public static final String NAME = "top 20 application for client device";
	protected final Logger logger = Logger
			.getLogger(getClass());
	public static String MAC = "MAC";

	@Override
	protected String getMustMetric() {
		return "clientmac";
	}

	public final static String M_CLIENT_MAC = "clientmac";
	public static final String TABLE_NAME = "hm_repo_app_data";
	private static final MetricTable[] TABLE = MetricTable
			.tables("HM_REPO_APP_DATA");

	/**
	 * Shared with ClientUsageExtenstion.metrics(), which has no map of its own by this name, so
	 * its mappings are stored here.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public static String getAxisName() {
		return NAME;
	}

	// Escapes single quotes so a value can sit inside a quoted SQL literal
	static String sqlLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	protected Metrics metrics(final Request request) {
		return new MetricsTop() {
			@Override
			protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
					Object metric, MetricMapping mapping, Request request) {
				// Every metric is mapped to the first table of TABLE, whatever the request holds.
				return fields(metric, mapping, TABLE[0]);
			}

			@Override
			protected void from_where(MetricTable metric, CharSequence buffer,
					String timeStamp) {
				// Writes " from ", then the table, then the prepared buffer; the timeStamp
				// argument is not used.
				this.sql.append(" from ").append(metric.table)
						.append(buffer);
			}

			@Override
			protected void prepare(PreparedStatement statement,
					long milliSeconds, int sample, long exclusionMS)
					throws SQLException {
				// Delegates to the four-argument prepare with scopes; exclusionMS is dropped.
				prepare(scopes, statement, milliSeconds, sample);
			}
		};
	}

	@Override
	public Axis getPrimaryAxis() {
		return new ClientUsageBasic();
	}

	/**
	 * Primary axis: bytes summed per clientmac, with the same request filters as the series.
	 */
	public class ClientUsageBasic extends Axis {
		public ClientUsageBasic() {
		}

		@Override
		protected Metrics metrics(final Request request) {
			return new MetricsTop() {

				@Override
				public String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName,
							startTime, endTime);
				}

				@Override
				protected List<String> groupByFields(MetricTable metric) {
					// One group key, so each result row is one client MAC with its byte total.
					return Collections.singletonList(M_CLIENT_MAC);
				}

				@Override
				protected String getExtraWhere(Connection connection,
						final Request request, final MetricTable metric)
						throws Exception {

					// Before the filters are read, a new map holding only ROWS = 20 is passed to
					// the request.
					Map<String, Object> mapping = new HashMap<String, Object>();
					mapping.put("ROWS", 20);
					request.setRequest(mapping);
					String where = "";
					if (request.getUserProfile() != null) {
						where += " and " + "userProfileName"
								+ "=" + "'" + sqlLiteral(request.getUserProfile()) + "' ";
					} else if (request.getSsid() != null) {
						where += " and " + "ssid"
								+ "=" + "'" + sqlLiteral(request.getSsid()) + "' ";
					}
					if (request.existApplication()) {
						where += " and " + "application"
								+ "=" + request.getApplication() + " ";
					}
					if (request.getUser() != null) {
						where += " and " + "username"
								+ "=" + "'" + sqlLiteral(request.getUser()) + "' ";
					}

					if (request.getClientDeviceMAC() != null) {
						where += " and " + "clientmac"
								+ "=" + "'" + sqlLiteral(request.getClientDeviceMAC()) + "' ";
					}
					return where;
				}
			};
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			// A local map, rebuilt on every call, unlike the shared map used by the series axis.
			Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
			METRICs.put(M_CLIENT_MAC, new MetricMapping(M_CLIENT_MAC,
					M_CLIENT_MAC, false, null, false, TABLE));
			METRICs.put("bytes", new MetricMapping("sum(bytes)",
					"bytes", false, null, false, TABLE));
			return METRICs;
		}
	}

	public final static String M_USAGE = "percent usage";
	public final static String M_APPLICATION = "application";

	public class ClientUsageExtenstion extends Axis implements ISeriesContext {
		final Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
		SeriesContent content;

		@Override
		public void setContent(SeriesContent content) {
			this.content = content;
		}

		public ClientUsageExtenstion() {
		}

		String lastAPMac;

		@Override
		protected Map<?, MetricMapping> metrics() {
			// METRICs here is the enclosing axis's field, so it is filled once and shared by every
			// ClientUsageExtenstion that this axis creates.
			if (METRICs.isEmpty()) {
				METRICs.put(M_APPLICATION, new MetricMapping(M_APPLICATION,
						M_APPLICATION, false, null, false, TABLE));
				METRICs.put("bytes", new MetricMapping("sum(bytes)",
						"bytes", false, null, false, TABLE));
			}
			return METRICs;
		}

		@Override
		protected Metrics metrics(final Request request) {
			return new MetricsTop() {
				@Override
				protected boolean supportScopeInCustomerSQL(MetricTable metric) {
					// Turns off scope handling in this series' custom SQL.
					return false;
				}

				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName,
							startTime, endTime);
				}

				@Override
				protected void orderby() {
					// Sorting by bytes in descending order puts the largest applications first in
					// the row list.
					sql.append(" order by ").append("bytes").append(
							" desc ");
				}

                @Override
                protected List<String> groupByFields(MetricTable metric) {
                    List<String> rv = new ArrayList<String>();
                    rv.add(M_APPLICATION);
                    return rv;
                }

                @Override
                protected void convertData(final Request request, final List<Map> response, Connection connection) throws Exception {
                    if(response == null || response.isEmpty()){
                    	return;
                    }
                	Map firstRow = response.get(0);
                	if(firstRow == null){
                		return;
                	}
                	long totalBytes = 0;
                	// Without series content, totalBytes stays 0, and the loop below then adds no
                	// name or percentage to any row.
                	if(content != null){
                		final Response.ListJAXB mainRespRow = (Response.ListJAXB) content.getMainResponse().data;
                        
                        // the last map row of the main response carries the total bytes
                        for (Object mainRow : mainRespRow) {
                           
                            if (!(mainRow instanceof Map)) {
                                continue;
                            }
                            Map mainRowMap = (Map) mainRow;
                            // The cast expects the main response's bytes value to be a Long.
                            totalBytes = (Long)mainRowMap.get("bytes");
                        }
           
                	}
                    
                    // Application details for the request's domain, keyed by numeric application
                    // id, are used to look up display names.
                    final Map<Integer, Map<String, Object>> mapApplicationAll =
                        Utils.getApplicationInfo(connection, request.getDomain());                    
                    for(Map map : response){
                        int application = (Integer)map.get(M_APPLICATION);
                        Map mapApplication = mapApplicationAll.get(application);
                        String appNameString = mapApplication == null ? null : (String)mapApplication.get("appName");
                        // When an id has no entry, or the entry has no appName, the id itself is
                        // used as text, e.g. 42 becomes "42".
                        if(appNameString == null){
                        	appNameString = "" +application;
                        }
                        long bytes = (Long)map.get("bytes");
                        // Rows are relabelled only when a total is known; otherwise they keep
                        // their raw application id and bytes.
                        if(totalBytes != 0){
                        	// share of total, truncated to two decimals, at least 0.01
                        	double value = 0;
                        	value = ((double) bytes / totalBytes);
                        	// 1234 of 10000 bytes gives 0.1234, then 1234 after scaling, then
                        	// 12.34; 1 of 1000000 scales to 0 and is raised to 0.01.
                        	value = (int) (value * 10000);
                        	value /=100;
                        	if(value < 0.01){
                        		value = 0.01;
                        	}
                        	// Keeps the numeric id under @bkValue, since the application key is
                        	// overwritten with the display name.
                        	map.put("@bkValue", application);
                        	map.put(getAxisName(), appNameString);
                        	map.put("bytes", bytes);
                        	map.put(M_APPLICATION, appNameString);
                        	map.put(M_USAGE, value);
                        }
                    }
                }
				@Override
				protected String getExtraWhere(Connection connection,
						final Request request, final MetricTable metric)
						throws Exception {

					Map<String, Object> mapping = new HashMap<String, Object>();
					mapping.put("ROWS", 20);
					request.setRequest(mapping);
					String where = "";
					// The same filter rules as the primary axis, so both queries cover the same
					// rows.
					if (request.getUserProfile() != null) {
						where += " and " + "userProfileName"
								+ "=" + "'" + sqlLiteral(request.getUserProfile()) + "' ";
					} else if (request.getSsid() != null) {
						where += " and " + "ssid"
								+ "=" + "'" + sqlLiteral(request.getSsid()) + "' ";
					}
					if (request.existApplication()) {
						where += " and " + "application"
								+ "=" + request.getApplication() + " ";
					}
					if (request.getUser() != null) {
						where += " and " + "username"
								+ "=" + "'" + sqlLiteral(request.getUser()) + "' ";
					}
					if (request.getClientDeviceMAC() != null) {
						where += " and " + "clientmac"
								+ "=" + "'" + sqlLiteral(request.getClientDeviceMAC()) + "' ";
					}
					return where;
				}
			};
		}

	}

	/**
	 * Built on the first getSeries call and returned as the same list after that.
	 */
	final List<Axis> series = new ArrayList<Axis>();

	@Override
	public List<Axis> getSeries() {
		if (series.isEmpty()) {
			// Anonymous subclass of the inner series axis; it is created only while the list is
			// empty, so the list holds one entry.
			series.add(new ClientUsageExtenstion() {});
		}
		return series;
	}

	@Override
	public List<String> seriesKeys() {
		// clientmac is the key that links series rows to primary rows.
		return Collections.singletonList(M_CLIENT_MAC);
	}

	@Override
	public Response merge() {
		// Returns the first response that the values iterator yields, or null when there are no
		// series responses.
		Collection<Response> respList = seriesResponse.values();
		Iterator iterator = respList.iterator();
		if (iterator.hasNext()) {
			return (Response) iterator.next();
		}
		return null;
	}

}
