/*
 * Parses a JSON array of item objects into a LebiStoreProduct array, one entry per element in
 * order, and keeps the raw text.
 */
package com.galvivo.impl.iap.lebi;

import org.json.JSONArray;
import org.json.JSONException;

public class LebiStoreItemList {
	String mOriginalJson;

	LebiStoreProduct lebiProductList[];

	public LebiStoreItemList(String jsonItemlist) throws JSONException {
		mOriginalJson = jsonItemlist;

		// Text that is not a JSON array throws JSONException; an empty array gives an empty
		// product array, not null.
		JSONArray jArray = new JSONArray(mOriginalJson);
		lebiProductList = createLebiProductList(jArray);
	}

	LebiStoreProduct[] createLebiProductList(JSONArray jAllItemInfo) throws JSONException {
		if (jAllItemInfo == null)
			throw new JSONException("Invalid LebiStore product list");

		int length = jAllItemInfo.length();
		LebiStoreProduct[] returnLebiProductList = new LebiStoreProduct[length];

		for (int i = 0; i < length; i++) {
			// An element that is not an object makes getJSONObject throw, and the whole list fails
			// instead of skipping that item.
			returnLebiProductList[i] = new LebiStoreProduct(jAllItemInfo.getJSONObject(i).toString());
		}
		return returnLebiProductList;
	}

	public LebiStoreProduct[] getLebiStoreProductList() {
		return lebiProductList;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		String log = "LebiStore ItemList Info: " + mOriginalJson;
		return log;
	}
}
