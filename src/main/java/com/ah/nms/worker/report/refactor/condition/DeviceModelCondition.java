/*
 * Translates the request's device model name into a numeric model code and filters on
 * hive_AP.hiveapmodel, linking hive_AP and network_device_history through the device MAC. The code
 * is resolved once in the constructor and bound as the single parameter. The condition is always
 * mandatory and ignores table aliases. The public constants also serve as the code table that
 * DeviceTypeCondition reads.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.refactor.IConditionPart;
import com.ah.nms.worker.report.refactor.InvalidRequestException;

public class DeviceModelCondition implements IConditionPart {
	
	/**
	 * Two equalities tie apMAC to the device's hive_AP and history rows, and the placeholder takes
	 * the model code.
	 */
	static final String CONDITIONS = "apMAC = hive_AP.MACaddress and apMAC = network_device_history.MAC and hive_AP.hiveapmodel = ?";
	static final String [] TABLES = new String [] { "hive_AP", "network_device_history"};
	
	Object [] values;
	
	public DeviceModelCondition(Request request) {
		
		String modelName = request.getDeviceModel();
		
		// Every path below either assigns a code or throws, so this initial 0 is never bound.
		Object model = 0;
		
		// The first two characters are dropped before matching, so "AP330" becomes "330" and binds
		// 8, and "BR200WP" becomes "200WP" and binds 14. A null name throws NullPointerException,
		// and a name shorter than two characters throws StringIndexOutOfBoundsException.
		switch (modelName.substring(2)) {
			case "AP28":
			case "28":
				model = ACCESS_POINT28;
				break;
				
			case "AP20":
			case "20":
				model = ACCESS_POINT20;
				break;
				
			case "AP320":
			case "320":
				model = ACCESS_POINT320;
				break;
				
			case "AP340":
			case "340":
				model = ACCESS_POINT340;
				break;
				
			case "AP380":
			case "380":
				model = ACCESS_POINT380;
				break;
				
			case "AP120":
			case "120":
				model = ACCESS_POINT120;
				break;
				
			case "AP110":
			case "110":
				model = ACCESS_POINT110;
				break;
				
			case "AP330":
			case "330":
				model = ACCESS_POINT330;
				break;
				
			case "AP350":
			case "350":
				model = ACCESS_POINT350;
				break;
				
			case "G":
				model = CLOUD_VPN_GATEWAY;
				break;
				
			case "BR100":
			case "100":
				model = BRANCH_ROUTER100;
				break;
				
			case "AP170":
			case "170":
				model = ACCESS_POINT170;
				break;
				
			case "BR200":
			case "200":
				model = BRANCH_ROUTER200;
				break;
				
			case "BR200WP":
			case "200WP":
				model = BRANCH_ROUTER200WP;
				break;
				
			case "AP121":
			case "121":
				model = ACCESS_POINT121;
				break;
			case "AP141":
			case "141":
				model = ACCESS_POINT141;
				break;
			case "SR2024":
			case "2024":
				model = SWITCH_ROUTER2024;
				break;
			// An unmatched model aborts the request instead of binding the initial 0, which equals
			// ACCESS_POINT28.
			default:
				throw new InvalidRequestException(Axis.NetworkDeviceTYPE);
		
		}
		
		// The constants are boxed Integers, so the column is compared with an integer parameter.
		values = new Object [] { model };
	}

	@Override
	public String conditions() {
		return CONDITIONS;
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public String[] tables() {
		return TABLES;
	}
	
	/**
	 * Category codes, bound by DeviceTypeCondition against hive_AP.DeviceType.
	 */
	public static final Object ACCESS_POINTs   			= 0;
	public static final Object BRANCH_ROUTERs  			= 1;
	public static final Object VPN_GATEWAYs	   			= 2;
	public static final Object SWITCH_ROUTERs  			= 3;
	public static final Object SWITCH		   			= 4;
	
	/**
	 * One code per model, in the order of the model switch. Code 7 is never produced by the model
	 * switch.
	 */
	public static final Object ACCESS_POINT28			= 0;
	public static final Object ACCESS_POINT20			= 1;
	public static final Object ACCESS_POINT320			= 2;
	public static final Object ACCESS_POINT340			= 3;
	public static final Object ACCESS_POINT380 			= 4;
	
	public static final Object ACCESS_POINT120 			= 5;
	public static final Object ACCESS_POINT110 			= 6;
	public static final Object ACCESS_POINT330 			= 8;
	public static final Object ACCESS_POINT350 			= 9;
	public static final Object CLOUD_VPN_GATEWAY 		= 10;
	
	public static final Object BRANCH_ROUTER100 		= 11;
	public static final Object ACCESS_POINT170			= 12;
	
	public static final Object BRANCH_ROUTER200			= 13;
	public static final Object BRANCH_ROUTER200WP		= 14;
	
	public static final Object ACCESS_POINT121			= 15;
	public static final Object ACCESS_POINT141			= 16;
	public static final Object SWITCH_ROUTER2024		= 17;

	/**
	 * Always true: once a model condition is constructed, it is always part of the query.
	 */
	@Override
	public boolean mandatory() {
		return true;
	}

	@Override
	public void setTableAlias(String tablePre) {
	
	}

}
