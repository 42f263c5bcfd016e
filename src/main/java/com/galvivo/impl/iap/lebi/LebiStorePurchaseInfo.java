/*
 * Parses a JSON purchase record once, in the constructor, into typed fields that are then read
 * through getters, alongside the untouched source text. Missing keys do not fail: the opt methods
 * of JSONObject yield 0 for numbers and an empty string for text. Only empty input or malformed
 * JSON throws.
 */
package com.galvivo.impl.iap.lebi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStorePurchaseInfo {
	long mUid;
	long mVid;
	long mTradeno;
	String mBillItemId;
	String mGameName;
	String mAppId;
	int mTradeMoney;
	String mTradeDate;
	String mItemName;
	
	String mOriginalJson;
	
	/**
	 * Null and empty input are both turned into a JSONException, so callers handle one exception
	 * type for every rejected input.
	 */
	public LebiStorePurchaseInfo(final String jsonPurchaseInfo) throws JSONException{
		if (TextUtils.isEmpty(jsonPurchaseInfo)) throw new JSONException("jsonPurchaseInfo is null");
		
		// The raw text is kept as received, so getOriginalJson and toString return it unchanged.
		mOriginalJson = jsonPurchaseInfo;
		
		final JSONObject json = new JSONObject(mOriginalJson);
		
		// A record lacking "uid" leaves mUid at 0, which cannot be told apart from an explicit 0.
		mUid = json.optLong("uid");
		mVid = json.optLong("vid");
		mTradeno = json.optLong("tradeno");
		mBillItemId = json.optString("billitemid");
		mGameName = json.optString("game_name");
		mAppId = json.optString("appid");
		mTradeMoney = json.optInt("trademoney");
		mTradeDate = json.optString("tradedate");
		mItemName = json.optString("itemname");
	}
	
	public long getUid() {
		return mUid;
	}
	
	public long getVid() {
		return mVid;
	}
	
	public long getTradeNo() {
		return mTradeno;
	}
	
	public String getBillItemId() {
		return mBillItemId;
	}
	
	public String getGameName() {
		return mGameName;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public int getTradeMoney() {
		return mTradeMoney;
	}
	
	public String getTradeDate() {
		return mTradeDate;
	}
	
	public String getItemName() {
		return mItemName;
	}
	
	public String getOriginalJson() {
		return mOriginalJson;
	}
	
	@Override
	public String toString() {
		return "LebiStore Purchase Info: " + mOriginalJson;
	}
}
