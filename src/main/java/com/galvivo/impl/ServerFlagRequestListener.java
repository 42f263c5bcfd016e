/*
 * Handles the response to a server request that decides whether Google sign-in may be tried, and
 * forwards the decision to a ServerAllowCallback. The body is parsed as JSON. When the request
 * succeeded and the body's error_code equals the success code, use_pgs and maxretrypgs are read
 * and stored in Property, and written to storage when autosave is on. Any other error_code falls
 * back to the stored "social.pgs.enable" value. The callback then gets allow with the retry limit
 * or disallow with an error, and a failed request always ends in disallow.
 */
package com.galvivo.impl;

import androidx.annotation.MainThread;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import org.json.JSONObject;

class ServerFlagRequestListener implements HttpClient.HttpRequestListener {
	final SocialGoogleImpl owner;
	final SocialGoogleImpl.ServerAllowCallback callback;

	ServerFlagRequestListener(SocialGoogleImpl impl, SocialGoogleImpl.ServerAllowCallback callback) {
		this.owner = impl;
		this.callback = callback;
	}

	@MainThread
	@Override
	public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
		LoggerImpl.iB(SocialGoogleImpl.TAG, "onHttpRequest deviceUsePGS : " + resultAPI);
		// pgsFlag stays false when the body could not be parsed, so a successful request with
		// unreadable JSON ends in disallow with a null message.
		Boolean pgsFlag = false;
		JSONObject jsonObject = null;
		String usePGSFlagError = null;
		try {
			// A parse failure is only printed; jsonObject stays null and the null check below
			// skips the JSON branch.
			jsonObject = new JSONObject(response.content);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (resultAPI.isSuccess())
		{
			// The stored limit is the default, or "1" if none is stored; for example a stored "2"
			// with no maxretrypgs in the body makes allow receive 2.
			int maxRetryCount = Integer.parseInt(Property.getInstance().getValue("social.pgs.max_retry", "1"));
			if (jsonObject != null) {
				LoggerImpl.iB(SocialGoogleImpl.TAG, "checkServerPGSOn json" + jsonObject.toString());
				// A missing error_code reads as -1, which takes the local fallback branch.
				int serverErrorCode = jsonObject.optInt("error_code", -1);
				if (serverErrorCode == ResultAPI.Code.Success.getValue()) {
					pgsFlag = jsonObject.optBoolean("use_pgs", false);
					maxRetryCount = jsonObject.optInt("maxretrypgs", maxRetryCount);

					Property.getInstance().setValue("social.pgs.enable", String.valueOf(pgsFlag));
					Property.getInstance().setValue("social.pgs.max_retry", String.valueOf(maxRetryCount));
					if (Property.getInstance().isAutosave()) {
						Property.getInstance().writeProperties(Configuration.getContext());
					}
					if (!pgsFlag) {
						usePGSFlagError = "UsePGS Off(from Server)";
					}
				}
				else {
					pgsFlag = Boolean.valueOf(Property.getInstance().getValue("social.pgs.enable"));
					usePGSFlagError = "UsePGS Off(from Local)";
				}
			}
			if (pgsFlag) {
				callback.allow(maxRetryCount);
			}
			else {
				callback.disallow(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleResponseFailUpdateServerFlag, usePGSFlagError));
			}
		}
		else {
			// A failed request always disallows with result code -98, whatever the body holds.
			ResultAPI error = new ResultAPI(-98, ResultAPI.Code.SocialGoogleNetworkErrorUpdateServerFlag, "");
			callback.disallow(error);
		}
	}
}
