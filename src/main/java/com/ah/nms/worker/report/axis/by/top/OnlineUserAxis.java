/*
 * Builds a two-stage top-N report of connected client sessions. A primary axis first lists AP MACs
 * from view_hm_repo_hiveap. A single calculated series then counts rows in ah_clientsession,
 * limited to those MACs, and receives the primary result through setContent. setWhere turns that
 * result into an apmac in(...) filter, adds connectstate = 1, and adds optional user profile and
 * SSID filters. Subclasses supply the counted fields, group-by columns, order-by text and row
 * conversion through hooks whose defaults here select, group and return nothing; after respond,
 * the series data holds the converted row maps.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.common.async.Response;
import com.ah.common.config.datasource.Connections;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OnlineUserAxis extends AxisSeries {

	protected final Logger logger = Logger.getLogger(getClass());
	/**
	 * Primary-axis table; a subclass that does not redeclare TABLE_NAME, such as the vendor axis,
	 * picks up this value for its own table.
	 */
	public static final String TABLE_NAME = "view_hm_repo_hiveap";
	private static final MetricTable[] TABLE = {
		new MetricTable(0, TABLE_NAME)
	};

	/**
	 * Key under which converted rows hold their count; every subclass also returns it as the must
	 * metric.
	 */
	public static final String CLIENT_COUNT = "total distinct client devices";
	public static final String MAC = "MAC";

	public static final String FIELD_APMAC = "apmac";
	public static final String FIELD_PROFILENAME = "userProfileName";

	public static final String FIELD_ATTIBUTEID = "clientUserProfId";
	public static final String FIELD_SSID = "ssid";
	/**
	 * Raw SQL text with a leading space, placed straight into the select list; subclasses order by
	 * its ClientCount alias.
	 */
	public static final String FIELD_CLIENTCOUNT = " count(*)";
	public static final String FIELD_CLIENTCOUNT_ALIAS = "ClientCount";

	public static final String FIELD_CLIENTMAC = "clientMac";
	public static final String FIELD_CLIENTOS = "clientOsInfo";
	/**
	 * Filled lazily by getSeries with one CaculateAxis; merge relies on there being just that one.
	 */
	final List<Axis> series = new ArrayList<>();

	@Override
	public List<Axis> getSeries() {
		// The empty check keeps repeated calls from adding a second series.
		if (series.isEmpty()) {
			series.add(new CaculateAxis());
		}
		return series;
	}

	@Override
	public Response merge() {
		// Only one series is ever registered, so the first response is the whole result; each
		// subclass names its count as the must metric, so the series always answers.
		return seriesResponse.values().iterator().next();
	}

	@Override
	public Axis getPrimaryAxis() {
		// Returns a new primary axis on every call, each with its own lazily built mapping.
		return new OnlineUserAxisBasic();
	}

	//primary axis: selects the AP MACs the client sessions are counted for
    public class OnlineUserAxisBasic extends Axis {
    	Map<Object, MetricMapping> mapping = new HashMap<>();

		@Override
		protected Map<?, MetricMapping> metrics() {
			// Maps the MAC key to the apmac column, so each main-response row carries the AP MAC
			// under MAC, which is the key setWhere reads.
			if (mapping.isEmpty()) {
				mapping.put(MAC, new MetricMapping(FIELD_APMAC, TABLE));
			}
			return mapping;
		}

		@Override
		protected String getMustMetric() {
			return MAC;
		}

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {
				@Override
				protected boolean supportTimeFilter() {
					// The time range is not applied to the AP list; prepare below binds the scopes
					// with start and sample, and the end argument is not bound.
					return false;
				}

				@Override
				protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object metric,
						MetricMapping core, Request request) {
					return this.fields(metric, core, TABLE[0]);
				}

				@Override
				protected void from_where(MetricTable metric, CharSequence buffer, String time) {
					// Appends the table and the caller's where buffer with no time clause,
					// matching supportTimeFilter returning false.
					sql.append(" from ").append(metric.table).append(buffer);
				}

				@Override
				protected void prepare(PreparedStatement statement, long start, int sample,
						long end) throws SQLException {
					this.prepare(this.scopes, statement, start, sample);
				}
			};
		}
	}

	//get calculate metric mapping,override by sub-class if needed
    protected Map<Object, MetricMapping> getCaculateMetrics() {
    	return new HashMap<>();
    }

	//assemble data

    protected List<Map> constructData(long domain, List<?> source) {
    	// The default yields no rows whatever the query returned; subclasses map the result arrays
    	// into row maps keyed by CLIENT_COUNT.
    	return new ArrayList<>();
    }

	//MetricsTop,where has group by
    protected List<String> getGroupByFields (MetricTable metric) {
		// An empty list means no group by; this hook feeds both CaculateAxis.groupByFields and its
		// MetricsTop's groupByFields.
		return new ArrayList<String>();
	}
    /**
     * Runs after constructData with a report read connection and by default leaves the rows
     * unchanged; any exception from it is logged in respond, and the rows are still returned.
     */
    protected void convertAPData(Request request, List<Map> data, Connection connection)
				throws SQLException{
		}

    //overwrite Order By
    protected String getOrderby (){
    	// An empty string makes orderby append nothing when the request has no order field.
    	return "";
	}

	/**
	 * Calculated series: counts sessions per group for the AP MACs of the main response, then
	 * passes the rows through the outer constructData and convertAPData hooks.
	 */
	public class CaculateAxis extends Axis implements ISeriesContext {
		SeriesContent content;

		@Override
		protected Map<Object, MetricMapping> metrics() {
			return getCaculateMetrics();
		}

		protected List<String> groupByFields(MetricTable metric) {
			return OnlineUserAxis.this.getGroupByFields(metric);
		}

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {

				@Override
				protected void orderby() {
					// An order field on the request wins; otherwise the subclass's fixed clause is
					// used, and null or empty adds nothing.
					if (Utils.hasOrderField(getRequest())) {
						sql.append(Utils.getOrderbyString(CaculateAxis.this.metrics(), (MetricsRequest) getRequest()));
					} else {
						String s = OnlineUserAxis.this.getOrderby();
						if (s != null && !"".equals(s)) {
							sql.append(s);
						}
					}
				}

				@Override
				protected boolean metric(Map<MetricTable, Map<Object, MetricMapping>> metric,
						Object metricName,
						MetricMapping mapping,
						Request request) {
					// Registers each metric under its mapping's own first table, not under
					// TABLE[0] as the metrics overload below does.
					fields(metricName, mapping, metric, mapping.getMetricTable()[0]);
					return false;
				}

				@Override
				protected Map<MetricTable, Map<Object, MetricMapping>> metrics(Object metricName,
						MetricMapping core,
						Request request) {
					return this.fields(metricName, core, TABLE[0]);
				}

				protected void from_where(MetricTable metric) {
					// One-argument overload called by respond; the outer setWhere writes the whole
					// from/where tail.
					OnlineUserAxis.this.setWhere(metric, CaculateAxis.this.content, sql);
				}

				@Override
				public Response respond(Request request, Object domain) throws Exception {
					List<Map> convertedData;
					// At this point data is expected to map MetricTable to field mappings, and
					// only its first entry is used.
					Map.Entry<MetricTable, Map<Object, MetricMapping>> entry =
							(Map.Entry<MetricTable, Map<Object, MetricMapping>>) ((Map) data).entrySet().iterator().next();
					MetricTable metric = entry.getKey();
					char c = ',';
					// Rebuilds the statement from scratch in a fixed order: select, extra select,
					// aliased fields, group select, from/where, group by, order by.
					sql = new StringBuilder(select() + " ");
					Map<?, MetricMapping> map = entry.getValue();
					extraselect(request, metric);
					for(Map.Entry<?, MetricMapping> mapping : map.entrySet()) {
						sql.append(field(mapping) + " ").append(fieldAlias(mapping)).append(c);
					}
					// Drops the comma left by the loop, e.g. " count(*) ClientCount," becomes "
					// count(*) ClientCount ".
					if(sql.toString().endsWith(c + "")) {
						sql.deleteCharAt(sql.length() -1).append(" ");
					}
					groupselect(metric, map);
					//where
					from_where(metric);
					group(metric);
					orderby();
					logger.info(sql.toString());
					// The statement runs as plain SQL text, with no bound parameters.
					List<?> queryResult = Axis.getHMQuery().executeQuery(sql.toString());
					convertedData = OnlineUserAxis.this.constructData(request.getDomain(),queryResult);
					// A connection for the request's domain is opened per response and closed by
					// try-with-resources; a failure is only logged, so the rows from constructData
					// come back without the extra conversion.
					try (
						Connection conn = Connections.connectByHost("DataSource|report|read", request.getDomain())
						) {
							OnlineUserAxis.this.convertAPData(request, convertedData, conn);
					} catch (Exception e) {
						logger.error(e);
					}

					// Replaces the table mapping in data with the converted rows, so data holds
					// row maps once respond returns.
					data = convertedData;
					return this;
				}

				@Override
				protected List<String> groupByFields(MetricTable metric) {
					return OnlineUserAxis.this.getGroupByFields(metric);
				}
			};
		}

		/**
		 * The main response of this content supplies the AP MACs used in the where clause.
		 */
		@Override
		public void setContent(SeriesContent content) {
			this.content = content;
		}

	}

	/**
	 * Writes the from/where tail, always against ah_clientsession; metric only reaches
	 * getAxisExtraWhere.
	 */
	protected void setWhere(MetricTable metric, SeriesContent content, StringBuilder sql) {
		List<Map> data = (List<Map>)content.getMainResponse().data;
		StringBuilder sb = new StringBuilder();
		// Example: main rows with MACs aa and bb give " apmac in('aa','bb') " after the last comma
		// is removed; null or no rows give " 1=2 ", so the query matches nothing instead of
		// failing on an empty in list.
		if(data != null && data.size() > 0) {
			sb.append(" apmac in(");
			for(Map map: data) {
				sb.append("'" + map.get(MAC) + "',");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(") ");
		} else {
			sb.append(" 1=2 ");
		}
		sql.append(" from ")
			.append(" ah_clientsession where " + sb.toString() + " and connectstate = 1 ");
		//add extra filters for user profile and SSID
		String extra = getAxisExtraWhere(this.getRequest(), metric);
		if (extra != null && !"".equals(extra)) {
			sql.append(extra + " ");
		}
	}

	/**
	 * Returns an empty string when neither filter is set, otherwise " and ..." pieces that follow
	 * the where clause; single quotes are doubled, so an SSID of Bob's becomes
	 * clientSSID='Bob''s'.
	 */
	protected String getAxisExtraWhere(Request request, MetricTable metric) {
		String where = "";
		if (request.getUserProfile() != null && !"".equals(request.getUserProfile())) {
			where += " and " + FIELD_PROFILENAME + "='" + request.getUserProfile().replace("'", "''") + "' ";
		}
		if (request.getSsid() != null && !"".equals(request.getSsid())) {
			where += " and clientSSID='" + request.getSsid().replace("'", "''") + "' ";
		}
		return where;
	}

}
