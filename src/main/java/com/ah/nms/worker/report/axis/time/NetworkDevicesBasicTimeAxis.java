/*
 * Defines network-device report metrics over time and builds the SQL they run on. Each metric is
 * keyed by the name a caller requests and maps to an SQL aggregate over one of six logical tables:
 * interface traffic, client data, concurrent client counts, SLA stats, AP CPU and memory, or
 * HiveManager CPU and memory. The no-argument metrics() builds this map. metrics(Request) returns
 * a MetricsTop query builder that supplies hourly derived-table subqueries for most tables and
 * custom queries for the concurrent-user and HiveManager tables. It groups every result by the
 * time field alone, orders by time unless the request names an order field, and adds client
 * filters. The static getHourTableInfo_* helpers each return a parenthesised subquery aliased to
 * the logical table name, so metric expressions written against that name run against the raw
 * stats tables.
 */
package com.ah.nms.worker.report.axis.time;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.IntFormatMetric;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.RateExpressMetric;
import com.ah.nms.worker.report.axis.RateFormatMetric;
import com.ah.nms.worker.report.axis.by.top.InterfaceAxis;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Axis whose result rows are time buckets; every metric here is aggregated per time value rather
 * than per device or client.
 */
public class NetworkDevicesBasicTimeAxis extends Axis {
	public static final String INTERFACE_TABLE_NAME = "hm_repo_network_interface";
	public static final String CLIENT_TABLE_NAME = "hm_repo_client_data";
	public static final String CONCURRENTUSER_TABLE_NAME = "HM_REPO_CLIENT_COUNT";
	public static final String APCPUMEM_TABLE_NAME = "hm_device_stats";
	public static final String SLA_TABLE_NAME ="hm_repo_newSLA_stats";
	public static final String HMCPUMEM_TABLE_NAME = "hm_repo_hmcpumem";

	/**
	 * Each logical table name is wrapped once in a MetricTable array; metric() compares against
	 * HMCPUMEM[0] to pick the HiveManager path.
	 */
	protected static final MetricTable[] INTERFACE = MetricTable
			.tables(INTERFACE_TABLE_NAME);
	protected static final MetricTable[] CLIENT = MetricTable
			.tables(CLIENT_TABLE_NAME);
	protected static final MetricTable[] CONCURRENTUSER = MetricTable.tables(CONCURRENTUSER_TABLE_NAME);
	protected static final MetricTable[] SLA_CLIENTs = MetricTable.tables(SLA_TABLE_NAME);
	protected static final MetricTable[] APCPUMEM = MetricTable.tables(APCPUMEM_TABLE_NAME);
	protected static final MetricTable[] HMCPUMEM = MetricTable.tables(HMCPUMEM_TABLE_NAME);
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES = "total distinct client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_2_4_G = "total distinct 2.4 GHz client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_5_G = "total distinct 5 GHz client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_WIRED = "total distinct wired client devices";
	public static final String CLIENTsALL_NonCompliant="all noncompliant clients %";
	public static final String CLIENTsALL_WARNING="all warning clients %";
	public static final String CLIENTsALL_Compliant="all compliant clients %";
	public static final String CLIENTsTHROUGHPUT_NonCompliant="throughput noncompliant clients %";
	public static final String CLIENTsTHROUGHPUT_WARNING="throughput warning clients %";
	public static final String CLIENTsTHROUGHPUT_Compliant="throughput compliant clients %";
	public static final String CLIENTsAirTimeNonCompliant="AirTime noncompliant clients %";
	public static final String CLIENTsAirTimeCompliant="AirTime compliant clients %";
	public static final String CLIENTsHEALTH_NonCompliant="health noncompliant clients %";
	public static final String CLIENTsHEALTH_WARNING="health warning clients %";
	public static final String CLIENTsHEALTH_Compliant="health compliant clients %";
	
	public static final String PROVIDERsALL_NonCompliant = "all noncompliant providers %";	
	public static final String PROVIDERsALL_WARNING = "all warning providers %";
	public static final String PROVIDERsALL_Compliant = "all compliant providers %";
	
