/*
 * Parses a balance JSON object into three integer amounts and keeps the raw text so it can be
 * returned or logged.
 */
package com.galvivo.impl.iap.lebi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStoreBalance {
	String mOriginalJson;
	int mTotal;
	int mReal;
	int mBonus;

	public LebiStoreBalance(String jsonLebiBalanceInfo) throws JSONException {
		// Null or empty input fails early with JSONException, the same exception type the parser
		// throws for malformed text.
		if (TextUtils.isEmpty(jsonLebiBalanceInfo)) {
			throw new JSONException("jsonLebiBalanceInfo is null");
		}

		mOriginalJson = jsonLebiBalanceInfo;

		JSONObject jObject = new JSONObject(mOriginalJson);

		// optInt yields 0 for a missing or non-numeric key, so absent amounts read as 0 instead of
		// throwing.
		mTotal = jObject.optInt("total");
		mReal = jObject.optInt("real");
		mBonus = jObject.optInt("bonus");
	}

	public int getTotal() {
		return mTotal;
	}

	public int getReal() {
		return mReal;
	}

	public int getBonus() {
		return mBonus;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		String log = "LebiBalance Info: " + mOriginalJson;
		return log;
	}
}
