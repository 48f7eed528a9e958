/*
 * Holds string constants of two kinds. One kind is readable labels with units (%, bytes, BPS, PPS)
 * for series and summary columns. The other kind is FIELD_ column names for
 * hm_repo_network_interface and related rollup data. Interface fields are implicitly public,
 * static and final, so an implementing class can use them unqualified.
 */
package com.ah.nms.worker.report;

public interface InterfaceConstants
{
    // drill down and series key
    public static final String MAC = "MAC";

    // summarized Table
    public static final String TXRETRYERROR = "Tx Retry Rate %";
    /**
     * The three rate labels end in %, and the two count labels do not; the label text alone tells
     * a rate from its count.
     */
    public static final String RXRETRYERROR = "Rx Retry Rate %";
    public static final String CRCERROR     = "CRC Error Rate %";
    public static final String CRCERRORCOUNT = "CRC error count";
    public static final String TXERRORCOUNT = "Tx errors count";
    
    // Radio Network
    public static final String ERROR 		 = "error %";
    /**
     * Each radio band has CRC, transmit and receive error labels beside the band-less ERROR above.
     */
    public static final String RADIO24CRCERROR		= "2.4 GHz CRC error %";
    public static final String RADIO24TXERROR		= "2.4 GHz transmitting error %";
    public static final String RADIO24RXERROR		= "2.4 GHz receiving error %";
    public static final String RADIO5CRCERROR	        = "5 GHz CRC error %";
    public static final String RADIO5TXERROR	        = "5 GHz transmitting error %";
    public static final String RADIO5RXERROR	        = "5 GHz receiving error %";
    /**
     * RETRY is the band-less label; the four below split it by band and direction, with no CRC
     * variant.
     */
    public static final String RETRY		 = "retry %";
    public static final String RADIO24TXRETRY		= "2.4 GHz transmitting retry %";
    public static final String RADIO24RXRETRY		= "2.4 GHz receiving retry %";
    public static final String RADIO5TXRETRY	        = "5 GHz transmitting retry %";
    public static final String RADIO5RXRETRY	        = "5 GHz receiving retry %";
    
    /**
     * The 2.4 GHz and 5 GHz transmit and receive texts in this group are reused word for word by
     * the AirTime group below.
     */
    public static final String CHANNELUTILIZATION 	= "Channel Utilization %";
    public static final String RADIOTXUTILIZATION	= "transmitting %";
    public static final String RADIORXUTILIZATION	= "receiving %";
    public static final String RADIO24INTERFERENCE	= "2.4 GHz interference %";
    public static final String RADIOINTERFERENCE	= "interference %";
    public static final String RADIO24TXUTILIZATION	= "2.4 GHz transmitting %";
    public static final String RADIO24RXUTILIZATION	= "2.4 GHz receiving %";
    public static final String RADIO5INTERFERENCE	= "5 GHz interference %";
    public static final String RADIO5TXUTILIZATION	= "5 GHz transmitting %";
    public static final String RADIO5RXUTILIZATION	= "5 GHz receiving %";
    
    /**
     * AIRTIMETX24UTILIZATION has the same text as RADIO24TXUTILIZATION, and likewise for the other
     * three band labels, so a map keyed by text keeps only one entry for each such pair.
     */
    public static final String AIRTIMEUTILIZATION	   = "AirTime utilization %";
    public static final String AIRTIMETX24UTILIZATION	= "2.4 GHz transmitting %";
    public static final String AIRTIMERX24UTILIZATION	= "2.4 GHz receiving %";
    public static final String AIRTIMETX5UTILIZATION	= "5 GHz transmitting %";
    public static final String AIRTIMERX5UTILIZATION	= "5 GHz receiving %";
    
