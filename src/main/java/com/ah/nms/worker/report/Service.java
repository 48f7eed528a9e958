/*
 * Dispatches report requests that arrive as JMS messages to axis classes chosen by name. A static
 * table, filled once when the class loads, maps each axis name to an axis class. work() unmarshals
 * the message into a Data request, looks up the request's axis name in that table, creates a fresh
 * axis by reflection and hands it the request. If the axis returns a Response, that becomes the
 * reply on the queue session; if it returns none, the reply carries result code 0. An unmatched
 * name gives code 1, and any exception along the way is logged and sent back as an exception
 * reply.
 */
package com.ah.nms.worker.report;

import com.ah.common.async.Response;
import com.ah.common.async.Worker;
import com.ah.common.util.network.MessageService;
import com.ah.nms.service.report.Data;
import com.ah.nms.worker.report.axis.app.AIAxis_ByClients;
import com.ah.nms.worker.report.axis.app.AIAxis_ByUsage;
import com.ah.nms.worker.report.axis.app.AllApplicationsbyUsageAxis;
import com.ah.nms.worker.report.axis.app.ApplicationBandwidthBreakdownAxis;
import com.ah.nms.worker.report.axis.app.ApplicationInfoAxis;
import com.ah.nms.worker.report.axis.app.ApplicationUsageOverTime;
import com.ah.nms.worker.report.axis.app.BWUserAppliedAxis;
import com.ah.nms.worker.report.axis.app.BandwidthApplicationAxis;
import com.ah.nms.worker.report.axis.app.Time4ApplicationUsageByBandwidth;
import com.ah.nms.worker.report.axis.app.client.Top20ClientByApplicationUsageAixs;
import com.ah.nms.worker.report.axis.app.client.drilldown.ClientDetail_AppDataAxis;
import com.ah.nms.worker.report.axis.app.client.drilldown.DeviceAssociationList_AppDataAxis;
import com.ah.nms.worker.report.axis.app.client.drilldown.SsidAssociationList_AppDataAxis;
import com.ah.nms.worker.report.axis.app.client.drilldown.Top20ApplicationByClientDeviceAxis;
import com.ah.nms.worker.report.axis.app.drilldown.ClientUsageByApplication;
import com.ah.nms.worker.report.axis.app.watchlist.WatchlistAIAxis_ByClients;
import com.ah.nms.worker.report.axis.app.watchlist.WatchlistAIAxis_ByUsage;
import com.ah.nms.worker.report.axis.app.watchlist.WatchlistBandwidthApplicationAxis;
import com.ah.nms.worker.report.axis.app.watchlist.WatchlistTime4ApplicationUsageByBandwidth;
import com.ah.nms.worker.report.axis.by.APErrorAxis;
import com.ah.nms.worker.report.axis.by.AggregationMaxConcurrentClientsAxis;
import com.ah.nms.worker.report.axis.by.InterfaceMostErrorAxis;
import com.ah.nms.worker.report.axis.by.NetworkMostErrorAxis;
import com.ah.nms.worker.report.axis.by.top.AlarmAxis;
import com.ah.nms.worker.report.axis.by.top.BandwidthProviderAxis;
import com.ah.nms.worker.report.axis.by.top.BandwidthProviderForDeviceAxis;
import com.ah.nms.worker.report.axis.by.top.BandwidthProviderOfInterfaceAxis;
import com.ah.nms.worker.report.axis.by.top.ClientAirtimeAxis;
import com.ah.nms.worker.report.axis.by.top.ClientDeviceAxis;
import com.ah.nms.worker.report.axis.by.top.ClientDeviceInfoAxis;
import com.ah.nms.worker.report.axis.by.top.ClientDeviceSeenAxis;
import com.ah.nms.worker.report.axis.by.top.ClientMacAxis;
import com.ah.nms.worker.report.axis.by.top.ClientOSAxis;
import com.ah.nms.worker.report.axis.by.top.ClientUserAxis;
import com.ah.nms.worker.report.axis.by.top.ClientVendorAxis;
import com.ah.nms.worker.report.axis.by.top.ComplianceAxis;
import com.ah.nms.worker.report.axis.by.top.ConcurrentClientsForDeviceAxis;
import com.ah.nms.worker.report.axis.by.top.FailClientAxis;
import com.ah.nms.worker.report.axis.by.top.HiveOSAxis;
import com.ah.nms.worker.report.axis.by.top.LatestAuditAxis;
import com.ah.nms.worker.report.axis.by.top.LoginListAxis;
import com.ah.nms.worker.report.axis.by.top.MostClientCountAxis;
import com.ah.nms.worker.report.axis.by.top.NetworkChannelAxis;
import com.ah.nms.worker.report.axis.by.top.NetworkDeviceAirtimeAxis;
import com.ah.nms.worker.report.axis.by.top.NetworkErrorAxis;
import com.ah.nms.worker.report.axis.by.top.NetworkPortAxis;
import com.ah.nms.worker.report.axis.by.top.NetworkRetryAxis;
import com.ah.nms.worker.report.axis.by.top.OnlineUserAttributeIDAxis;
import com.ah.nms.worker.report.axis.by.top.OnlineUserDeviceAxis;
import com.ah.nms.worker.report.axis.by.top.OnlineUserOSAxis;
import com.ah.nms.worker.report.axis.by.top.OnlineUserProfileAxis;
import com.ah.nms.worker.report.axis.by.top.OnlineUserRadioModeAxis;
import com.ah.nms.worker.report.axis.by.top.OnlineUserVendorAxis;
import com.ah.nms.worker.report.axis.by.top.SystemInfoAxis;
import com.ah.nms.worker.report.axis.by.top.UserNameDevicesAxis;
import com.ah.nms.worker.report.axis.by.top.UserNameInfoAxis;
import com.ah.nms.worker.report.axis.by.top.UserNameSeenAxis;
import com.ah.nms.worker.report.axis.list.ApplicationDeviceListAxis;
import com.ah.nms.worker.report.axis.list.ApplicationSSIDListAxis;
import com.ah.nms.worker.report.axis.list.ClientDetailAxis;
import com.ah.nms.worker.report.axis.list.ClientListAxis;
import com.ah.nms.worker.report.axis.list.DeviceAssociationListAxis;
import com.ah.nms.worker.report.axis.list.SsidAssociationListAxis;
import com.ah.nms.worker.report.axis.list.drilldown.PortDetailsAxis;
import com.ah.nms.worker.report.axis.list.drilldown.PortUtilizationOverTimeAxis;
import com.ah.nms.worker.report.axis.list.drilldown.Top20ApplicationGroupByUsageAxis;
import com.ah.nms.worker.report.axis.list.drilldown.UsagebyClientDeviceTypesoverTimeAxis;
import com.ah.nms.worker.report.axis.time.ApplicationTimeAxis;
import com.ah.nms.worker.report.axis.time.ChannelUsageOverTimeAxis;
import com.ah.nms.worker.report.axis.time.ClientTimeAxis;
import com.ah.nms.worker.report.axis.time.NetworkDevicesOverTime;
import com.ah.nms.worker.report.axis.time.UserTimeAxis;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

