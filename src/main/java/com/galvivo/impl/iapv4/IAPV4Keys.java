/*
 * Holds the property key names used by the in-app purchase module for the selected market,
 * transaction info and queued purchase logs. It also holds the string value of each market type in
 * IAPV4Type.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.IAPV4.IAPV4Type;

public class IAPV4Keys {
	public static final String SELECTED_MARKET_PROPERTY = "iapv4.selected_market";
	public static final String PURCHASE_TRANSACTION_INFO_PROPERTY = "iapv4.purchase_transaction_info";
	public static final String PURCHASE_LOG_PROPERTY = "iapv4.purchase_log_data";
	
	/**
	 * These are resolved once, when the class initializes, so they always equal what
	 * getStringValue returns for each type.
	 */
	public static final String SELECTED_MARKET_VALUE_HIVE_LEBI = IAPV4Type.HIVE_LEBI.getStringValue();
	public static final String SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE = IAPV4Type.GOOGLE_PLAYSTORE.getStringValue();
	public static final String SELECTED_MARKET_VALUE_ONESTORE = IAPV4Type.ONESTORE.getStringValue();
	public static final String SELECTED_MARKET_VALUE_APPLE_APPSTORE = IAPV4Type.APPLE_APPSTORE.getStringValue();
	
}