    // NETWORK
    public static final String TOTAL_CLIENT_DEVICES     = "total distinct client devices";
    /**
     * There is one inbound and one outbound label for 2.4 GHz, 5 GHz and wired, six in all, with
     * BYTES as the band-less label.
     */
    public static final String BYTES = "bytes";
    public static final String INBOUND_24_GHZ_BYTES = "inbound 2.4 GHz bytes";
    public static final String INBOUND_5_GHZ_BYTES = "inbound 5 GHz bytes";
    public static final String OUTBOUND_24_GHZ_BYTES = "outbound 2.4 GHz bytes";
    public static final String OUTBOUND_5_GHZ_BYTES = "outbound 5 GHz bytes";
    public static final String INBOUND_WIRED_GHZ_BYTES = "inbound wired bytes";
    public static final String OUTOUND_WIRED_GHZ_BYTES = "outbound wired bytes";
    
    /**
     * Uses the same six band and direction pairs as the byte labels, plus a band-less inbound and
     * outbound total, eight labels in all.
     */
    public static final String INBOUND_24_GHZ_BPS = "inbound 2.4 GHz BPS";
    public static final String INBOUND_5_GHZ_BPS = "inbound 5 GHz BPS";
    public static final String OUTBOUND_24_GHZ_BPS = "outbound 2.4 GHz BPS";
    public static final String OUTBOUND_5_GHZ_BPS = "outbound 5 GHz BPS";
    public static final String INBOUND_WIRED_GHZ_BPS = "inbound wired BPS";
    public static final String OUTBOUND_WIRED_GHZ_BPS = "outbound wired BPS";
    public static final String INBOUND_BPS = "inbound BPS";
    public static final String OUTBOUND_BPS = "outbound BPS";
    
    /**
     * Packet-rate labels follow the same eight-entry layout as BPS; the outbound 2.4 GHz constant
     * is named OUTOUND_24_GHZ_PPS.
     */
    public static final String INBOUND_24_GHZ_PPS = "inbound 2.4 GHz PPS";
    public static final String INBOUND_5_GHZ_PPS = "inbound 5 GHz PPS";
    public static final String OUTOUND_24_GHZ_PPS = "outbound 2.4 GHz PPS";
    public static final String OUTBOUND_5_GHZ_PPS = "outbound 5 GHz PPS";
    public static final String INBOUND_WIRED_GHZ_PPS = "inbound wired PPS";
    public static final String OUTBOUND_WIRED_GHZ_PPS = "outbound wired PPS";
    public static final String INBOUND_PPS = "inbound PPS";
    public static final String OUTBOUND_PPS = "outbound PPS";
    
    /**
     * Broadcast versions of the PPS layout; the word broadcast in each text keeps these keys apart
     * from the plain PPS ones.
     */
    public static final String BCAST_INBOUND_24_GHZ_PPS = "inbound broadcast 2.4 GHz PPS";
    public static final String BCAST_INBOUND_5_GHZ_PPS = "inbound broadcast 5 GHz PPS";
    public static final String BCAST_OUTOUND_24_GHZ_PPS = "outbound broadcast 2.4 GHz PPS";
    public static final String BCAST_OUTBOUND_5_GHZ_PPS = "outbound broadcast 5 GHz PPS";
    public static final String BCAST_INBOUND_WIRED_GHZ_PPS = "inbound broadcast wired PPS";
    public static final String BCAST_OUTBOUND_WIRED_GHZ_PPS = "outbound broadcast wired PPS";
    public static final String INBOUND_BROADCAST_PPS = "inbound broadcast PPS";
    public static final String OUTBOUND_BROADCAST_PPS = "outbound broadcast PPS";
    
    
    /**
     * Labels with _SW use "@" and labels with _HW use "by", and only transmit has a hardware
     * variant. The two transmit-by-SW texts begin with a space, which is part of the key.
     */
    public static final String RX24_DROP_BY_SW	= "dropped % @ 2.4 GHz to receive";
    public static final String RX5_DROP_BY_SW	= "dropped % @ 5 GHz to receive";
    public static final String TX24_DROP_BY_SW	= " dropped % @ 2.4 GHz to transmit";
    public static final String TX5_DROP_BY_SW	= " dropped % @ 5 GHz to transmit";
    public static final String TX24_DROP_BY_HW	= "dropped % by 2.4 GHz to transmit";
    public static final String TX5_DROP_BY_HW	= "dropped % by 5 GHz to transmit";
    
    
    /**
     * These AirTime labels have no band; the per-band forms appear in the rowup group below.
     */
    public static final String TX_AIRTIME		= "transmitting AirTime %";
    public static final String RX_AIRTIME		= "receiving AirTime %";
    