public class Service implements Worker {

	final static Logger logger = Logger.getLogger(Service.class);

	/**
	 * Keyed by the axis name that a request carries. The values are raw Class objects whose
	 * instances work() casts to Axis. So every class listed must be assignable to Axis and have an
	 * accessible no-argument constructor; otherwise a request for that name fails through the
	 * exception path instead of getting a result code.
	 */
	private final static Map<Object, Class> AXISes;

	static {
		// Filled only inside this static block, which runs during class initialization and so
		// finishes before any caller can reach work() or getAXISES(); nothing else in this class
		// writes to the map.
		AXISes = new HashMap<Object, Class>();
		// Observe
		AXISes.put(ClientAirtimeAxis.NAME, ClientAirtimeAxis.class);
		AXISes.put(ClientMacAxis.NAME, ClientMacAxis.class);
		AXISes.put(ClientOSAxis.NAME, ClientOSAxis.class);
		AXISes.put(ClientUserAxis.NAME, ClientUserAxis.class);
		// Keys mix NAME constants from the axis classes with string literals, and lookup uses
		// String equality. A request must therefore match a key exactly, including case, spacing
		// and punctuation: "bandwidth provider" and "bandwidth provider for device" are separate
		// entries.
		AXISes.put("bandwidth consuming vendor", ClientVendorAxis.class);
		AXISes.put(ClientDeviceAxis.NAME, ClientDeviceAxis.class);
		AXISes.put("bandwidth provider", BandwidthProviderAxis.class);
		AXISes.put("bandwidth provider for device",
				BandwidthProviderForDeviceAxis.class);
		AXISes.put("bandwidth provider(interface)",
				BandwidthProviderOfInterfaceAxis.class);
		AXISes.put("network device (interface) of Channel Utilization", NetworkChannelAxis.class);
		AXISes.put("network device (interface) of AirTime utilization", NetworkDeviceAirtimeAxis.class);
		AXISes.put("network device (port) w/ errors", NetworkErrorAxis.class);
		AXISes.put("network device (port) w/ retries", NetworkRetryAxis.class);
		AXISes.put("login administrator", LoginListAxis.class);
		AXISes.put("audited operation", LatestAuditAxis.class);
		AXISes.put("HiveOS version", HiveOSAxis.class);
		AXISes.put("network device(s) (port) alarm level", AlarmAxis.class);
		AXISes.put("client w/ association failures", FailClientAxis.class);
		// Application
		AXISes.put("bandwidth application breakdown",
				ApplicationBandwidthBreakdownAxis.class);
		AXISes.put("bandwidth application", BandwidthApplicationAxis.class);
		AXISes.put(
				"bandwidth application by clients",
				AIAxis_ByClients.class);
		AXISes.put("bandwidth application by usage",AIAxis_ByUsage.class);
		AXISes.put("bandwidth user applied", BWUserAppliedAxis.class);
		AXISes.put("application information", ApplicationInfoAxis.class);
		AXISes.put("time for application", ApplicationTimeAxis.class);
		AXISes.put("time for user", UserTimeAxis.class);
		AXISes.put("time for client device", ClientTimeAxis.class);

		AXISes.put("client device radio mode", OnlineUserRadioModeAxis.class);
		AXISes.put("client associated User Profile(s)", OnlineUserProfileAxis.class);
		AXISes.put("active clients by user profile",OnlineUserAttributeIDAxis.class);
		AXISes.put("client device OS/type", OnlineUserOSAxis.class);
		AXISes.put("client device vendor", OnlineUserVendorAxis.class);
		AXISes.put("total client devices server(s) (port)", OnlineUserDeviceAxis.class);
		AXISes.put("concurrent client devices server(s) (port)", ConcurrentClientsForDeviceAxis.class);
		AXISes.put("configuration compliance", ComplianceAxis.class);
		AXISes.put("SSId seen", ClientDeviceSeenAxis.class);
		AXISes.put("client device information", ClientDeviceInfoAxis.class);
		AXISes.put("device used", UserNameDevicesAxis.class);
		AXISes.put("user information", UserNameInfoAxis.class);
		AXISes.put("SSId authenticated", UserNameSeenAxis.class);
		// The bare key "time" is a separate entry from the longer "time for ..." keys; only an
		// axis name of exactly "time" selects NetworkDevicesOverTime.
		AXISes.put("time", NetworkDevicesOverTime.class);
		AXISes.put("system information", SystemInfoAxis.class);
		AXISes.put("most error for device", NetworkMostErrorAxis.class);
		AXISes.put("most error for interface", InterfaceMostErrorAxis.class);
		AXISes.put("devices with the most clients", MostClientCountAxis.class);
		AXISes.put("aggregation concurrent client devices server(s)", AggregationMaxConcurrentClientsAxis.class);
		AXISes.put("Error Types by Percentage for the Top 20 AP", APErrorAxis.class);
		AXISes.put("bandwidth ports", NetworkPortAxis.class);
		AXISes.put("ssid association list", ApplicationSSIDListAxis.class);
		AXISes.put("device association list", ApplicationDeviceListAxis.class);
		AXISes.put("client list", ClientListAxis.class);
		AXISes.put("client detail", ClientDetailAxis.class);
		AXISes.put("device association list for client", DeviceAssociationListAxis.class);
		AXISes.put("ssid association list for client", SsidAssociationListAxis.class);
		AXISes.put("time for top N bandwidth application", Time4ApplicationUsageByBandwidth.class);
		// This repeats the "time for application" key put earlier in this block. HashMap.put
		// replaces the earlier value, so the table ends up holding ApplicationUsageOverTime for
		// that name, and that is the class work() instantiates.
		AXISes.put("time for application", ApplicationUsageOverTime.class);
		AXISes.put("interface over time", ChannelUsageOverTimeAxis.class);
		AXISes.put("switch port detail", PortDetailsAxis.class);
		AXISes.put("switch port over time", PortUtilizationOverTimeAxis.class);
		AXISes.put("usage by client device time", UsagebyClientDeviceTypesoverTimeAxis.class);
		AXISes.put("bandwidth for application group", Top20ApplicationGroupByUsageAxis.class);
		AXISes.put("bandwidth of all application", AllApplicationsbyUsageAxis.class);
		AXISes.put("client usage by application", ClientUsageByApplication.class);
		AXISes.put("watchlist bandwidth application", WatchlistBandwidthApplicationAxis.class);
		AXISes.put("watchlist bandwidth application by usage", WatchlistAIAxis_ByUsage.class);
		AXISes.put("watchlist bandwidth application by clients", WatchlistAIAxis_ByClients.class);
		AXISes.put("watchlist time for bandwidth application", WatchlistTime4ApplicationUsageByBandwidth.class);
		AXISes.put("top 20 application for client device", Top20ApplicationByClientDeviceAxis.class);
		AXISes.put("top 20 client by application usage",Top20ClientByApplicationUsageAixs.class);
		AXISes.put("client detail by app",
				ClientDetail_AppDataAxis.class);
		AXISes.put("device association list for client by app",
				DeviceAssociationList_AppDataAxis.class);
		AXISes.put("ssid association list for client by app",
				SsidAssociationList_AppDataAxis.class);
	}