	public static final String PROVIDERsTHROUGHPUT_NonCompliant="throughput noncompliant providers %";
	public static final String PROVIDERsTHROUGHPUT_WARNING="throughput warning providers %";
	public static final String PROVIDERsTHROUGHPUT_Compliant="throughput compliant providers %";
	public static final String PROVIDERsAirTimeNonCompliant="AirTime noncompliant providers %";
	public static final String PROVIDERsAirTimeCompliant="AirTime compliant providers %";
	
	public static final String PROVIDERsRxDropNonCompliant="Rx Drop noncompliant providers %";
	public static final String PROVIDERsRxDropCompliant="Rx Drop compliant providers %";
	public static final String PROVIDERsTxDropNonCompliant="Tx Drop noncompliant providers %";
	public static final String PROVIDERsTxDropCompliant="Tx Drop compliant providers %";
	public static final String PROVIDERsTxRetryNonCompliant="Tx Retry noncompliant providers %";
	public static final String PROVIDERsTxRetryCompliant="Tx Retry compliant providers %";
	public static final String PROVIDERsCRC_NonCompliant="CRC noncompliant providers %";
	public static final String PROVIDERsCRC_Compliant="CRC compliant providers %";
	
	public static final String AP_AVG_CPU="average CPU %";
	public static final String AP_MAX_CPU="maximum CPU %";
	public static final String AP_AVG_MEM="average memory %";
	public static final String AP_MAX_MEM="maximum memory %";
	public static final String AP_UP="up %";
	