    //rowup field name
    public static final String RADIOCRCERROR		= "CRC error %";
    /**
     * The per-band AirTime labels in this group repeat the TX_AIRTIME and RX_AIRTIME texts with a
     * band in front.
     */
    public static final String RADIOTXRETRY		= "transmitting retry %";
    public static final String RADIOTXERROR		= "transmitting error %";
    public static final String TX24_AIRTIME		= "2.4 GHz transmitting AirTime %";
    public static final String RX24_AIRTIME		= "2.4 GHz receiving AirTime %";
    public static final String TX5_AIRTIME		= "5 GHz transmitting AirTime %";
    public static final String RX5_AIRTIME		= "5 GHz receiving AirTime %";

    /**
     * The text is portnumber; the ifname column name is held by FIELD_IFNAME.
     */
    public static final String IFNAME	 = "portnumber";
    
    /**
     * Base table plus its AP MAC column; the FIELD_ values below are column names in lower case or
     * camel case.
     */
    public static final String BASE_TABLE_NAME			= "hm_repo_network_interface";
    public static final String FIELD_APMAC				= "apmac";
    
    /**
     * Each value names a broadcast frame-count column per band, for example bcastRx24FrameCount.
     */
    public static final String FIELD_BCASTRX24BYTECOUNT	= "bcastRx24FrameCount";
    public static final String FIELD_BCASTTX24BYTECOUNT	= "bcastTx24FrameCount";
    public static final String FIELD_BCASTRX5BYTECOUNT	= "bcastRx5FrameCount";
    public static final String FIELD_BCASTTX5BYTECOUNT	= "bcastTx5FrameCount";
    
    /**
     * Frame counts for each band and direction, plus the wired pair, six columns in all.
     */
    public static final String FIELD_RX24FRAMECOUNT		= "rx24framecount";
    public static final String FIELD_TX24FRAMECOUNT		= "tx24framecount";
    public static final String FIELD_RX5FRAMECOUNT		= "rx5framecount";
    public static final String FIELD_TX5FRAMECOUNT		= "tx5framecount";
    public static final String FIELD_RXWIREDFRAMECOUNT	= "rxwiredframecount";
    public static final String FIELD_TXWIREDFRAMECOUNT	= "txwiredframecount";
    
    /**
     * CRC, transmit and receive error frame counts for each radio band, with no wired columns.
     */
    public static final String FIELD_CRCERROR24FRAMECOUNT	= "crcerror24frameCount"; 
    public static final String FIELD_CRCERROR5FRAMECOUNT	= "crcerror5frameCount"; 
    public static final String FIELD_TXERROR24FRAMECOUNT	= "txerror24frameCount";
    public static final String FIELD_TXERROR5FRAMECOUNT	= "txerror5frameCount";
    public static final String FIELD_RXERROR24FRAMECOUNT	= "rxerror24frameCount";
    public static final String FIELD_RXERROR5FRAMECOUNT	= "rxerror5frameCount";
    
    /**
     * Transmit drops are split into software and hardware, while receive drops come only from
     * software.
     */
    public static final String FIELD_TX24ROPBYSWFRAMECOUNT	= "tx24dropframeCountbysw";
    public static final String FIELD_TX24DROPBYHWFRAMECOUNT	= "tx24dropframeCountbyhw";
    public static final String FIELD_RX24DROPBYSWFRAMECOUNT	= "rx24dropframeCountbysw";
    public static final String FIELD_TX24RETRYFRAMECOUNT	= "tx24retryframeCount";
    public static final String FIELD_RX24RETRYFRAMECOUNT	= "rx24retryframeCount";
    