	/**
	 * Returns the table instance itself, not a copy. Every caller shares the same HashMap that
	 * work() reads, so any change made through the returned reference would alter how later
	 * requests are dispatched.
	 */
	public static Map<Object, Class> getAXISES() {
		return AXISes;
	}

	/**
	 * Builds exactly one reply Message for each incoming message. The reply carries code 1 for an
	 * unknown axis, the axis's own Response when it gives one, code 0 when it gives none, or an
	 * exception reply when anything inside the try throws.
	 */
	public Message work(Message message, QueueSession queue, SessionHTTP sessionHTTP) throws JMSException {
		try {
			// Decodes the message body as a Data request using Data's JAXB context. A body that
			// does not unmarshal throws here, so the caller gets an exception reply rather than a
			// result code.
			Data request = (Data)MessageService.unmarshal(Data.contextJAXB(), message);

			logger.debug("Service.work(): with axis=" + request.getAxis());
			// an unknown axis name yields result code 1
			Class axisClass = AXISes.get(request.getAxis());
			// Class.newInstance creates a new object for every request through the no-argument
			// constructor, so no axis state carries over from one message to the next. A
			// constructor failure, or a class that is not an Axis, throws and goes to the catch
			// block. newInstance does not return null, so the null test below only catches a name
			// with no table entry.
			Axis axis = null == axisClass ? null : (Axis)axisClass.newInstance();
			if (null == axis) {
				return Response.result(queue, (byte) 1);
			}

			// The axis does the report work with the whole request. A null Response skips the
			// branch below, and control falls through to the final reply with result code 0.
			Response response = axis.respond(request);
			if (null != response) {
				return response.result(queue);
			}
		} catch (Exception exception) {
			// Exception covers both checked and runtime failures from unmarshalling, reflection,
			// the Axis cast and respond(). Errors are not caught and propagate out of work().
			logger.error("Service.work(): exception", exception);

			return Response.result(queue, exception);
		}

		// Reached only when respond() returned null; the unknown-name and exception paths have
		// already returned.
		return Response.result(queue, (byte) 0);
	}
}