	public static final String HM_CPU="HiveManager(s) OnPremise CPU %";
	public static final String HM_MEM="HiveManager(s) OnPremise memory %";
	public static final String FIELD_PROFILENAME = "userProfileName";
	public static final String FIELD_SSID = "ssid";
	/**
	 * Per-instance map filled on the first metrics() call; orderby() in the query builder reads it
	 * back through the outer instance, so order fields resolve against the same keys.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public NetworkDevicesBasicTimeAxis() {
		super();
	}
	/**
	 * Returns the same map object on every call after the first, so entries added here are visible
	 * to both query building and ordering.
	 */
	@Override
	protected Map<?, MetricMapping> metrics() {
		// The map is filled lazily on the first call and reused afterwards. Keys are the metric
		// names requested by callers, so lookups must match them exactly.
		if (METRICs.isEmpty()) {
			// Sums all six rx/tx byte counters across 2.4 GHz, 5 GHz and wired into one total.
			METRICs.put("bytes", new IntFormatMetric(
					"sum(rx24bytecount+tx24bytecount+rx5bytecount+tx5bytecount+rxwiredbytecount+txwiredbytecount)", true, null, false, INTERFACE));
			METRICs.put("inbound 2.4 GHz bytes",
					new MetricMapping("sum(rx24bytecount)", true, null, false, INTERFACE));
			METRICs.put("outbound 2.4 GHz bytes",
					new MetricMapping("sum(tx24bytecount)", true, null, false, INTERFACE));
			METRICs.put("inbound 5 GHz bytes",
					new MetricMapping("sum(rx5bytecount)", true, null, false, INTERFACE));
			METRICs.put("outbound 5 GHz bytes",
					new MetricMapping("sum(tx5bytecount)", true, null, false, INTERFACE));
			METRICs.put("inbound wired bytes",			
					new MetricMapping("sum(rxwiredbytecount)", true, null, false, INTERFACE));
			METRICs.put("outbound wired bytes",			
					new MetricMapping("sum(txwiredbytecount)", true, null, false, INTERFACE));

			
			// Rate entries divide summed counts by avg(collectperiod), not by its sum, and return
			// 0 when the average is 0; for example 6000 bytes over rows averaging 600 gives 10.
			METRICs.put("inbound 2.4 GHz BPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(rx24bytecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound 2.4 GHz BPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(tx24bytecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("inbound 5 GHz BPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(rx5bytecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound 5 GHz BPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(tx5bytecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("inbound wired BPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(rxwiredbytecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound wired BPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(txwiredbytecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			


			// Packet-rate entries follow the same pattern as the BPS entries, using frame counts
			// in place of byte counts.
			METRICs.put("inbound 2.4 GHz PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(rx24framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound 2.4 GHz PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(tx24framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("inbound 5 GHz PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(rx5framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound 5 GHz PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(tx5framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("inbound wired PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(rxwiredframecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound wired PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(txwiredframecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			
			
			// Broadcast rates use the bcast frame columns with the same zero guard; the 5 GHz and
			// wired broadcast pairs below are built as plain MetricMapping rather than
			// IntFormatMetric.
			METRICs.put("inbound broadcast 2.4 GHz PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(bcastrx24framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound broadcast 2.4 GHz PPS",
					new IntFormatMetric("case when avg(collectperiod)=0 then 0 else sum(bcasttx24framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("inbound broadcast 5 GHz PPS",
					new MetricMapping("case when avg(collectperiod)=0 then 0 else sum(bcastrx5framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound broadcast 5 GHz PPS",
					new MetricMapping("case when avg(collectperiod)=0 then 0 else sum(bcasttx5framecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("inbound broadcast wired PPS",
					new MetricMapping("case when avg(collectperiod)=0 then 0 else sum(bcastrxwiredframecount)/avg(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("outbound broadcast wired PPS",
					new MetricMapping("case when avg(collectperiod)=0 then 0 else sum(bcasttxwiredframecount)/avg(collectPeriod) end", true, null, false, INTERFACE));

			
			// This ratio divides the drops by the drops plus the frame count. An
			// all-zero window yields 0 instead of a division error.
			METRICs.put("dropped % @ 2.4 GHz to receive",			
					new RateExpressMetric("case when sum(rx24dropframeCountbysw+rx24framecount)=0 then 0 else sum(rx24dropframeCountbysw)/sum(rx24dropframeCountbysw+rx24framecount) end", true, null, false, INTERFACE));

			// Receive drops count only software drops over software drops plus frames, e.g. 5
			// drops and 95 frames give 5/100 = 0.05.
			METRICs.put("dropped % @ 5 GHz to receive",
					new RateExpressMetric("case when sum(rx5dropframeCountbysw+rx5framecount)=0 then 0 else sum(rx5dropframeCountbysw)/sum(rx5dropframeCountbysw+rx5framecount) end", true, null, false, INTERFACE));
			
			// Transmit denominators add hardware drops as well; with 5 software drops, 5 hardware
			// drops and 90 frames this gives 5/100 = 0.05.
			METRICs.put("dropped % @ 2.4 GHz to transmit",
					new RateExpressMetric("case when sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx24framecount)=0 then 0 else sum(tx24dropframeCountbysw)/sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx24framecount) end", true, null, false, INTERFACE));
			METRICs.put("dropped % @ 5 GHz to transmit",
					new RateExpressMetric("case when sum(tx5dropframeCountbysw+tx5dropframeCountbyhw+tx5framecount)=0 then 0 else sum(tx5dropframeCountbysw)/sum(tx5dropframeCountbysw+tx5dropframeCountbyhw+tx5framecount) end", true, null, false, INTERFACE));
			
			// These keys differ from the "dropped % @ ..." entries only in their numerator, which
			// is hardware drops instead of software drops. The denominator is the same.
			METRICs.put("dropped % by 2.4 GHz to transmit",
					new RateExpressMetric("case when sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx24framecount)=0 then 0 else sum(tx24dropframeCountbyhw)/sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx24framecount) end", true, null, false, INTERFACE));
			// Same denominator as the 5 GHz "dropped % @" entry, with hardware drops in the
			// numerator.
			METRICs.put("dropped % by 5 GHz to transmit",
					new RateExpressMetric("case when sum(tx5dropframeCountbysw+tx5dropframeCountbyhw+tx5framecount)=0 then 0 else sum(tx5dropframeCountbyhw)/sum(tx5dropframeCountbysw+tx5dropframeCountbyhw+tx5framecount) end", true, null, false, INTERFACE));

			
			// Each airtime entry divides by sum(collectperiod); airtime/collectperiod is already a
			// percent (as in "interface over time"), so no further scaling is applied.
			METRICs.put("2.4 GHz transmitting AirTime %",
					new RateFormatMetric("case when sum(collectperiod)=0 then 0 else sum(tx24airtime)/sum(collectPeriod) end", true, null, false, INTERFACE));
			// Each receive airtime entry pairs with its transmit entry and uses the same zero
			// guard on sum(collectPeriod).
			METRICs.put("2.4 GHz receiving AirTime %",
					new RateFormatMetric("case when sum(collectperiod)=0 then 0 else sum(rx24airtime)/sum(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("5 GHz transmitting AirTime %",
					new RateFormatMetric("case when sum(collectperiod)=0 then 0 else sum(tx5airtime)/sum(collectPeriod) end", true, null, false, INTERFACE));
			METRICs.put("5 GHz receiving AirTime %",
					new RateFormatMetric("case when sum(collectperiod)=0 then 0 else sum(rx5airtime)/sum(collectPeriod) end", true, null, false, INTERFACE));

			//Client			
			METRICs.put("total distinct client devices",new MetricMapping("count(distinct clientmac)","clientcounts", true, null, true, CLIENT));
			// Rows of another radio type yield NULL from the case expression, and count(distinct)
			// ignores NULL, so only MACs seen with that radio type are counted.
			METRICs.put("total distinct 2.4 GHz client devices",new MetricMapping("count(distinct (case when radiotype = 1 then clientmac end))", CLIENT));
			METRICs.put("total distinct 5 GHz client devices",new MetricMapping("count(distinct (case when radiotype = 2 then clientmac end))", CLIENT));
			METRICs.put("total distinct wired client devices",new MetricMapping("count(distinct (case when radiotype = 3 then clientmac end))", CLIENT));

			// Returns 0 when collectperiod sums to 0 or the byte sum is NULL. Otherwise it divides
			// by max(collectperiod), which is the fixed 600 set in getHourTableInfo_Client when
			// hourly data is used.
			METRICs.put("total bandwidth client BPS",
					new IntFormatMetric("case when sum(collectperiod)=0 then 0 else case when sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount) ISNULL then 0 else sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)/max(collectperiod) end end", true, null, true, CLIENT));
			// Byte total over the same six client byte columns, without the division.
			METRICs.put("client bytes",
					new IntFormatMetric("sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)", true, null, true, CLIENT));
			
			//CONCURRENTUSER
			METRICs.put("maximum concurrent client devices", new MetricMapping("totalCount","totalCount", false, null, true, CONCURRENTUSER));
			METRICs.put("maximum concurrent client devices 2.4 GHz",new MetricMapping("client24Count","client24Count", false, null, true, CONCURRENTUSER));
			METRICs.put("maximum concurrent client devices 5 GHz",new MetricMapping("client5Count","client5Count", false, null, true, CONCURRENTUSER));
			METRICs.put("maximum concurrent client devices wired",new MetricMapping("clientwiredCount","clientwiredCount", false, null, true, CONCURRENTUSER));
			
			//SLA
			METRICs.put(CLIENTsALL_NonCompliant,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(clientTotal_Red)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsALL_WARNING,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(clientTotal_Yellow)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			// Compliant is the remainder after red and yellow and returns 1 when clientCount sums
			// to 0, so an empty window reads as fully compliant; e.g. 40 clients with 10 red and 6
			// yellow give 24/40 = 0.6.
			METRICs.put(CLIENTsALL_Compliant,new RateExpressMetric("case when sum(clientCount)=0 then 1 else sum(clientCount-clientTotal_Red-clientTotal_Yellow)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsTHROUGHPUT_NonCompliant,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(ClientSLA_red)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsTHROUGHPUT_WARNING,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(ClientSLA_yellow)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsTHROUGHPUT_Compliant,new RateExpressMetric("case when sum(clientCount)=0 then 1 else sum(clientCount-ClientSLA_red-ClientSLA_yellow)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsAirTimeNonCompliant,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(ClientAirTime_red)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsAirTimeCompliant,new RateExpressMetric("case when sum(clientCount)=0 then 1 else sum(clientCount-ClientAirTime_red)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsHEALTH_NonCompliant,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(ClientScore_red)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsHEALTH_WARNING,new RateExpressMetric("case when sum(clientCount)=0 then 0 else sum(ClientScore_yellow)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			METRICs.put(CLIENTsHEALTH_Compliant,new RateExpressMetric("case when sum(clientCount)=0 then 1 else sum(clientCount-ClientScore_red-ClientScore_yellow)*1.0/sum(clientCount) end", true, null, false, SLA_CLIENTs));
			
			// Provider ratios divide by apCount, the per-group row count from
			// getHourTableInfo_SLA, and carry an apmac breakdown.
			METRICs.put(PROVIDERsALL_NonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apTotal_Red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsALL_WARNING,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apTotal_Yellow)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			// Unlike the client compliant entries, provider compliant entries return 0, not 1,
			// when apCount sums to 0.
			METRICs.put(PROVIDERsALL_Compliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-apTotal_Red-apTotal_Yellow)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTHROUGHPUT_NonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apSLA_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTHROUGHPUT_WARNING,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apSLA_yellow)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTHROUGHPUT_Compliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-apSLA_red-apSLA_yellow)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsAirTimeNonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apAirTime_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsAirTimeCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-apAirTime_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs)); 
			METRICs.put(PROVIDERsRxDropNonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apRxDrop_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsRxDropCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-apRxDrop_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTxDropNonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apTxDrop_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTxDropCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-apTxDrop_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTxRetryNonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(APretry_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsTxRetryCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-APretry_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsCRC_NonCompliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCRCerror_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));
			METRICs.put(PROVIDERsCRC_Compliant,new RateExpressMetric("case when sum(apCount)=0 then 0 else sum(apCount-apCRCerror_red)*1.0/sum(apCount) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));  
			
			//AP CPU MEM
			METRICs.put(AP_AVG_CPU, new RateFormatMetric("avg(averageCpu)", true, null, false, APCPUMEM));
			METRICs.put(AP_MAX_CPU, new RateFormatMetric("max(maxCpu)", true, null, false, APCPUMEM));
			METRICs.put(AP_AVG_MEM, new RateFormatMetric("avg(averageMem)", true, null, false, APCPUMEM));
			METRICs.put(AP_MAX_MEM, new RateFormatMetric("max(maxMem)", true, null, false, APCPUMEM));
			
			// Up ratio reads the SLA table, where each row counts as up or down from apStatus; 9
			// up and 1 down give 0.9, and no rows give 0.
			METRICs.put(AP_UP, new RateExpressMetric("case when (sum(upcount)+sum(downcount))=0 then 0 else sum(upcount)*1.0/(sum(upcount)+sum(downcount)) end", true, new NetworkDeviceCDBreakDown("apmac"), false, SLA_CLIENTs));			
			// HiveManager entries name raw columns; metric() sends them through fields() instead
			// of the normal aggregation path.
			METRICs.put(HM_CPU, new RateFormatMetric("cpuUsage","cpuUsage", false, null, false, HMCPUMEM));
			METRICs.put(HM_MEM, new RateFormatMetric("memUsage","memUsage", false, null, false, HMCPUMEM));
			
		}
		return METRICs;
	}
	
	/*client type*/
	public static String getHourTableInfo_Client(long ownerId, String tableName, long mintime, long maxtime) {
		// Buckets hm_client_stats rows for one owner into ten-minute groups and splits byte and
		// airtime counters by radiotype. The result is aliased as CLIENT_TABLE_NAME so the client
		// metric expressions apply unchanged.
		StringBuffer sb = new StringBuffer("(select 1 row_index,radiotype,owner,timestamp,"
				+ "apmac,clientmac,osname,vendor,username,userprofilename,ssid,");
		// Each bucket reports a constant collectperiod of 600, matching the 600000 ms bucket width
		// used in the inner select.
		sb.append("600 collectperiod,sum(rx24framebytecount) rx24framebytecount,"
				+ " sum(tx24framebytecount) tx24framebytecount,");
		sb.append("sum(rx5framebytecount) rx5framebytecount,sum(tx5framebytecount) tx5framebytecount ,sum(rxwiredframebytecount) rxwiredframebytecount,"
				+ "sum(txwiredframebytecount) txwiredframebytecount,avg(averageSNR) averageSNR,sum(rssi) rssi,"
				+ "sum(rx24airtime) rx24airtime,sum(tx24airtime) tx24airtime,sum(rx5airtime) rx5airtime,sum(tx5airtime) tx5airtime");
		sb.append(" from");
		// Dividing then multiplying by 600000 rounds the timestamp down to a bucket start when the
		// column is an integer type, e.g. 1234567 becomes 1200000.
		sb.append("(select radiotype,owner,timestamp/600000*600000 as timestamp,apmac,clientmac,osname,vendor,username,userprofilename,"
				+ "ssidName ssid,");
		// Each raw row fills only the columns of its own radiotype, 1, 2 or 3 mapping to the 2.4
		// GHz, 5 GHz and wired columns, and puts 0 in the others. Airtime is scaled as
		// collectperiod/20*airtime/5; for collectperiod 600 and airtime 10 this is 30*10/5 = 60.
		sb.append("collectperiod,case when radiotype=1 then rxframebytecount else 0 end rx24framebytecount,"
				+ "case when radiotype=1 then txframebytecount else 0 end tx24framebytecount,"
				+ "case when radiotype=2 then rxframebytecount else 0 end rx5framebytecount,"
				+ "case when radiotype=2 then txframebytecount else 0 end tx5framebytecount,"
				+ "case when radiotype=3 then rxframebytecount else 0 end rxwiredframebytecount,"
				+ "case when radiotype=3 then txframebytecount else 0 end txwiredframebytecount,"
				+ "averageSNR,rssi,"
				+ "case when radiotype=1 then collectperiod/20*rxairtime/5 else 0 end rx24airtime,"
				+ "case when radiotype=1 then collectperiod/20*txairtime/5 else 0 end tx24airtime,"
				+ "case when radiotype=2 then collectperiod/20*rxairtime/5 else 0 end rx5airtime,"
				+ "case when radiotype=2 then collectperiod/20*txairtime/5 else 0 end tx5airtime");
		
		// The window is half open: rows at mintime are included and rows at maxtime are not.
		sb.append(" from hm_client_stats where owner="+ownerId+" and timestamp>="+mintime+" and timestamp<"+maxtime+") ");
		// Grouping by every descriptive column keeps one row per client, AP, radio, SSID and
		// bucket; sums merge the rows inside a bucket.
		sb.append("as A group by apmac,owner,clientmac,osname,vendor,username,userprofilename,radiotype,ssid,A.timestamp) as  " + CLIENT_TABLE_NAME );		
		
		return sb.toString();
	}

    /**
     * Sums SLA stats per AP and timestamp. Each client colour value is scaled by its row's
     * clientCount and divided by 100, e.g. 25 with 40 clients gives 10. The client metrics then
     * divide that by sum(clientCount), and count(apMac) becomes apCount. The inner select turns
     * apStatus 0 into upcount 1 and apStatus 1 into downcount 1; the filter applies only the time
     * window.
     */
    public static String getHourTableInfo_SLA(long ownerId, String tableName, long mintime, long maxtime) {
        return "(select apMac,apName,owner,timeStamp,"
                + "sum(apTotal_Red) apTotal_Red,"
                + "sum(apTotal_Yellow) apTotal_Yellow,"
                + "sum(apSla_Red) apSla_Red,"
                + "sum(apSla_Yellow) apSla_Yellow,"
                + "sum(apAirTime_Red) apAirTime_Red,"
                + "sum(apCrcError_Red) apCrcError_Red,"
                + "sum(apRetry_Red) apRetry_Red,"
                + "sum(apTxDrop_Red) apTxDrop_Red,"
                + "sum(apRxDrop_Red) apRxDrop_Red,"
                + "sum((clientTotal_Red*clientCount))/100 clientTotal_Red,"
                + "sum((clientTotal_Yellow*clientCount))/100 clientTotal_Yellow,"
                + "sum((clientSla_Red*clientCount))/100 clientSla_Red,"
                + "sum((clientSla_Yellow*clientCount))/100 clientSla_Yellow,"
                + "sum((clientAirTime_Red*clientCount))/100 clientAirTime_Red,"
                + "sum((clientScore_Red*clientCount))/100 clientScore_Red,"
                + "sum((clientScore_Yellow*clientCount))/100 clientScore_Yellow,"
                + "sum(clientCount) clientCount,"
                +"count(apMac) apCount,"
                +"sum(upcount) upcount,"
                +"sum(downcount) downcount"
                + " from (" +
                "select apMac,apName,owner,timeStamp," +
                "apTotal_Red," +
                "apTotal_Yellow," +
                "apSla_Red," +
                "apSla_Yellow," +
                "apAirTime_Red," +
                "apCrcError_Red," +
                "apRetry_Red," +
                "apTxDrop_Red," +
                "apRxDrop_Red," +
                "clientTotal_Red," +
                "clientTotal_Yellow," +
                "clientSla_Red," +
                "clientSla_Yellow," +
                "clientAirTime_Red," +
                "clientScore_Red," +
                "clientScore_Yellow," +
                "clientCount," +
                "case when apStatus=0 then 1 else 0 end upcount ," +
                "case when apStatus=1 then 1 else 0 end downcount " +
                "from ah_new_sla_stats)as A " +
                "where timestamp>= " + mintime + "  and timestamp< " + maxtime + " " +
                "GROUP BY apMac,apName,A.owner,timeStamp,clienttotal_red ) as " + SLA_TABLE_NAME;
    }

    /**
     * Aggregates AP CPU and memory per AP, owner and timestamp within the half-open window,
     * filtered by owner.
     */
    public static String getHourTableInfo_AP_CPU(long ownerId, String tableName, long mintime, long maxtime) {
        return "(select apMac,A.owner," +
                         "timestamp,avg(averageCpu) averageCpu,"         				                                  
                         + "max(maxCpu) maxCpu,"          
                         + "avg(averageMem) averageMem,"    
                         + "max(maxMem) maxMem "       
                         + "from hm_device_stats as A where timestamp>=" + mintime + " and timestamp<" + maxtime
                         + " " + "and A.owner = " +ownerId
                         + " group by apMac,A.owner, timestamp ) as " + APCPUMEM_TABLE_NAME;
    }
    
    /**
     * Averages HiveManager CPU and memory per owner and timestamp within the half-open window.
     */
    public static String getHourTableInfo_HM_CPU(long ownerId, String tableName, long mintime, long maxtime) {
        
    	return " (select timeStamp,avg(cpuUsage) cpuUsage,avg(memUsage) memUsage,A.owner  " +
    			"from hm_cpu_memory_usage A where timestamp>=" + mintime + " and timestamp<" + maxtime + 
    			" group by A.owner, timestamp ) as " + HMCPUMEM_TABLE_NAME;
    }

	/**
	 * Builds a fresh anonymous MetricsTop on each call; its overrides decide the subquery per
	 * table, grouping, ordering, filters and post-processing.
	 */
	@Override
	protected Metrics metrics(final Request request) {
		return new MetricsTop() {
			@Override
			public String getHourTableInfo(long ownerId, String tableName, long mintime, long maxtime) {
				String retString = null;
				// Names not listed, including the concurrent-user table, leave the result null. A
				// null tableName makes the string switch throw NullPointerException.
				switch(tableName) {
					case NetworkDevicesBasicTimeAxis.INTERFACE_TABLE_NAME:
						retString = InterfaceAxis.getHourTableInfo(ownerId, tableName, mintime, maxtime);
						break;
					case NetworkDevicesBasicTimeAxis.CLIENT_TABLE_NAME:
						retString = getHourTableInfo_Client(ownerId, tableName, mintime, maxtime);
						break;
                    case NetworkDevicesBasicTimeAxis.APCPUMEM_TABLE_NAME:
                        retString = getHourTableInfo_AP_CPU(ownerId, tableName, mintime, maxtime);
                        break;
                    case NetworkDevicesBasicTimeAxis.HMCPUMEM_TABLE_NAME:
                        retString = getHourTableInfo_HM_CPU(ownerId, tableName, mintime, maxtime);
                        break;	
                    case NetworkDevicesBasicTimeAxis.SLA_TABLE_NAME:
                        retString = getHourTableInfo_SLA(ownerId, tableName, mintime, maxtime);
                        break;

				}
				return retString;
			}

			@Override
			protected boolean supportScopeInCustomerSQL(MetricTable metricTable) {
				if (metricTable.table.indexOf(HMCPUMEM_TABLE_NAME) < 0 && metricTable.table.indexOf(CONCURRENTUSER_TABLE_NAME) < 0){
					return true;
				}
				return false;
			}
			
			@Override
			protected String resultId() {
				return getTimeField();
			}

			@Override
			protected void orderby() {
				if (Utils.hasOrderField(getRequest())) {
					sql.append(Utils.getOrderbyString(NetworkDevicesBasicTimeAxis.this.metrics(), (MetricsRequest) getRequest()));
				}else{
					sql.append(" order by " + getTimeField() + " asc");
				}
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				List<String> al = new ArrayList<String>();
				
				al.add(getTimeField());
				return al;
			}
			@Override
			protected String getExtraWhere(Connection connection, Request request,
					MetricTable metric) {
				String where = "";
				if (metric.table.startsWith(CLIENT_TABLE_NAME)) {
					// single quotes are doubled so the values stay inside the SQL literals
					if (request.getUserProfile() != null) {
						where += " and " + FIELD_PROFILENAME + "='"
								+ String.valueOf(request.getUserProfile()).replace("'", "''") + "' ";
					}
					// SSID and user profile are skipped only when null, so an empty string still
					// adds a filter.
					if (request.getSsid() != null) {
						where += " and " + FIELD_SSID + "='"
								+ String.valueOf(request.getSsid()).replace("'", "''") + "' ";
					}
					// The AP MAC filter is skipped for both null and empty values.
					if(request.getMac() != null && !"".equals(request.getMac())){
						where += " and " + "apmac" + "='"
								+ String.valueOf(request.getMac()).replace("'", "''") + "' ";
					}
				}
				
				return where;
			}
			
			@Override
			protected boolean metric(Map<MetricTable, Map<Object, MetricMapping>> data,
					Object metric, MetricMapping mapping,
					Request request) {
				if(mapping.getMetricTable()[0].equals(HMCPUMEM[0]))
				{
					fields(metric, mapping, data, mapping.getMetricTable()[0]);
				}
				else
				{
					super.metric(data, metric, mapping,request);
				}
				return false;
			}
			@Override
			protected void convertData(Request request,
					List<Map> response, Connection connection) throws Exception {
				if (response != null){
					for (Map map : response) {
                        // Copies timelocal into timestamp where present, before
                        // Utils.convertTimeData rewrites the time values.
                        if(map.get("timelocal") != null){
                            map.put("timestamp", map.get("timelocal"));
                        }
                    }
					Utils.convertTimeData(request, response, "time");
				}
			}
			@Override
			public String getCustomerTableInfo(Request request,
					MetricTable metricTable, String scopeWhere,
					String breakdownField) {
				if (metricTable.table.indexOf(CONCURRENTUSER_TABLE_NAME) >= 0) {
					return getCustomerTableInfoOfConcurrentUser(request, metricTable, scopeWhere, breakdownField);
				}else if (metricTable.table.indexOf(HMCPUMEM_TABLE_NAME) >= 0) {
					return getCustomerTableInfoOfHMCPUMEM(request, metricTable, scopeWhere, breakdownField);
				}
				return null;
			}
			
			// The table depends on the table's sample: -1 selects the monthly table, MINUTE_SAMPLE
			// selects the raw usage table, and any other value keeps metricTable.table. The query
			// filters only by the request's time window and sorts by timestamp.
			public String getCustomerTableInfoOfHMCPUMEM(Request request,
					MetricTable metricTable, String scopeWhere,
					String breakdownField) {
			   String table = metricTable.table;
                if (metricTable.getSample() == -1) {
                    table = "hm_repo_hmcpumem_month";
                } else if (metricTable.getSample() == MetricTable.MINUTE_SAMPLE) {
                    table = "hm_cpu_memory_usage";
                }
                return " select cpuUsage,memUsage,timestamp from " + table
                            + " where  timestamp>=" + request.getStartTime()
                            + " and timestamp<" + request.getEndTime() + " order by timestamp asc";
			}
			
			// Here the choice uses the request's sample rather than the table's. MINUTE_SAMPLE
			// switches to max_clients_count and adds a globalFlg = false filter, and the rows are
			// restricted to the request's domain as owner.
			public String getCustomerTableInfoOfConcurrentUser(Request request,
					MetricTable metricTable, String scopeWhere,
					String breakdownField) {
			   String table = metricTable.table;
			   String globalStr = "";
				if (request.getSample() == MetricTable.MINUTE_SAMPLE) {
					table = "max_clients_count";
					globalStr = " and globalFlg = false ";
				}
				// Rows come back in ascending time order, matching the default order of the time
				// axis.
				String orderby = " order by timestamp asc ";
				return " select timestamp,client24Count,client5Count, clientwiredCount, totalCount from " + table
					+ " where owner=" + request.getDomain() + " and timestamp>=" + request.getStartTime()
					+ " and timestamp<" + request.getEndTime() + globalStr + orderby;
			}
		};
	}
}