    /**
     * Mirrors the 2.4 GHz columns above, one for one.
     */
    public static final String FIELD_TX5DROPBYSWFRAMECOUNT	= "tx5dropframeCountbysw";
    public static final String FIELD_TX5DROPBYHWFRAMECOUNT	= "tx5dropframeCountbyhw";
    public static final String FIELD_RX5DROPBYSWFRAMECOUNT	= "rx5dropframeCountbysw";
    public static final String FIELD_TX5RETRYFRAMECOUNT	= "tx5retryframeCount";
    public static final String FIELD_RX5RETRYFRAMECOUNT	= "rx5retryframeCount";
    
    /**
     * Utilization columns for each band and direction; the interference columns below have a band
     * but no direction.
     */
    public static final String FIELD_TX24UTILIZATION	= "tx24Utilization";
    public static final String FIELD_RX24UTILIZATION	= "rx24Utilization";
    public static final String FIELD_TX5UTILIZATION		= "tx5Utilization";
    public static final String FIELD_RX5UTILIZATION		= "rx5Utilization";

    public static final String FIELD_INTERFERENCE24		= "Interference24Utilization";
    public static final String FIELD_INTERFERENCE5		= "Interference5Utilization";

    public static final String FIELD_TX24AIRTIME		= "tx24airtime";
    public static final String FIELD_RX24AIRTIME		= "rx24airtime";
    public static final String FIELD_TX5AIRTIME			= "tx5airtime";
    public static final String FIELD_RX5AIRTIME			= "rx5airtime";
 
    // for table radio network interface
    public static final String FIELD_RX24COUNT			= "rx24bytecount";
    public static final String FIELD_TX24COUNT			= "tx24bytecount";
    public static final String FIELD_RX5COUNT			= "rx5bytecount";
    public static final String FIELD_TX5COUNT			= "tx5bytecount";
    
    /**
     * These values differ from FIELD_RXWIREDFRAMECOUNT and FIELD_TXWIREDFRAMECOUNT only in letter
     * case.
     */
    public static final String FIELD_RXWIREDBYTECOUNT	= "rxWiredFrameCount";
    public static final String FIELD_TXWIREDBYTECOUNT	= "txWiredFrameCount";
    
    public static final String FIELD_BCASTRXWIREDBYTECOUNT	= "bcastRxWiredFrameCount";
    public static final String FIELD_BCASTTXWIREDBYTECOUNT	= "bcastTxWiredFrameCount";
    
    /**
     * Wired byte-count columns, the counterparts of the per-band byte counts above.
     */
    public static final String FIELD_TXWIREDCOUNT		= "txwiredbytecount";
    public static final String FIELD_RXWIREDCOUNT		= "rxwiredbytecount";

    /**
     * These columns describe a sample rather than count anything: its collection period and
     * interface name.
     */
    public static final String FIELD_COLLECTPERIOD		= "collectperiod";
    public static final String FIELD_IFNAME				= "ifname";

    // for table radio data packets information
    public static final String FIELD_RXBTYECOUNT		= "rxbytecount";
    /**
     * Byte and frame counts with no band, one for receive and one for transmit.
     */
    public static final String FIELD_TXBTYECOUNT		= "txbytecount";
    public static final String FIELD_RXFRAMECOUNT		= "rxframecount";
    public static final String FIELD_TXFRAMECOUNT		= "txframecount";
    
    /**
     * Broadcast frame-count column names with no band, paired with the band-less counts above.
     */
    public static final String FIELD_BROADCAST_RX_PPS		= "bcastRxFrameCount";
    public static final String FIELD_BROADCAST_TX_PPS		= "bcastTxFrameCount";
}
