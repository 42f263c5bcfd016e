/*
 * Holds one serializable log request, a target URL paired with its JSON payload, as queued and
 * persisted by IAPV4LogSender.
 */
package com.galvivo.impl.iapv4;

import android.text.TextUtils;

import java.io.Serializable;

class IAPV4LogRequestData implements Serializable{

	private String url;
	private String originalJson;

	IAPV4LogRequestData(final String url, final String originalJson) {
		this.url = url;
		this.originalJson = originalJson;
	}

	public String getUrl() {
		return url;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public boolean equals(Object o) {

		// Both fields are compared with TextUtils.equals, which counts two nulls as equal.
		if (o instanceof IAPV4LogRequestData) {
			IAPV4LogRequestData data = (IAPV4LogRequestData) o;
			return TextUtils.equals(url, data.url)
					&& TextUtils.equals(originalJson, data.originalJson);
		}
		return false;
	}
}
