/*
 * Reads a single client's stored attributes from client_device_info through a MetricsDataList. It
 * filters on the requested client MAC and selects hostName as an extra column. convertData then
 * turns the first-seen value into a string and the raw IPv4 bytes into dotted text, and moves the
 * host name under the axis name key.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsDataList;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientDeviceInfoAxis extends Axis
{

    public static final Axis INSTANCE = new ClientDeviceInfoAxis();
    
    public static final String NAME = "client device information";
    public static final String SEEN1ST = "1st time seen ever";
    public static final String COMMENT = "comment";
    public static final String IP4 = "IP4";
    public static final String OSTYPE = "OS/type";
    public static final String VENDOR = "vendor";
    public static final String USERNAME = "UserName";
    public static final String LOCATIONWATCHED = "location watched";
    public static final String MONITORED = "monitored";

    public static final String TABLE_NAME = "client_device_info";
    public static final String FIELD_CLIENTMAC = "MAC";
    public static final String FIELD_SEEN1ST = "seen1st";
    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_IP4 = "IP4";
    public static final String FIELD_OSTYPE = "OS_type";
    public static final String FIELD_VENDOR = "vendor";
    public static final String FIELD_USERNAME = "UserName";
    public static final String FIELD_HOSTNAME = "hostName";
    public static final String FIELD_LOCATIONWATCHED = "located";
    public static final String FIELD_MONITOR = "monitored";

    public ClientDeviceInfoAxis() {
    }
    
	public String getAxisName(){
    	return NAME;
    }

    /**
     * Filled lazily on the first metrics() call. Keys are the display names used in response rows,
     * and values name the table columns.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
    private final static MetricTable CLIENT[] = new MetricTable[]{new MetricTable(0, TABLE_NAME)};

    @Override
	protected Metrics metrics(Request request) {
        return new MetricsDataList() {
            @Override
			protected String getExtraSelectField(Request request,MetricTable metric) {
            	// hostName is selected even when it is not requested as a metric, because
            	// convertData moves it under the axis name.
            	return FIELD_HOSTNAME;
            }
            
            @Override
			protected String getExtraWhere(Request request, MetricTable metric) {
				String mac=request.getClientDeviceMAC();
				if(mac==null){
					return "and "+FIELD_CLIENTMAC+"=null";
				}
				// Doubling single quotes keeps the MAC inside one SQL string literal.
				return "and "+FIELD_CLIENTMAC+"='"+mac.replace("'", "''")+"'";
			}

    		protected void convertData(Request request,List<Map> response, Connection connection) {
    			for(Map<String, Object> map:response){
    				if(map.get(SEEN1ST) !=null){
						// Stored as its toString() text, so the response holds a string rather
						// than the driver's object type.
						map.put(SEEN1ST, map.get(SEEN1ST).toString());
    				}
    				if(map.get(IP4) != null){
    					String hostName="Unknown";
    					try {
							// getByAddress accepts only 4- or 16-byte arrays. A different length
							// or a non-byte[] value lands in the catch, and the row keeps
							// "Unknown".
							hostName=InetAddress.getByAddress((byte[]) map.get(IP4)).getHostAddress();
						} catch (Exception e) {
							System.out.println(e);
						}
    					map.put(IP4, hostName);
    				}
    				// The host name is moved under the axis name and the raw column is removed, so
    				// it does not show up twice.
    				map.put(ClientDeviceInfoAxis.this.getAxisName(), map.get(FIELD_HOSTNAME));
    				map.remove(FIELD_HOSTNAME);
    			}
    		}
        };
    }

    @Override
	protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
            // Each display name maps directly to one plain column of client_device_info with no
            // aggregation.
            METRICs.put(SEEN1ST, new MetricMapping(FIELD_SEEN1ST, CLIENT));
            METRICs.put(COMMENT, new MetricMapping(FIELD_COMMENT, CLIENT));
            METRICs.put(IP4, new MetricMapping(FIELD_IP4, CLIENT));
            METRICs.put(OSTYPE, new MetricMapping(FIELD_OSTYPE, CLIENT));
            METRICs.put(VENDOR, new MetricMapping(FIELD_VENDOR, CLIENT));
            METRICs.put(USERNAME, new MetricMapping(FIELD_USERNAME, CLIENT));
            METRICs.put(LOCATIONWATCHED, new MetricMapping(FIELD_LOCATIONWATCHED, CLIENT));
            METRICs.put(MONITORED, new MetricMapping(FIELD_MONITOR, CLIENT));
        }
        return METRICs;
    }

}
