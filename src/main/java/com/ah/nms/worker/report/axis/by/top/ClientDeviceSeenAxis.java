/*
 * Lists the SSIDs one client has been seen on, from client_device_seen, most recently seen first
 * unless the request names an order field. convertData replaces the last network device MAC with a
 * host name when one is known, turns last-seen timestamps into epoch milliseconds, and moves the
 * SSID under the axis name key.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsDataList;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientDeviceSeenAxis extends Axis
{

    public static final Axis INSTANCE = new ClientDeviceSeenAxis();
    public static final String NAME = "SSId seen";
    public static final String LASTTIME = "last time";
    public static final String LASTNETWORKDEVICE = "last network device";
    public static final String APMAC = "network device MAC";

    public static final String TABLE_NAME = "client_device_seen";
    public static final String FIELD_SSID = "ssid";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_LASTSEEN = "lastSeen";
    public static final String FIELD_APMAC = "networkDeviceMac";
    public static final String FIELD_CLIENTMAC = "MAC";

    public ClientDeviceSeenAxis() {
    }
    
	public String getAxisName(){
    	return NAME;
    }

    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    private final static MetricTable CLIENT[] = new MetricTable[]{new MetricTable(0, TABLE_NAME)};

    @Override
	protected Metrics metrics(Request request) {
        return new MetricsDataList() {
            @Override
			protected String getExtraSelectField(Request request,MetricTable metric) {
            	return FIELD_SSID;
            }
            
            @Override
			protected String getExtraWhere(Request request, MetricTable metric) {
				// The MAC is parsed as hexadecimal and compared as a number, for example "1a2b"
				// becomes 6699. A null value or one with separators throws NumberFormatException.
				return "and "+FIELD_CLIENTMAC+"="+Long.parseLong(request.getClientDeviceMAC(),16);
			}

            @Override
			protected void orderby() {
            	if(Utils.hasOrderField(request)){
            		sql.append(Utils.getOrderbyString(ClientDeviceSeenAxis.this.metrics(),(MetricsRequest)request));
            	}else{
            		// The default ordering puts the latest lastSeen first.
            		sql.append(" order by "+FIELD_LASTSEEN+" desc ");
            	}
            }

    		@Override
    		protected void convertData(Request request,List<Map> response, Connection connection) throws SQLException{
    			// Names are looked up by the values in the LASTNETWORKDEVICE column, not "apmac",
    			// because that key holds the MAC here.
    			Map<String, String> mapAP = Utils.getMacHostname(connection, response, LASTNETWORKDEVICE);
    			for(Map<String, Object> map:response){
    				if(map.get(LASTNETWORKDEVICE) != null){
    					String apmac=(String)map.get(LASTNETWORKDEVICE);
    					String apName=apmac;
    					// An unknown MAC is left as it is, so the column always has some label.
    					if(mapAP.get(apmac) != null){
    						apName=mapAP.get(apmac);
    					}
    					map.put(LASTNETWORKDEVICE, apName);
    				}
    				if(map.get(LASTTIME) != null){
    					// Converted to epoch milliseconds; this cast expects the driver to return
    					// java.sql.Timestamp.
    					map.put(LASTTIME, ((Timestamp) map.get(LASTTIME)).getTime());
    				}
    				map.put(ClientDeviceSeenAxis.this.getAxisName(), map.get(FIELD_SSID));
    				map.remove(FIELD_SSID);
    			}
    		}
        };
    }

    @Override
	protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
            METRICs.put(LASTTIME, new MetricMapping(FIELD_LASTSEEN, CLIENT));
            // Both entries read networkDeviceMac, but only LASTNETWORKDEVICE is swapped for a host
            // name in convertData, so APMAC keeps the raw MAC.
            METRICs.put(LASTNETWORKDEVICE, new MetricMapping(FIELD_APMAC, CLIENT));
            METRICs.put(APMAC, new MetricMapping(FIELD_APMAC, CLIENT));
        }
        return METRICs;
    }

}
