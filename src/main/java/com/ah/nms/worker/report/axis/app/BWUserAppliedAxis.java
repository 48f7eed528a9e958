/*
 * Builds a per-user bandwidth report over the hm_repo_app_data table in two queries. The primary
 * axis groups by username and returns each user's summed bytes, distinct application count and
 * latest timestamp, largest byte totals first. It copies the username under the axis name and
 * USER_NAME keys. The single series axis reads the primary's result rows through the SeriesContent
 * given to setContent and limits its own query to those usernames, plus any profile, SSID,
 * application and user filters. It folds each user's rows into slash-joined profile, device and
 * SSID lists, and its convertData swaps AP and client device values for looked-up names.
 */
package com.ah.nms.worker.report.axis.app;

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

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BWUserAppliedAxis extends AxisSeries implements ApplicationConstants {

	public static final String NAME = "bandwidth user applied";
	public static final String USERPROFILENAMES = "user profile names";
	public static final String CLIENTDEVICENAMES = "client device names";
	public static final String SSIDNAMES = "ssid names";
	public static final String LASTAP = "last ap";
	public static final String USER_NAME = "user name";
	
    protected String getAxisName() {
        return NAME;
    }

    /**
     * Filled once by getSeries and returned on every later call, so the same series axis instance
     * is reused across calls.
     */
    final List<Axis> series = new ArrayList<Axis>();
    
    @Override
    protected String getMustMetric(){
        return "bytes";
    }
    
    @Override
    protected String getRedundantMetric() {
        return "USER_NAME";
    }
    
    @Override
    public Axis getPrimaryAxis() {
        // A new primary axis is created on each call; only the series list is cached.
        return new BWUserAppliedBasic();
    }
    
    public class BWUserAppliedBasic extends Axis{
        
    	@Override
        protected Metrics metrics(Request request) {
            return new MetricsTop(){
            	@Override
            	protected boolean usingIndex() {
            		return Utils.usingIndex(getRequest());
            	}
            	@Override
            	public String getHourTableInfo(long owner,
            			String startTableName, long startTime, long endTime) {
            		return AbstractAIAxis.getHourTableInfo(owner, startTableName, startTime, endTime);    		
            	}
                @Override
                protected void orderby() {
                    sql.append(" order by bytes desc ");
                }
                @Override
        		protected List<String> groupByFields(MetricTable metric) {
                	List<String> al = new ArrayList<String>();
			    	al.add("username");
					return al;
				}
                @Override
            	protected String getExtraWhere(Connection connection,Request request,MetricTable metric) {
                	// Delegates its extra WHERE text to AbstractAIAxis, the same helper class that
                	// supplies the hour table info above.
                	return AbstractAIAxis.getApplicationExtraWhere(connection,request,metric);
                }
                @Override
                protected void convertData(Request request,
                		List<Map> response,Connection connection) {
            		// A null response list is left untouched; otherwise each row gains two copies
            		// of its username, one under the axis name read through the outer instance and
            		// one under USER_NAME.
            		if (response != null) {
            			for (Map map : response) {
            			    map.put(BWUserAppliedAxis.this.getAxisName(), map.get("username"));
            			    map.put(USER_NAME, map.get("username"));
            			}
            		}
                }
            };
        }
    	
        @Override
        protected Map<?, MetricMapping> metrics() {
            // A fresh map is built on each call: username as the group key, bytes as sum(bytes)
            // aliased bytes, a distinct application count, and max(timestamp) as the last time,
            // all read from TABLES.
            Map<Object,MetricMapping> METRICs = new HashMap<Object,MetricMapping>();
            METRICs.put("username", new MetricMapping("username", true, null,false,TABLES));
            METRICs.put("bytes", new MetricMapping("sum(bytes)","bytes", true, null,true,TABLES));
	        METRICs.put("applications", new MetricMapping("count( distinct application)", true, null,true,TABLES));
	        METRICs.put("last time", new MetricMapping("max(timestamp)", true, null,true,TABLES));
	        return METRICs;
        }
    }
	
	/**
	 * Second query of the report; it needs setContent with the primary's result to restrict users,
	 * and it keeps per-request lists of user/value pairs already merged.
	 */
	public class BWUserAppliedExtenstion extends Axis implements ISeriesContext{
		/**
		 * Each list holds username/value keys already joined into a row, so repeats across rows
		 * are skipped; preparedMetrics empties them before each run.
		 */
		List<String> userProfiles = new ArrayList<String>();
		List<String> deviceNames = new ArrayList<String>();
		List<String> ssidNames = new ArrayList<String>();
		/**
		 * Built on the first metrics() call and reused afterwards, so the same map instance is
		 * always returned.
		 */
		final Map<Object, MetricMapping> mapping = new HashMap<Object,MetricMapping>();
		SeriesContent content;
		@Override
		public void setContent(SeriesContent _content) {
			content = _content;
		}
		@Override
		protected Map<?, MetricMapping> metrics() {
			if (mapping.isEmpty()) {
				mapping.put("username", new MetricMapping("username",true,null,false,TABLES));
				mapping.put(USERPROFILENAMES, new MetricMapping("userProfileName", true, null,false,TABLES));
				mapping.put(CLIENTDEVICENAMES, new MetricMapping("clientmac", true, null,false,TABLES));
				mapping.put(SSIDNAMES, new MetricMapping("ssid", true, null,false,TABLES));
				mapping.put(LASTAP, new MetricMapping("apmac", true, null,false,TABLES));
			}
			return mapping;
	    }
		@Override
		protected void preparedMetrics(Map<String, Byte> metricFlags) {
			// After the base flags are set, username is added with value 0, and the three
			// seen-lists are emptied so pairs from an earlier request don't suppress values in
			// this one.
			super.preparedMetrics(metricFlags);
			metricFlags.put("username", (byte) 0);
			userProfiles.clear();
			deviceNames.clear();
			ssidNames.clear();
		}
		@Override
		protected Metrics metrics(Request request) {
		    return new MetricsTop(){
		    	@Override
                protected boolean usingIndex() {
            		return Utils.usingIndex(getRequest());
            	}
		    	@Override
            	protected String getHourTableInfo(
        				long owner,String startTableName,long startTime,long endTime) {
            		return AbstractAIAxis.getHourTableInfo(
            				owner, startTableName, startTime,endTime);
            	}
        		@Override
        		protected String resultId() {
        			return "username";
        		}
        		@Override
                protected String getExtraWhere(Connection connection,Request request,MetricTable metric) throws Exception {
        			Utils.emptyRowsLimit(request);
        			String where = "";
        			// Without content no username restriction is added, and only the request
        			// filters below apply.
        			if (content != null) {
        				StringBuilder builder = new StringBuilder();
                    	// A null data list from the primary gives ' and 1=2 ', a condition no row
                    	// meets, so the query returns nothing.
                    	Response.ListJAXB mainRespRow = (Response.ListJAXB) content.getMainResponse().data;
		                if (null == mainRespRow) {
		                    return " and 1=2 ";
		                }		                
                        for (Object mainRow : mainRespRow) {
                            if (!(mainRow instanceof Map)) {
                                continue;
                            }
                            Map mainRowMap = (Map) mainRow;
                            // Each username is quoted with its single quotes doubled, e.g. O'Brien
                            // and bob become 'O''Brien','bob' once the last comma is removed; a
                            // missing username becomes the text null.
                            builder.append("'"+String.valueOf(mainRowMap.get("username")).replace("'", "''"));
                            builder.append("',");
                        }
                		// With no Map rows the where clause never matches either.
                		if (builder.length() == 0) {
                			return " and 1=2 ";
                		}
                		// Strips the trailing comma.
                		if (builder.length() > 1) {
                			builder.deleteCharAt(builder.length() - 1);
                		}
                        where = " and username in ("+builder.toString()+") ";
        			} 
					// Each optional filter is appended with AND, and text values have single
					// quotes doubled.
					if (request.getUserProfile() != null) {
			            where += " and " + "userProfileName" + "='" + String.valueOf(request.getUserProfile()).replace("'", "''") + "' ";
			        }
			        if (request.getSsid() != null) {
			            where += " and " + "ssid" + "='" + String.valueOf(request.getSsid()).replace("'", "''") + "' ";
			        }
					// The application id goes through Long.parseLong, so a non-numeric value
					// throws NumberFormatException instead of reaching the SQL text.
					if (request.existApplication())
					{
						where += " and " + "application" + "=" + Long.parseLong(String.valueOf(request.getApplication()).trim()) + " ";
					}
					// An empty user string is treated like null and adds no filter.
					if (request.getUser() != null && !"".equals(request.getUser())) {
						where += " and " + "username" + "='" + String.valueOf(request.getUser()).replace("'", "''") + "' ";
				    }
					return where;
		        }
        		@Override
        		protected String getExtraSelect(Request request,MetricTable metric) {
        			return "username";
        		}
        		@Override
				protected void orderby() {
					// Ascending time order means later rows are read last, which decides the value
					// LASTAP ends with in properties.
					sql.append(" order by timestamp asc ");
				}
				@Override
		        protected void properties(int column,Map properties, ResultSet results,
		                Map<?, MetricMapping> fields,Request request,MetricTable metric)
		            throws SQLException {
		            // Merges one result row into properties: null columns are skipped, profile,
		            // device and SSID values are joined with '/', and other fields are
		            // overwritten.
		            for (Map.Entry<?, MetricMapping> field : fields.entrySet()) {
		                Object object = results.getObject(field.getValue().getAlias());
		                if (object == null) {
		                    continue;
		                }
		                String strObject = object.toString();
		                // The key pairs the row's username with the value, so the same profile
		                // under two users is tracked separately.
		                String seen = results.getString("username") + "/" + strObject;
		                if (USERPROFILENAMES.equals(field.getKey())) {
		                    // Trace for user u with profile rows A, B, A: the first A has no old
		                    // value and is stored, B gives 'A/B', and the second A finds 'u/A' in
		                    // userProfiles.
		                    Object oldValue = properties.get(field.getKey());
		                    if (oldValue != null) {
		                        // A value this user already has is skipped.
		                        if (userProfiles.contains(seen)) {
		                            continue;
		                        }
		                        object = oldValue + "/" + strObject;
		                    }
		                    userProfiles.add(seen);
		                } else if (CLIENTDEVICENAMES.equals(field.getKey())) {
		                    Object oldValue = properties.get(field.getKey());
		                    if (oldValue != null) {
		                        if (deviceNames.contains(seen)) {
		                            continue;
		                        }
		                        object = oldValue + "/" + strObject;
		                    }
		                    deviceNames.add(seen);
		                } else if (SSIDNAMES.equals(field.getKey())) {
		                    Object oldValue = properties.get(field.getKey());
		                    if (oldValue != null) {
		                        if (ssidNames.contains(seen)) {
		                            continue;
		                        }
		                        object = oldValue + "/" + strObject;
		                    }
		                    ssidNames.add(seen);
		                } else if (LASTAP.equals(field.getKey())) {
		                	
		                }
		                // LASTAP falls through to here and is overwritten by each row, so with the
		                // timestamp order the last row read supplies the AP.
		                properties.put(field.getKey(), object);
		            }
		        }
		        @Override
               protected void convertData(Request request,List<Map> response,Connection connection) throws Exception {
		        	// Two passes over the rows: the first collects every device value for one
		        	// batched lookup, and the second rewrites the device lists.
		        	if (response != null) {
		        		Map<String, String> macHostname = new HashMap<String, String>();
		        		List<String> clientDeviceList = new ArrayList<String>();
		        		String devicesNames;
		        		// Map keyed by each row's LASTAP value; a row whose value has no entry
		        		// gets null under LASTAP.
		        		Map<String, String> mapAP = Utils.getMacHostname(connection,response,LASTAP);
		        		for (Map map : response) {
		        			Object userName = map.get("username");
		        			if(userName != null){
		        				// The username is also stored under @bkValue when present.
		        				map.put("@bkValue", userName);
		        			}
		        			String lastAP = (String)map.get(LASTAP);
		        			map.put(LASTAP, mapAP.get(lastAP));
		        			devicesNames=(String)map.get(CLIENTDEVICENAMES);
		        			if(devicesNames==null)
		        				continue;
		        			// Device lists were joined with '/' in properties, so splitting
		        			// recovers each device value.
		        			String[] devices = devicesNames.split("/");
	        				for (String  device : devices) 
	        					clientDeviceList.add(device);
		        		}
		        		try {
		        			// One lookup for all collected devices in the request's domain; if
		        			// anything here throws, the stack trace is printed and rows not yet
		        			// rewritten keep their original values.
		        			Map<String, String> clientDevicesMap = Utils.retrieveClientDeviceHostName(connection,clientDeviceList,request.getDomain());
		        			for (Map map : response) {
		        				devicesNames=(String)map.get(CLIENTDEVICENAMES);
			        			if(devicesNames==null)
			        				continue;
			        			String[] devices = devicesNames.split("/");
			        			for (String  device : devices) {
		        					// replaceAll treats the device string as a regex and
		        					// substitutes every occurrence, including inside longer
		        					// strings. A device without a known host name keeps its MAC.
		        					if (clientDevicesMap.get(device) != null)
		        						devicesNames = devicesNames.replaceAll(device,clientDevicesMap.get(device));
			        			}
		        				// Only a non-empty list is written back.
		        				if (devicesNames.length() > 0)
		        					map.put(CLIENTDEVICENAMES, devicesNames);
		        			}
						} catch (Exception e) {
							e.printStackTrace();
						}
		        		
					}
		        	
				}
		    };
		}
	}

    /*
     * next series
     */
	
	@Override
	public List<Axis> getSeries() {
		// Built on the first call; the anonymous subclass adds nothing over
		// BWUserAppliedExtenstion.
		if (series.isEmpty()) {
			series.add(new BWUserAppliedExtenstion(){

			});
		}
		return series;
	}
	
	@Override
    public List<String> seriesKeys() {
        // username is the key the series rows share with the primary rows.
        return Collections.singletonList("username");
    }
	
	/**
	 * Static, so it is set when the class initializes, before any instance method passes it to
	 * MetricMapping, even though it is declared last.
	 */
	private static final MetricTable[] TABLES = 
			MetricTable.tables("hm_repo_app_data");
}
