/*
 * Provides the shared base for a market-specific in-app purchase backend. Subclasses implement the
 * abstract market operations, while this class keeps a cache of shops keyed by location code and
 * searches it for products. internalShopInfo sends the product list to IAPNetwork, stores the
 * returned shop, fetches the balance through IAPImpl and only then reports to the listener.
 * internalBadge does the same request-and-report flow without caching. The lifecycle hooks do
 * nothing except onDestroy, which clears the initialized flag.
 */
package com.galvivo.impl.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMarketAPI
{
	protected Context context;
	protected IAPImpl.IAPMarket market;
	/**
	 * Filled only by internalShopInfo. Keys are the response's location code upper-cased with
	 * Locale.US, or the requested code unchanged when the response's code is empty. For example,
	 * "kr" in the response is stored as "KR", but an empty response code with request "kr" is
	 * stored as "kr".
	 */
	protected HashMap<String, IAP.IAPShop> shopHashMap = new HashMap<String, IAP.IAPShop>();
	protected boolean isInitialized = false;

	/**
	 * Only resets the flag; cached shops stay in shopHashMap.
	 */
	public void onDestroy(Activity activity) { isInitialized = false; }
	public boolean isInitialized() { return isInitialized; }
	
	public void onResume(Activity activity) {}
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
	public void onPause(Activity activity) {}
	
	/**
	 * Returns the cache map itself, so changes by the caller alter this object's state.
	 */
	public HashMap<String, IAP.IAPShop> getShop()
	{
		return shopHashMap;
	}
	
	/**
	 * Null or empty codes return null without a lookup. Otherwise the match is exact and
	 * case-sensitive against the stored key.
	 */
	public IAP.IAPShop getShop(String locationCode)
	{
		if (TextUtils.isEmpty(locationCode))
		{
			return null;
		}
		return shopHashMap.get(locationCode);
	}
	
	public IAP.IAPProduct getProductInfo(String gamePid)
	{
		LoggerImpl.vB(null, "[HiveIAP] getProductInfo (gamePid) :" + gamePid);
		
		// Searches every cached shop and returns the first product found. HashMap iteration order
		// is unspecified, so if two shops hold the same gamePid, which one is returned is not
		// fixed. Null shops, null product lists and null products are skipped.
		for (IAP.IAPShop o : shopHashMap.values())
		{
			if (o != null && o.productList != null)
			{
				List<IAP.IAPProduct> tempProductList = o.productList;
				
				// TextUtils.equals treats two nulls as equal, so a null gamePid matches a product
				// whose gamePid is null.
				for (IAP.IAPProduct o2 : tempProductList)
				{
					//gamePid를 기준으로 상품을 찾는다.
					if (o2 != null && TextUtils.equals(o2.gamePid, gamePid))
					{
						return o2;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Same search as getProductInfo, matching on marketPid instead, with the same first-match and
	 * null-equals-null behaviour.
	 */
	public IAP.IAPProduct getProductInfoByMarketPid(String marketPid)
	{
		LoggerImpl.vB(null, "[HiveIAP] getProductInfoByMarketPid (marketPid) :" + marketPid);
		
		for (IAP.IAPShop o : shopHashMap.values())
		{
			if (o != null && o.productList != null)
			{
				List<IAP.IAPProduct> tempProductList = o.productList;
				
				for (IAP.IAPProduct o2 : tempProductList)
				{
					//marketPid를 기준으로 상품을 찾는다.
					if (o2 != null && TextUtils.equals(o2.marketPid, marketPid))
					{
						return o2;
					}
				}				
			}
		}
		
		return null;
	}
	
	public abstract void showMarketSelection(IAP.IAPMarketInfoListener listener);
	
	public abstract void initialize(IAP.IAPMarketInfoListener listener);

	public abstract void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener);
	
	public abstract void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener);

	public abstract void showCharge(IAP.IAPBalanceInfoListener listener);

	public abstract void getBalanceInfo(IAP.IAPBalanceInfoListener listener);
	
	public abstract void purchase(final String pid, IAPImpl.InternalPurchaseListener listener);
	
	public abstract void restore(IAPImpl.InternalRestoreListener listener);
	
	/**
	 * Every outcome reaches the listener on the main thread, including the JSON error, the null
	 * response, the wrong response type and a server failure. Failures always pass a null shop and
	 * balance 0.
	 */
	protected void internalShopInfo(final String LogTag, MarketProduct[] productList, final String locationCode, final IAP.IAPShopInfoListener listener)
	{
		LoggerImpl.vB(null, "[HiveIAP] internal " + LogTag + " shopInfo");
		
		// Created on the main looper so callbacks land on the UI thread whichever thread calls
		// this method or the network listener.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		JSONObject jsonData = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		try
		{
			// An empty array sends an empty market_product_list.
			for (MarketProduct product : productList)
			{
				jsonArray.put(product.toJSONObject());
			}
			
			jsonData.put("location_code", locationCode);
			jsonData.put("market_product_list", jsonArray);
		}
		catch(JSONException e)
		{
			LoggerImpl.wB(null, "[HiveIAP] " + LogTag + " shopInfo Error : " + e.toString());
			
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onIAPShopInfo(new ResultAPI(-1, ResultAPI.Code.IAPShopInfoParamJsonException, "[HiveIAP] " + LogTag + " shopInfo Error : " + e.toString()), null, 0);
				}
			});
			
			return;
		}
		
		// The request runs asynchronously, so this method returns before the listener is called.
		IAPNetwork.getInstance().shop(jsonData, new IAPNetwork.OnRequestNetworkTaskListener()
		{
			@Override
			public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API api, final IAPNetwork.Response response)
			{
				LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + response);
				LoggerImpl.iR(null, "[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + (response != null ? response.mResult : ""));
				
				// A null response is reported as a NETWORK / IAPNetworkError result.
				if (response == null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onIAPShopInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] " + LogTag + " shopInfo response error"), null, 0);
						}
					});
				}
				else
				{
					if (response.isSuccess())
					{
						// A successful response of any other subclass is treated as a network
						// error rather than being cast.
						if (response instanceof IAPNetwork.ResponseShop)
						{
							// The shop is cached before the balance request, so getShop and the
							// product lookups already see it when the listener fires.
							final IAPNetwork.ResponseShop responseShop = (IAPNetwork.ResponseShop)response;
							LoggerImpl.dB(null, "[HiveIAP] " + LogTag + " ShopInfo REQUEST_SHOP was successful. " + responseShop.mResult);
							
							// 응답의 locationCode가 비어 있으면 요청한 locationCode를 키로 사용
							shopHashMap.put(TextUtils.isEmpty(responseShop.mShop.locationCode) ? locationCode
									: responseShop.mShop.locationCode.toUpperCase(Locale.US), responseShop.mShop);

							// The listener is called only after the balance callback. The balance
							// call's own ResultAPI is not forwarded; the shop response's result is
							// passed along with whatever balance comes back.
							IAPImpl.getInstance().getBalanceInfo(new IAP.IAPBalanceInfoListener()
							{
								@Override
								public void onIAPBalance(ResultAPI result, final int balance)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											listener.onIAPShopInfo(responseShop.mResult, responseShop.mShop, balance);
										}
									});
								}
							});
						}
						else
						{
							LoggerImpl.wB(null, "[HiveIAP] " + LogTag + " REQUEST_SHOP ResponseShop instance error");
							
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									listener.onIAPShopInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] " + LogTag + " ResponseShop instance error"), null, 0);
								}
							});
						}
					}
					else
					{
						// A server-side failure forwards the server's own result unchanged.
						LoggerImpl.wB(null, "[HiveIAP] " + LogTag + " REQUEST_SHOP error: " + response.mResult);
						
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								listener.onIAPShopInfo(response.mResult, null, 0);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Mirrors internalShopInfo for badges: it sends location_code, does not cache anything and
	 * reports the ResultAPI and badge data through the listener.
	 */
	protected void internalBadge(final String LogTag, String locationCode, final IAP.IAPBadgeInfoListener listener)
	{
		LoggerImpl.vB(null, "[HiveIAP] internal " + LogTag + " badge - locationCode: " + locationCode);
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		JSONObject jsonData = new JSONObject();
		
		try
		{
			jsonData.put("location_code", locationCode);
		}
		catch(JSONException e)
		{
			// Unlike the other outcomes, this path calls the listener directly on the calling
			// thread instead of posting it to the main looper.
			LoggerImpl.wB(null, "[HiveIAP] " + LogTag + " badge Error : " + e.toString());
			
			listener.onIAPBadge(new ResultAPI(-1, ResultAPI.Code.IAPBadgeParamJsonException, "[HiveIAP] " + LogTag + " badge Error : " + e.toString()), null);
			
			return;
		}
		
		// Responses follow the same branches as the shop request: null, wrong type, success or
		// server failure.
		IAPNetwork.getInstance().shopBadge(jsonData, new IAPNetwork.OnRequestNetworkTaskListener()
		{
			@Override
			public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API api, final IAPNetwork.Response response)
			{
				LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + response);
				LoggerImpl.iR(null, "[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + (response != null ? response.mResult : ""));
				
				if (response == null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onIAPBadge(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] " + LogTag + " badge response error"), null);
						}
					});
				}
				else
				{
					if (response.isSuccess())
					{
						// Only ResponseShopBadge carries mBadge; any other type is reported as a
						// network error with null badge data.
						if (response instanceof IAPNetwork.ResponseShopBadge)
						{
							final IAPNetwork.ResponseShopBadge responseShopBadge = (IAPNetwork.ResponseShopBadge)response;
							LoggerImpl.dB(null, "[HiveIAP] " + LogTag + "badge REQUEST_SHOP_BADGE was successful. " + responseShopBadge.mResult);
							
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									listener.onIAPBadge(responseShopBadge.mResult, responseShopBadge.mBadge);
								}
							});
						}
						else
						{
							LoggerImpl.wB(null, "[HiveIAP] " + LogTag + " REQUEST_SHOP_BADGE ResponseShopBadge instance error");
							
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									listener.onIAPBadge(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] " + LogTag + " ResponseShopBadge instance error"), null);
								}
							});
						}
					}
					else
					{
						LoggerImpl.wB(null, "[HiveIAP] " + LogTag + " REQUEST_SHOP_BADGE error: " + response.mResult);
						
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								listener.onIAPBadge(response.mResult, null);
							}
						});
					}
				}
			}
		});
	}
}
