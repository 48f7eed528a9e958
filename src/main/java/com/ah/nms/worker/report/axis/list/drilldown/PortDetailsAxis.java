/*
 * Builds the detail row for one switch port: SQL selects the port's columns for the request's
 * device MAC, port name and domain. convertData then runs PortDetailsAggPortAxis for the same
 * request to find the device's aggregate ports. Each matching member row gets a port-channel
 * label, and STP fields are copied from its aggregate when that aggregate is up with STP on. Next,
 * each row gets a "hostname - port" display value under the axis name, its data VLANs are
 * compressed into ranges, and fields that do not apply are dropped based on port type, link state,
 * STP role and authentication state. The constants here are shared with the aggregate subclass.
 */
package com.ah.nms.worker.report.axis.list.drilldown;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.InterfaceConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortDetailsAxis extends Axis implements InterfaceConstants {

    /**
     * Table set used by every mapping in metrics().
     */
    private static final MetricTable[] INTERFACE_DATA = MetricTable.tables(" HM_SWITCH_PORT_INFO");
    
    @Override
    protected Metrics buildMetrics(Request request,
            Map<String, Byte> reqMetrics) throws Exception {
        return super.buildMetrics(request, reqMetrics);
    }
    
    public static final String NAME = "switch port detail";
    
    public static final String TIME_STAMP = "timestamp";

    public static final String MAC = "MAC";

    public static final String PORT_NAME = "portName";
    
    public static final String PORT_TYPE = "portType";
    
    public static final String FIELD_VOICE_VLANS = "voiceVLANs";
    
    public static final String VOICE_VLANS = "voiceVLANs";

    public static final String DATA_VLANS = "dataVLANs";

    public static final String STATE = "state";
    
    public static final String LINE_PROTOCOL = "lineProtocol";
    
    public static final String AUTHENTICATION_STATE = "authenticationState";
    
    public static final String STP_MODE = "STPMode";
    
    public static final String STP_ROLE = "STPRole";
    
    public static final String STP_STATE = "STPState";

    public static final String STP_ENABLE = "STPEnable";
	
    /**
     * Holds the comma-separated member port names of an aggregate port; convertData splits it on
     * commas.
     */
    public static final String PHYSICAL_PORT = "physicalports";

    /**
     * Not a selected column. convertData writes it as "<agg name>(<member list>)".
     */
    public static final String PORT_CHANNEL = "portChannel";
    
	public static final String SWITCH_PORT_TABLE_NAME = "HM_SWITCH_PORT_INFO";
    
    /**
     * Port type codes read from the portType column in convertData. A value other than these three
     * takes the final else branch.
     */
    public static final int PORT_TYPE_ACCESS = 0;
    
    public static final int PORT_TYPE_TRUNK = 1;
    
    public static final int PORT_TYPE_WAN = 2;
    
    /**
     * STP on/off is not read from the database. It is derived from the STP role, and role 4 counts
     * as disabled.
     */
    public static final int STP_DISABLED = 0;
    
    public static final int STP_ENABLED = 1;
    
    /**
     * Compared with the integer state column.
     */
    public static final int LINK_DOWN = 0;
    
    public static final int LINK_UP = 1;
    
    /**
     * Codes 0 and 64 cause the authentication state to be removed from the row; 1 to 3 keep it.
     */
    public static final int AUTH_DATA_VOICE_NO_SUCCESS = 0;
    
    public static final int AUTH_DATA_SUCCESS = 1;
    
    public static final int AUTH_VOICE_SUCCESS = 2;
    
    public static final int AUTH_DATA_VOICE_SUCCESS = 3;

    public static final int AUTH_DISABLED = 64;

    /**
     * Filled on the first metrics() call and reused afterwards.
     */
    Map<Object,MetricMapping> METRICs = new HashMap<Object,MetricMapping>();

	public String getAxisName(){
		return NAME;
	}
	
    public PortDetailsAxis() {
        super();
    }
    
    /**
     * Goes through the overridable metrics(), so a subclass such as PortDetailsAggPortAxis
     * supplies its own map here.
     */
    protected Map<?,MetricMapping> getAxisMetrics(){
        return metrics();
    } 
    
    @Override
    protected void preparedMetrics(Map<String, Byte> m) {
		m.remove(STP_ENABLE);
		m.remove(PORT_CHANNEL);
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
                // Uses this class's builder, which filters on one exact port name.
                return getAxisCustomerTableInfo(request, metricTable, scopeWhere, MAC, getAxisMetrics());
            }
            
            // Two passes over the rows. The first marks members of aggregate ports found by a
            // separate query. The second adds display names, compresses VLANs and removes fields
            // that do not apply. The request must be a MetricsRequest for the cast in the first
            // pass to succeed.
            protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
            	PortDetailsAggPortAxis basicQuery = new PortDetailsAggPortAxis();
            	// Runs the aggregate-port query for the same device and domain; the port filter of
            	// this request is not used there.
            	Response aggResponse = basicQuery.respond((MetricsRequest)request);
            	// With no aggregate rows the first pass is skipped and rows keep their own STP
            	// values.
            	if(aggResponse.data!= null && ((List)aggResponse.data).size() != 0){
            		List aggsList = (List)aggResponse.data;
            		for(Object aggObject : aggsList){
            			Map map = (Map)aggObject;
            			String portName = (String)map.get(PORT_NAME);
            			// Only names beginning with lowercase "agg" are handled, repeating the
            			// prefix used in the SQL LIKE.
            			if(portName.startsWith("agg")){
            				String portsGroup = (String)map.get(PHYSICAL_PORT);
                			// physicalports must be non-null here. Members are split on bare
                			// commas without trimming, so "eth1/1,eth1/2" gives two names.
                			String[] ports = portsGroup.split(",");
                			
                			
                			for(int i = 0; i < ports.length; i++){
                				for(Map mapEth : response){
                					String ethPortName = (String)mapEth.get(PORT_NAME);
                					
                					// These are read from the aggregate row, not the member row.
                					// Both columns must hold non-null Integers for the unboxing to
                					// work.
                					int state = (Integer)map.get(STATE);
                					int stpRole = (Integer)map.get(STP_ROLE);
                					int stpEnable = (stpRole == 4) ? STP_DISABLED : STP_ENABLED;
                					
                					// Example: agg1 with physicalports "eth1/1,eth1/2". The eth1/2
                					// row matches regardless of case and gets portChannel
                					// "agg1(eth1/1,eth1/2)".
                					if(ports[i].equalsIgnoreCase(ethPortName)){
                						mapEth.put(PORT_CHANNEL, portName + "(" + portsGroup + ")");
                						// The aggregate's STP mode, role and state replace the
                						// member's only when the aggregate is up and its role is
                						// not 4.
                						if(stpEnable == STP_ENABLED && state == LINK_UP){
		                					mapEth.put(STP_ROLE, stpRole);
		                					mapEth.put(STP_STATE, map.get(STP_STATE));
		                					mapEth.put(STP_MODE, map.get(STP_MODE));
                						}
                					}
                				}
                			}
            			}
            		}
            	}
            	
            	//data translation
            	Map<String, String> mapAP = Utils.getMacHostname(connection, response, MAC);
                
                if (response != null) {
                    for (Map map : response) {
                    				
						String apMac = (String)map.get(MAC);
						String apName = mapAP.get(apMac);
						if(apName == null){
							apName = apMac;
						}
						// Example: hostname Switch-1 and port eth1/3 give "Switch-1 - eth1/3"
						// under the key "switch port detail".
						map.put(getAxisName(), apName + " - " + map.get(PORT_NAME));
						// portType, STP role, state and authentication state must all be non-null
						// Integers in each row.
						int portType = (Integer)map.get(PORT_TYPE);
						int stpRole = (Integer)map.get(STP_ROLE);
						// Recomputed from this row's role, which the first pass may have replaced
						// with the aggregate's role.
						int stpEnable = (stpRole == 4) ? STP_DISABLED : STP_ENABLED;
						int linkState = (Integer)map.get(STATE);
						int authentication_state = (Integer)map.get(AUTHENTICATION_STATE);
                    	
						String tempVlansString = (String)map.get(DATA_VLANS);
						map.remove(DATA_VLANS);
						// The VLAN list is rewritten as ranges; a null DATA_VLANS column gives "".
						map.put(DATA_VLANS, getDataVLANs(tempVlansString));
                    	
						// Access ports never show voice VLANs. A down link hides all STP fields.
						// An up link with role 4 hides the STP details and sets STP_ENABLE to 0.
						// Otherwise the STP fields stay as queried.
						if(portType == PORT_TYPE_ACCESS){
                    		map.remove(VOICE_VLANS);
                    		if(linkState == LINK_DOWN){
								map.remove(STP_MODE);
								map.remove(STP_STATE);
								map.remove(STP_ROLE);
								map.remove(STP_ENABLE);
                    		}else if(stpEnable == STP_DISABLED){
                    			map.remove(STP_MODE);
                    			map.remove(STP_STATE);
                    			map.remove(STP_ROLE);
                    			map.put(STP_ENABLE, STP_DISABLED);
                    		}
                   		}else if(portType == PORT_TYPE_TRUNK){
                   			if(linkState == LINK_DOWN){
                   				map.remove(STP_MODE);
                   				map.remove(STP_STATE);
                   				map.remove(STP_ROLE);
                   				map.remove(STP_ENABLE);
                   			}else if(stpEnable == STP_DISABLED){
                   				map.remove(STP_MODE);
                   				map.remove(STP_STATE);
                   				map.remove(STP_ROLE);
                   				map.put(STP_ENABLE, STP_DISABLED);
                   			}
                   		}else if(portType == PORT_TYPE_WAN){
                   			map.remove(STP_MODE);
                   			map.remove(STP_STATE);
                   			map.remove(STP_ROLE);
                   			map.remove(STP_ENABLE);
                   			map.remove(DATA_VLANS);
                   			map.remove(VOICE_VLANS);
                   		}else{
                   			if(stpRole == 4){
								map.remove(STP_MODE);
								map.remove(STP_STATE);
								map.remove(STP_ROLE);
								map.put(STP_ENABLE, STP_DISABLED);
                   			}
                   		}
                   		
                   		// Case 0 falls through into case 64, so both values remove the field; any
                   		// other value leaves it in place.
                   		switch(authentication_state){
                   			case AUTH_DATA_VOICE_NO_SUCCESS:
                   			case AUTH_DISABLED:
                   				map.remove(AUTHENTICATION_STATE);
                   		}
                	}
                }
            }
            @Override
            protected void orderby(){
            };
            
		};
	
	}

	@Override
	protected Map<?,MetricMapping> metrics() {
		//Top Metrics
        if (METRICs.isEmpty()) {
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
            // The PORT_CHANNEL key is backed by the portName column. PHYSICAL_PORT has no mapping
            // here, unlike in the aggregate subclass.
            METRICs.put(PORT_CHANNEL, new MetricMapping(PORT_NAME, PORT_NAME, false, null, false, INTERFACE_DATA));
        }
        return METRICs;
	}

	// doubles single quotes so a value cannot leave the SQL string literal it is placed in
	static String escapeSqlLiteral(Object value){
		// String.valueOf turns a null value into the text null. An input such as eth'1 becomes
		// eth''1.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Produces "select mac, portName, … physicalports from HM_SWITCH_PORT_INFO as A where mac =
	 * '<MAC>' and portName = '<port>' and owner = <domain> ", so at most the rows for one named
	 * port are returned.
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
        sql.append(escapeSqlLiteral(request.getClientDeviceMAC()));
        sql.append("'");

        sql.append(" and ");
        sql.append(PORT_NAME);
        sql.append(" = ");
        // The port name is quoted and has its single quotes doubled, just like the MAC.
        sql.append("'" + escapeSqlLiteral(request.getPort()) + "'");
        
        sql.append(" and owner");
        sql.append(" = ");
        sql.append(request.getDomain());
        sql.append(" ");
 
		return sql.toString();
	}
	
	// Compresses a comma separated VLAN list into ranges, e.g. "1,2,3,5" becomes "1-3,5"
	private String getDataVLANs(String vlans){
		// Expects integers in ascending order with no spaces; a value that is not an integer makes
		// Integer.valueOf throw. A null, empty or leading-empty list returns "".
		StringBuffer retString = new StringBuffer();
		
		String[] ports = vlans == null ? null : vlans.split(",");
		int count = 1;
		// State 1 starts a new group, state 2 follows one value, and state 3 is inside a range of
		// three or more. count is the value expected next, because it is incremented after every
		// element.
		int state = 1;
		
		if(ports == null || ports.length == 0 || ports[0].equals("")){
			return retString.toString();
		}
		
		for(int i = 0; i < ports.length; i++){
			int temp = Integer.valueOf(ports[i]);
			switch(state){
				case 1:
					retString.append(temp);
					state = 2;
					count = temp;
					break;
				// Consecutive value. If the next one continues the run, "-" is written and the end
				// is printed later. If not, the pair stays a list, so "1,2" remains "1,2".
				case 2:
					if(count == temp){
						if(i+1 != ports.length && (count+1) == Integer.valueOf(ports[i+1])){
							retString.append("-");
							state = 3;
						}else{
							retString.append(","+ temp);
							if(i+1 != ports.length){
								retString.append(",");
							}
							state = 1;
						}
					}else{
						count = temp;
						retString.append(","+ temp);
						state = 2;
					}
					break;
				// Nothing is written until the run ends. Then the last value closes the range: in
				// "1,2,3,5", the 3 completes "1-3" and a comma is added.
				case 3:
					if(count == temp){
						if(!(i+1 != ports.length && (count+1) == Integer.valueOf(ports[i+1]))){
							retString.append(temp);
							if(i+1 != ports.length){
								retString.append(",");
							}
							state = 1;
						}
					}
					break;
				default:
					break;
			}
			// count moves to the next expected value; example: after 1 it is 2, so a following 2
			// counts as consecutive.
			count++;
		}
		
		return retString.toString();
	}
	
	public static void main(String args[]){
		// Run through getDataVLANs, this sample would become "1,2,10,12-14,16-20".
		String portString = "1,2,10,12,13,14,16,17,18,19,20";
		String portString1 = "";
		StringBuffer retString = new StringBuffer();
		
		String[] ports =  portString1.split(",");
		int count = 1;
		int state = 1;
		
		if(ports == null || ports.length == 0 || ports[0].equals("")){
		}
		
		for(int i = 0; i < ports.length; i++){
			int temp = Integer.valueOf(ports[i]);
			switch(state){
				case 1:
					retString.append(temp);
					state = 2;
					count = temp;
					break;
				case 2:
					if(count == temp){
						if(i+1 != ports.length && (count+1) == Integer.valueOf(ports[i+1])){
							retString.append("-");
							state = 3;
						}else{
							retString.append(","+ temp);
							if(i+1 != ports.length){
								retString.append(",");
							}
							state = 1;
						}
					}else{
						count = temp;
						retString.append(","+ temp);
						state = 2;
					}
					break;
				case 3:
					if(count == temp){
						if(!(i+1 != ports.length && (count+1) == Integer.valueOf(ports[i+1]))){
							retString.append(temp);
							if(i+1 != ports.length){
								retString.append(",");
							}
							state = 1;
						}
					}
					break;
				default:
					break;
			}
			count++;
		}
		
		System.out.println(retString.toString());
	}
}
