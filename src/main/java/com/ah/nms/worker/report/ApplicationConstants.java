/*
 * Report labels and field names for application data, gathered in an interface so that
 * implementing classes can use them unqualified. The first groups hold display labels for metrics,
 * tops and counts, and the FIELD_ group names the fields paired with the hm_repo_app_data table.
 */
package com.ah.nms.worker.report;

public interface ApplicationConstants {
   public static final String BYTES  = "bytes";
   
   public static final String OSNAME = "OS/type";
   public static final String TOP_USER = "top user";
   public static final String TOP_SSID = "top SSId";
   public static final String TOP_NETWORK = "top network device";
   public static final String TOP_CLIENT_DEVICE = "top client device";
   public static final String TOP_CLIENT_HOST = "top client host";
   public static final String CLIENT_DEVICES = "client devices";
   public static final String NETWORK_DEVICES = "network devices";
   public static final String APPLICATIONS= "applications";
   public static final String LAST_TIME = "last time";
   public static final String USERS = "users";
   
   public static final String GROUP = "group";
   public static final String PERCENT_USAGE  = "percent usage"; 
   
   public static final String CLIENTDEVICE_COUNT = "total distinct client devices"; 
   /**
    * This value equals NETWORK_DEVICES, and USER_COUNT below equals USERS, so a map keyed by these
    * strings cannot tell either pair apart; CLIENTDEVICE_COUNT also equals
    * ClientConstants.TOTAL_DISTINCT_CLIENT_DEVICES.
    */
   public static final String NETWORKDEVICE_COUNT = "network devices"; 
   public static final String VLAN_COUNT= "vLANs"; 
   public static final String USER_COUNT = "users"; 
   
   public static final String BASE_TABLE_NAME = "hm_repo_app_data";
   public static final String FIELD_APNAME = "apname";
   public static final String FIELD_APMAC = "apmac";
   public static final String FIELD_CLIENTMAC = "clientmac";
   public static final String FIELD_VLAN  = "vlan";
   public static final String FIELD_USERNAME = "username";
   public static final String FIELD_APPLICATION= "application";
   public static final String FIELD_TIMESTAMP = "timestamp";
   public static final String FIELD_PROFILENAME = "userProfileName";
   public static final String FIELD_SSID = "ssid";
   public static final String FIELD_OSNAME = "osname";
   
   /**
    * Same string as FIELD_APPLICATION, and FIELD_BYTES_ALIAS equals BYTES, so label lookups and
    * field lookups on these keys coincide.
    */
   public static final String APPLICATION = "application"; 
   public static final String FIELD_BYTES_ALIAS  = "bytes";
   
}
