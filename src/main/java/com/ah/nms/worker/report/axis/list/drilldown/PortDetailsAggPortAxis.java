/*
 * Looks up the aggregate ports of one switch, meaning the switch-port rows for the device MAC of a
 * request whose port name starts with "agg", limited to the request's domain. It reuses the SQL
 * shape of PortDetailsAxis but adds the physicalports column to its requested metrics, so each row
 * carries its member port list. Its anonymous MetricsTop sends the customer-table SQL to the
 * builder in this class. PortDetailsAxis.convertData creates one of these on each call and reads
 * the rows it returns to fill in port-channel and STP data.
 */
package com.ah.nms.worker.report.axis.list.drilldown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.util.HashMap;
import java.util.Map;

public class PortDetailsAggPortAxis extends PortDetailsAxis implements ISeriesContext, ApplicationConstants {
    
    SeriesContent content;
    
    public static final String NAME = "switch agg port detail";
    
    /**
     * Table set built from the switch port table name inherited from PortDetailsAxis, and shared
     * by every mapping below.
     */
    private static final MetricTable[] INTERFACE_DATA = MetricTable.tables(SWITCH_PORT_TABLE_NAME);

    String axisName = NAME;

    public void setAxisName(String _axisName) {
    	axisName = _axisName;
    }

    public void setContent(SeriesContent _content) {
        content = _content;
    }
    
    /**
     * A separate map from the parent's field of the same name. It is filled on the first metrics()
     * call and returned by getAxisMetrics(), because that method calls the overridden metrics().
     */
    Map<Object,MetricMapping> METRICs = new HashMap<Object,MetricMapping>();

    @Override
	protected void preparedMetrics(Map<String, Byte> m) {
    	// Does not call super, so STP_ENABLE and PORT_CHANNEL are not removed here. Instead
    	// PHYSICAL_PORT is added with the value 0, so the member-port list is among the requested
    	// metrics.
    	m.put(PHYSICAL_PORT, (byte)0);
	}
    
    @Override
    protected Map<?,MetricMapping> metrics() {
        //Top Metrics
        if (METRICs.isEmpty()) {
            // The map is built only while it is empty; each later call returns the same instance.
            METRICs.put(MAC, new MetricMapping(MAC, MAC, false, null, false, INTERFACE_DATA));
            METRICs.put(PORT_NAME, new MetricMapping(PORT_NAME, PORT_NAME, false, null, false, INTERFACE_DATA));
            METRICs.put(PORT_TYPE, new MetricMapping(PORT_TYPE, PORT_TYPE, false, null, false, INTERFACE_DATA));
            METRICs.put(VOICE_VLANS, new MetricMapping(VOICE_VLANS, VOICE_VLANS, false, null, false, INTERFACE_DATA));
            METRICs.put(DATA_VLANS, new MetricMapping(DATA_VLANS, DATA_VLANS, false, null, false, INTERFACE_DATA));
            METRICs.put(STATE, new MetricMapping(STATE, STATE, false, null, false, INTERFACE_DATA));
            METRICs.put(LINE_PROTOCOL, new MetricMapping(LINE_PROTOCOL, LINE_PROTOCOL, false, null, false, INTERFACE_DATA));
            METRICs.put(AUTHENTICATION_STATE, new MetricMapping(AUTHENTICATION_STATE, AUTHENTICATION_STATE, false, null, false, INTERFACE_DATA));
            METRICs.put(STP_MODE, new MetricMapping(STP_MODE, STP_MODE, false, null, false, INTERFACE_DATA));
            METRICs.put(STP_ROLE, new MetricMapping(STP_ROLE, STP_ROLE, false, null, false, INTERFACE_DATA));
            METRICs.put(STP_STATE, new MetricMapping(STP_STATE, STP_STATE, false, null, false, INTERFACE_DATA));
            METRICs.put(STP_ENABLE, new MetricMapping(STP_ENABLE, STP_ENABLE, false, null, false, INTERFACE_DATA));
            METRICs.put(PHYSICAL_PORT, new MetricMapping(PHYSICAL_PORT, PHYSICAL_PORT, false, null, false, INTERFACE_DATA));
            // The PORT_CHANNEL key is backed by the portName column, matching the parent's
            // mapping.
            METRICs.put(PORT_CHANNEL, new MetricMapping(PORT_NAME, PORT_NAME, false, null, false, INTERFACE_DATA));
        }
        return METRICs;
    }

    @Override
    protected Metrics metrics(final Request request) {
        return new MetricsTop() {

            @Override
            protected boolean supportScopeInCustomerSQL(MetricTable metricTable) {
                return false;
            }

            @Override
            public String getCustomerTableInfo(Request request, MetricTable metricTable, String scopeWhere, String breakdownField) {
                // Passes MAC as the breakdown field. The builder reads only the request, so
                // metricTable, scopeWhere and the metric map do not change the SQL.
                return getAxisCustomerTableInfo(request, metricTable, scopeWhere, MAC, getAxisMetrics());
            }
            
            @Override
            protected void orderby(){};
        };
    
    }
    
	/**
	 * Produces "select mac, portName, … physicalports from HM_SWITCH_PORT_INFO as A where mac =
	 * '<MAC>' and portName like 'agg%' and owner = <domain> ". No port filter is applied, so every
	 * aggregate port of the device comes back.
	 */
	public static String getAxisCustomerTableInfo(Request request, MetricTable metricTable, String scopeWhere, String breakdownField, Map<?,MetricMapping> metric){
		StringBuilder sql = new StringBuilder();
		
		String orderBy = " order by crcErrorRate,"+TIME_STAMP+" desc ";
        sql.append("select ");
        sql.append("mac");
        sql.append(", ");
        sql.append(PORT_NAME);
        sql.append(", ");
        sql.append(PORT_TYPE);
        sql.append(", ");
        sql.append(VOICE_VLANS);
        sql.append(", ");
        sql.append(DATA_VLANS); 
        sql.append(", ");
        sql.append(STATE); 
        sql.append(",");
        sql.append(LINE_PROTOCOL);
        sql.append(", ");
        sql.append(AUTHENTICATION_STATE); 
        sql.append(", ");
        sql.append(STP_MODE); 
        sql.append(", ");
        sql.append(STP_ROLE);
        sql.append(", ");
        sql.append(STP_STATE);
        sql.append(",");
        sql.append(PHYSICAL_PORT);
        
        sql.append(" from ");
        sql.append(SWITCH_PORT_TABLE_NAME);
        
        sql.append(" as ");
        sql.append("A");
        
        sql.append(" where ");
        
        sql.append("mac");
        sql.append(" = '");
        // The device MAC has its single quotes doubled, so a value such as a'b is written as
        // 'a''b'.
        sql.append(escapeSqlLiteral(request.getClientDeviceMAC()));
        sql.append("'");

        sql.append(" and ");
        sql.append(PORT_NAME);
        sql.append(" like ");
        // The pattern keeps only port names that begin with agg, for example agg1 or agg12.
        sql.append("'agg%' ");
        
        // The domain value is appended exactly as getDomain() returns it, with no surrounding
        // quotes.
        sql.append(" and owner").append(" = ");
        sql.append(request.getDomain());
        sql.append(" ");
 
		return sql.toString();
	}
}
