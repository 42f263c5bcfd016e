/*
 * Reads one store item from a JSON object into its own fields and also fills the generic market
 * fields inherited from MarketProduct, so callers can treat it like any market product. The item
 * id becomes the market pid, the lebi count becomes the price in currency LEBI, and item_name and
 * itemdiv become title and description. toJSONObject writes the item's own fields back under the
 * same keys.
 */
package com.galvivo.impl.iap.lebi;

import android.text.TextUtils;

import com.galvivo.impl.iap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStoreProduct extends MarketProduct {
	String game_name;
	int lebi;
	double rmb;
	double usd;
	String billitemid;
	String sale_status;
	String item_name;
	String item_name_en;
	String itemdiv;

	public LebiStoreProduct(String jsonLebiStoreProductInfo) throws JSONException {
		// Null or empty text fails early; any other malformed text fails in the JSONObject
		// constructor.
		if (TextUtils.isEmpty(jsonLebiStoreProductInfo)) {
			throw new JSONException("jsonLebiStoreProductInfo is null");
		}

		JSONObject jObject = new JSONObject(jsonLebiStoreProductInfo);

		// Missing keys do not throw: optString gives an empty string, and optInt or optDouble
		// gives 0.
		game_name = jObject.optString("game_name");
		lebi = jObject.optInt("lebi");
		rmb = jObject.optDouble("rmb", 0);
		usd = jObject.optDouble("usd", 0);
		billitemid = jObject.optString("billitemid");
		sale_status = jObject.optString("sale_status");
		item_name = jObject.optString("item_name");
		item_name_en = jObject.optString("item_name_en");
		itemdiv = jObject.optString("itemdiv");

		// The price is the integer lebi value; for example, lebi 60 gives market price 60 in LEBI,
		// while rmb and usd are kept only in this class.
		mMarketPid = billitemid;
		mMarketCurrency = "LEBI";
		mMarketPrice = lebi;
		mMarketTitle = item_name;
		mMarketDescription = itemdiv;
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		// Only the item's own fields are written, not the inherited market fields, though those
		// are derived from these.
		JSONObject object = new JSONObject();
		object.put("game_name", game_name);
		object.put("lebi", lebi);
		object.put("rmb", rmb);
		object.put("usd", usd);
		object.put("billitemid", billitemid);
		object.put("sale_status", sale_status);
		object.put("item_name", item_name);
		object.put("item_name_en", item_name_en);
		object.put("itemdiv", itemdiv);

		return object;
	}

	public String getGameName() {
		return game_name;
	}

	public int getLebi() {
		return lebi;
	}

	public double getRmb() {
		return rmb;
	}

	public double getUsd() {
		return usd;
	}

	public String getBillItemId() {
		return billitemid;
	}

	public String getSaleStatus() {
		return sale_status;
	}

	public String getItemName() {
		return item_name;
	}

	public String getItemNameEn() {
		return item_name_en;
	}

	public String getItemDiv() {
		return itemdiv;
	}

	@Override
	public String toString() {
		String log = "LebiStoreProduct Info\n" + " game_name: " + game_name + "\n" + " lebi: " + lebi + "\n" + " rmb: " + rmb + "\n" + " usd: " + usd + "\n" + " billitemid: " + billitemid
				+ "\n" + " sale_status: " + sale_status + "\n" + " item_name: " + item_name + "\n" + " item_name_en: " + item_name_en + "\n" + " itemdiv: " + itemdiv;
		return log;
	}

}
