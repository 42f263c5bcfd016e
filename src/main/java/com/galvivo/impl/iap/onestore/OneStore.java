/*
 * Connects the shared in-app purchase layer to the ONE store payment plugin. initialize fetches
 * the app's product list, purchase sends a payment request for one product, and restore resends
 * stored receipts to the game server. One shared instance holds the fetched products in
 * oneStoreProducts and a busy flag, isPurchasing, which refuses a new purchase or restore until
 * the current one reports back. Each plugin request makes its own plugin handle, is answered
 * through a RequestCallback, and calls exit on that handle once it has answered or failed to
 * start. A paid purchase is recorded in IAPImpl.TransactionInfo and sent to the game server, and
 * it is removed only when the server marks it finished; entries left behind are what restore sends
 * again.
 */
package com.galvivo.impl.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStore extends BaseMarketAPI {
	/**
	 * Shared instance. getInstance creates it on the first call, so any context and market passed
	 * on later calls are ignored.
	 */
	private static OneStore mOneStore;
	
	// SDK가 develop 버전인지 release 버전인지 구분하는 변수
	boolean isSdkDevelop = false;
	
	// 한번에 하나의 상품만 구매할 수 있음
	// 구매중일때는 재요청 불가능
	boolean isPurchasing = false;
	
	/**
	 * Reached only through getInstance. It keeps the context, and the market description whose app
	 * id and pids initialize and purchase read later.
	 */
	private OneStore(Context context, IAPImpl.IAPMarket market) {
		LoggerImpl.vB(null, "[HiveIAP] create OneStore");
		this.context = context;
		this.market = market;
	}
	
	/**
	 * Returns the shared instance and creates it only when none exists yet.
	 */
	public static OneStore getInstance(Context context, IAPImpl.IAPMarket market) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore getInstance");
		
		if (mOneStore == null) {
			mOneStore = new OneStore(context, market);
		}
		
		return mOneStore;
	}
	
	@Override
	public void initialize(final IAP.IAPMarketInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore initialize");
		
		// The configured zone picks the plugin mode. TEST and SANDBOX set isSdkDevelop, which
		// later selects the plugin's development mode; every other zone uses release.
		switch (ConfigurationImpl.getInstance().getZone()) {
			case TEST:
			case SANDBOX:
				isSdkDevelop = true;
				break;
			
			default:
				isSdkDevelop = false;
				break;
		}
		
		final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
		iapTypeList.add(IAP.IAPType.ONESTORE);
		
		// Without market data there is no app id to query, so initialization is reported as failed
		// and no plugin request is made.
		if (market == null) {
			LoggerImpl.eB(null, "[HiveIAP] OneStore market data is nothing.");
			isInitialized = false;
			listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, "[HiveIAP] OneStore market data is nothing."), iapTypeList);
			return;
		}
		
		// The configured market pids are only logged. The product-info request below asks by app
		// id alone, and the list it returns is what the shop uses.
		for (String marketId : market.marketPidList) {
			LoggerImpl.iB(null, "[HiveIAP] OneStore pid : " + marketId);
		}
		
		// The listener is answered later from the plugin callback, not from this method.
		oneStoreSendProductInfoRequest(market.marketAppId, isSdkDevelop, listener);
	}
	
	@Override
	public void getShopInfo(String serverId, IAP.IAPShopInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore shopInfo");
		// Passes the array filled by the last successful product-info response. It is null until
		// initialize has succeeded once.
		super.internalShopInfo("OneStore", oneStoreProducts, serverId, listener);
	}
	
	@Override
	public void purchase(String productId, final IAPImpl.InternalPurchaseListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore purchase");
		
		Handler handler = new Handler(Looper.getMainLooper());
		
		// Purchase and restore share this flag. While either one is in flight, a new purchase
		// returns an in-progress result at once and the plugin is never called.
		if (isPurchasing) {
			LoggerImpl.eB(null, "[HiveIAP] OneStore purchase error: now Purchasing!");
			IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "[HiveIAP] OneStore purchase error: now Purchasing!"), null, listener);
			return;
		}
		
		// The game product id is mapped to the store's own product id through the base class's
		// product info. An unknown or blank id means the shop data was not loaded, so the caller
		// is told to fetch shop info first.
		IAP.IAPProduct product = getProductInfo(productId);
		String marketPid = (product != null) ? product.marketPid : null;
		LoggerImpl.iB(null, "[HiveIAP] OneStore purchase marketPid: " + marketPid);
		
		if (TextUtils.isEmpty(marketPid)) {
			LoggerImpl.wB(null, "[HiveIAP] OneStore purchase error: need shop info for market pid: " + marketPid);
			IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] OneStore purchase error: need shop info for market pid"), null, listener);
			return;
		}
		
		LoggerImpl.iB(null, "[HiveIAP] OneStore purchase");
		// Set before the request so that a second call during the payment flow is refused.
		// finishPurchaseTransaction clears it when it reports the outcome.
		isPurchasing = true;
		oneStoreSendPaymentRequest(market.marketAppId, productId, marketPid, listener.additionalInfo, isSdkDevelop, listener);
	}
	
	@Override
	public void restore(IAPImpl.InternalRestoreListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore restore");
		
		if (isPurchasing) {
			LoggerImpl.eB(null, "[HiveIAP] OneStore restore error: now Purchasing!");
			IAPImpl.getInstance().onRestoreFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, "[HiveIAP] OneStore restore error: now Purchasing!"), null, listener);
			return;
		}
		
		// Here the flag also marks a find: it turns true when any stored transaction belongs to
		// ONE store, and it stays true until the restore thread clears it.
		for (IAPImpl.TransactionInfo.Transaction transaction : IAPImpl.TransactionInfo.get()) {
			if (transaction.marketId == IAP.IAPType.ONESTORE.getValue()) {
				isPurchasing = true;
			}
		}
		
		// Only a found ONE store entry starts the restore thread; otherwise the listener gets the
		// nothing-to-restore result directly.
		if (isPurchasing) {
			finishRestoreTransaction(listener);
		}
		else {
			LoggerImpl.iB(null, "[HiveIAP] OneStore restore transaction is nothing");
			IAPImpl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
		}
	}
	
	@Override
	public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
		// Balance queries have no ONE store counterpart here, so the listener gets a not-supported
		// result with a balance of 0.
		LoggerImpl.vB(null, "[HiveIAP] OneStore balance");
		LoggerImpl.wB(null, "[HiveIAP] OneStore balance not supported api");
		listener.onIAPBalance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] OneStore balance not supported api"), 0);
	}
	
	@Override
	public void getBadgeInfo(String serverId, IAP.IAPBadgeInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore badge");
		// Badge data comes from the shared base implementation, which is given only the market
		// name and server id.
		super.internalBadge("OneStore", serverId, listener);
	}
	
	@Override
	public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore showPayment");
		LoggerImpl.wB(null, "[HiveIAP] OneStore showPayment not supported api");
		listener.onIAPMarketInfo(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] OneStore showPayment not supported api"), null);
	}
	
	@Override
	public void showCharge(IAP.IAPBalanceInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore showCharge");
		LoggerImpl.wB(null, "[HiveIAP] OneStore showCharge not supported api");
		listener.onIAPBalance(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, "[HiveIAP] OneStore showCharge not supported api"), 0);
	}
	
	@Override
	public void onDestroy(Activity activity) {
		LoggerImpl.vB(null, "[HiveIAP] OneStore destroy");
		// Both flags are cleared so that, after destroy, a new purchase is not refused as in
		// progress. oneStoreProducts is left as it was.
		isInitialized = false;
		isPurchasing = false;
		super.onDestroy(activity);
	}
	
	/**
	 * Cached store products. Only a successful product-info response fills this array, and each
	 * such response replaces it whole. Shop info reads it, and purchase and restore completion
	 * search it by store pid to attach receipts.
	 */
	OneStoreProduct[] oneStoreProducts;
	
	/**
	 * Asks the plugin for the app's product list and turns the answer into a ResultAPI for
	 * initialize's listener. On success it also rebuilds oneStoreProducts and sets isInitialized.
	 * isStaging chooses the plugin's development or release mode.
	 */
	private void oneStoreSendProductInfoRequest(String appId, boolean isStaging, final IAP.IAPMarketInfoListener listener) {
		LoggerImpl.iB(null, "[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + appId + ", isStaging: " + isStaging);
		
		final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
		iapTypeList.add(IAP.IAPType.ONESTORE);
		
		// HiveActivity.getRecentActivity supplies the activity the plugin runs in. A fresh handle
		// is made for this request and is exited once the request has been answered.
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveActivity.getRecentActivity(), isStaging ? "development" : "release");
		final IapPlugin.RequestCallback productInfoCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse iapResponse) {
				LoggerImpl.iB(null, "[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");
				
				ResultAPI result = null;
				Response response = null;
				
				// An empty body counts the same as no response and gives a network null-error
				// result.
				if (iapResponse != null && iapResponse.getContentLength() != 0) {
					response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
					
					if (response == null) {
						LoggerImpl.wB(null, "[HiveIAP] OneStore response is null.");
						result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPOneStoreNetworkInvalidError, "[HiveIAP] OneStore response is null.");
					}
					else {
						
						// The raw body and its parsed form are both logged before the result code
						// is checked.
						String logResponse = new StringBuffer()
								.append("requestProductInfo - onResponse() ")
								.append("From: \n----------\n")
								.append(iapResponse.getContentToString())
								.append("\n----------\n")
								.append("To:" + response.toString())
								.append("\n----------")
								.toString();
						
						LoggerImpl.iB(null, "[HiveIAP] OneStore " + logResponse);
						
						// The code treats result code 0000 as success. Success also needs a
						// product list, or a product-list-empty failure is reported. Any other
						// code goes into the message together with the store's own text.
						if (TextUtils.equals("0000", response.result.code)) {
							if (response.result.product != null) {
								LoggerImpl.dB(null, "[HiveIAP] OneStore initialize success");
								result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore initialize success");
							}
							else {
								LoggerImpl.wB(null, "[HiveIAP] OneStore productList is null");
								result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPOneStoreProductListEmpty, "[HiveIAP] OneStore productList is null");
							}
						}
						else {
							String message = "[HiveIAP] OneStore requestProductInfo error: " + response.result.code + ", msg: " + response.result.message;
							LoggerImpl.wB(null, message);
							result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPOneStoreProductNetworkError, message);
						}
					}
				}
				else {
					LoggerImpl.wB(null, "[HiveIAP] OneStore onResponse() response data is null.");
					result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPOneStoreNetworkNullError, "[HiveIAP] OneStore onResponse() response data is null.");
				}
				
				// Only the success branch sets a success result, and it always has a parsed
				// response. A list of three products becomes an array of length three in the
				// store's order, and an empty list gives a zero-length array.
				if (result.isSuccess()) {
					isInitialized = true;
					
					int i = 0;
					List<Response.Product> product = response.result.product;
					if (product != null) {
						oneStoreProducts = new OneStoreProduct[product.size()];
						for (Response.Product p : product) {
							oneStoreProducts[i] = new OneStoreProduct(p);
							i++;
						}
					}
				}
				
				final ResultAPI finalResult = result;
				
				// The listener is posted to the main looper, so it runs on the main thread
				// whichever thread delivered this callback.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onIAPMarketInfo(finalResult, iapTypeList);
					}
				});
				
				// The handle is exited after the listener is queued. An exception from exit is
				// only printed and does not change the reported result.
				try {
					oneStoreIapPlugin.exit();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String identifier, String code, String message) {
				LoggerImpl.wB(null, "[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + code + " msg: " + message);
				final ResultAPI result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPOneStoreProductInfoError, "[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + code + " msg: " + message);
				
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onIAPMarketInfo(result, iapTypeList);
					}
				});
				
				try {
					oneStoreIapPlugin.exit();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// FOREGROUND_IF_NEEDED is the process type passed for this request. An empty request id is
		// treated as a failed start: the listener is told here and the handle is exited.
		String requestId = oneStoreIapPlugin.sendCommandProductInfo(productInfoCallback, ProcessType.FOREGROUND_IF_NEEDED, appId);
		
		if (TextUtils.isEmpty(requestId)) {
			LoggerImpl.wB(null, "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
			final ResultAPI result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPOneStoreInvalidRequestID, "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onIAPMarketInfo(result, iapTypeList);
				}
			});
			
			try {
				oneStoreIapPlugin.exit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			LoggerImpl.iB(null, "[HiveIAP] OneStore requestProductInfo - requestId : " + requestId);
		}
	}
	
	/**
	 * Sends a payment request for one store product and routes every outcome, including a failed
	 * start, through finishPurchaseTransaction with a Transaction describing the attempt. gamePid
	 * is the game's own id and marketPid the store's; additionalInfo travels with the transaction
	 * to the game server.
	 */
	private void oneStoreSendPaymentRequest(String marketAppId, final String gamePid, final String marketPid, final String additionalInfo, boolean isStaging, final IAPImpl.InternalPurchaseListener listener) {
		LoggerImpl.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + marketAppId + ", marketPid: " + marketPid + ", additionalInfo: " + additionalInfo + ", isStaging: " + isStaging);
		// The full additional info goes to the local log line, while this line records only its
		// length.
		LoggerImpl.iR(null, "[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + marketAppId + ", marketPid: " + marketPid + ", additionalInfo: " + (additionalInfo != null ? additionalInfo.length() : 0) + ", isStaging: " + isStaging);
		
		PaymentParams paymentParams = new PaymentParams.Builder(marketAppId, marketPid).build();
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveActivity.getRecentActivity(), isStaging ? "development" : "release");
		final IapPlugin.RequestCallback paymentCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse iapResponse) {
				LoggerImpl.iB(null, "[HiveIAP] OneStore requestPurchaseItem : onResponse");
				
				ResultAPI result = null;
				Response response = null;
				String receipt = null;
				
				// Unlike the product-info callback, this one requires a positive content length.
				if (iapResponse != null && iapResponse.getContentLength() > 0) {
					response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
					
					if (response == null) {
						LoggerImpl.wB(null, "[HiveIAP] OneStore onResponse() invalid response data");
						result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPOneStoreNetworkInvalidError, "[HiveIAP] OneStore onResponse() invalid response data");
					}
					else {
						String logResponse = new StringBuffer()
								.append("requestPurchaseItem - onResponse() ")
								.append("From: \n----------\n")
								.append(iapResponse.getContentToString())
								.append("\n----------\n")
								.append("To:" + response.toString())
								.append("\n----------")
								.toString();
						
						LoggerImpl.iB(null, "[HiveIAP] OneStore " + logResponse);
						
						// Only a 0000 code keeps the raw response body as the receipt. Codes 9100,
						// 9200 and 9300 map to a cancelled payment, and any other code maps to a
						// payment failure that carries the store's code and message.
						if (TextUtils.equals("0000", response.result.code)) {
							LoggerImpl.iB(null, "[HiveIAP] OneStore onResponse() response code success");
							receipt = iapResponse.getContentToString();
							result = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore purchase success");
						}
						else if (
								TextUtils.equals("9100", response.result.code) ||
										TextUtils.equals("9200", response.result.code) ||
										TextUtils.equals("9300", response.result.code)
								) {
							LoggerImpl.dB(null, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
							result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
						}
						else {
							LoggerImpl.wB(null, "[HiveIAP] OneStore Failed to request to purchase a item");
							result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] OneStore Failed to request to purchase a item: " + response.result.code + ", " + response.result.message);
						}
					}
				}
				else {
					LoggerImpl.wB(null, "[HiveIAP] OneStore onResponse() response data is null.");
					result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPOneStoreNetworkNullError, "[HiveIAP] OneStore onResponse() response data is null.");
				}
				
				final ResultAPI finalResult = result;
				
				// The transaction is built for every outcome so that finishPurchaseTransaction can
				// report the pids either way. It is stored only on success, and that stored copy
				// is what restore resends if the server never finishes it.
				IAPImpl.TransactionInfo.Transaction transactionInfo = new IAPImpl.TransactionInfo.Transaction();
				transactionInfo.marketId = IAP.IAPType.ONESTORE.getValue();
				transactionInfo.marketPid = marketPid;
				transactionInfo.gamePid = gamePid;
				transactionInfo.serverId = ConfigurationImpl.getInstance().getServerId();
				transactionInfo.additionalInfo = additionalInfo;
				transactionInfo.receipt = receipt;
				if (finalResult.isSuccess()) {
					IAPImpl.TransactionInfo.add(transactionInfo);
				}
				
				finishPurchaseTransaction(finalResult, transactionInfo, listener);
				
				try {
					oneStoreIapPlugin.exit();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String identifier, String code, String message) {
				LoggerImpl.wB(null, "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + code + " msg: " + message);
				ResultAPI tempResult = null;
				// Error code -101 maps to a user cancel. Every other plugin error becomes a
				// purchase error whose text holds the identifier, code and message.
				if (TextUtils.equals("-101", code)) {
					tempResult = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] OneStore requestPurchaseItem - user cancel");
				}
				else {
					tempResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPOneStorePurchaseError, "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + code + " msg: " + message);
				}
				
				final ResultAPI finalResult = tempResult;
				// No body comes with an error, so the receipt stays null.
				final String finalResponse = null;
				
				IAPImpl.TransactionInfo.Transaction transactionInfo = new IAPImpl.TransactionInfo.Transaction();
				transactionInfo.marketId = IAP.IAPType.ONESTORE.getValue();
				transactionInfo.marketPid = marketPid;
				transactionInfo.gamePid = gamePid;
				transactionInfo.serverId = ConfigurationImpl.getInstance().getServerId();
				transactionInfo.additionalInfo = additionalInfo;
				transactionInfo.receipt = finalResponse;
				if (finalResult.isSuccess()) {
					IAPImpl.TransactionInfo.add(transactionInfo);
				}
				finishPurchaseTransaction(finalResult, transactionInfo, listener);
				
				try {
					oneStoreIapPlugin.exit();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// As with product info, an empty request id is handled here as a failed start and goes
		// through the same finish path with a null receipt.
		String requestId = oneStoreIapPlugin.sendPaymentRequest(paymentCallback, paymentParams);
		
		if (TextUtils.isEmpty(requestId)) {
			LoggerImpl.wB(null, "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");
			final ResultAPI result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPOneStoreInvalidRequestID, "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");
			final String finalResponse = null;
			IAPImpl.TransactionInfo.Transaction transactionInfo = new IAPImpl.TransactionInfo.Transaction();
			transactionInfo.marketId = IAP.IAPType.ONESTORE.getValue();
			transactionInfo.marketPid = marketPid;
			transactionInfo.gamePid = gamePid;
			transactionInfo.serverId = ConfigurationImpl.getInstance().getServerId();
			transactionInfo.additionalInfo = additionalInfo;
			transactionInfo.receipt = finalResponse;
			if (result.isSuccess()) {
				IAPImpl.TransactionInfo.add(transactionInfo);
			}
			finishPurchaseTransaction(result, transactionInfo, listener);
			
			try {
				oneStoreIapPlugin.exit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			LoggerImpl.iB(null, "[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestId);
		}
	}
	
	/**
	 * Reports a payment outcome to the game server and then to the listener. A failure is sent as
	 * a fail log and finished right away. A success is parsed again from the stored receipt, sent
	 * for verification, and finished from the server's answer.
	 */
	private void finishPurchaseTransaction(ResultAPI resultPurchase, final IAPImpl.TransactionInfo.Transaction transactionInfo, final IAPImpl.InternalPurchaseListener listener) {
		LoggerImpl.dB(null, "[HiveIAP] OneStore finish purchase transaction: " + resultPurchase);
		
		ResultAPI result = resultPurchase;
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// Fail log: the receipt is JSON null and market_purchase_status is 0. The server's answer
		// is only logged, so the listener's result is the payment failure itself.
		if (result.isFailure()) {
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("receipt", JSONObject.NULL);
				jsonRequest.put("pid", transactionInfo.gamePid);
				jsonRequest.put("market_pid", transactionInfo.marketPid);
				jsonRequest.put("market_purchase_status", 0);
				jsonRequest.put("market_fail_msg", result.getMessage());
				jsonRequest.put("request_type", 1);
				jsonRequest.put("additionalinfo", IAPNetwork.checkNull(transactionInfo.additionalInfo));
				
				IAPNetwork.getInstance().purchase(jsonRequest, new IAPNetwork.OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestApi, IAPNetwork.Response responseData) {
						LoggerImpl.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + responseData);
						LoggerImpl.iR(null, "[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + (responseData != null ? responseData.mResult : ""));
					}
				});
			}
			catch (JSONException e) {
				LoggerImpl.wB(null, "[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		}
		else {
			// The receipt is the raw body kept by the payment callback. If it does not parse, the
			// purchase is finished as a network error and the server is not contacted.
			Response response = ConverterFactory.getConverter().fromJson(transactionInfo.receipt);
			
			if (response == null) {
				LoggerImpl.wB(null, "[HiveIAP] OneStore invalid response data");
				result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] OneStore onResponse() invalid response data");
			}
			else {
				// The server gets a rebuilt receipt: the response envelope plus a result object
				// holding code, message, txid, receipt, count and the first product returned.
				JSONObject jsonRequest = new JSONObject();
				try {
					JSONObject jsonReceipt = new JSONObject();
					jsonReceipt.put("api_version", response.api_version);
					jsonReceipt.put("identifier", response.identifier);
					jsonReceipt.put("method", response.method);
					
					final JSONObject jsonResult = new JSONObject();
					jsonResult.put("code", response.result.code);
					jsonResult.put("message", response.result.message);
					jsonResult.put("txid", response.result.txid);
					jsonResult.put("receipt", response.result.receipt);
					jsonResult.put("count", response.result.count);
					// Only the first product of the response is used, here and as market_pid
					// below.
					jsonResult.put("product", new OneStoreProduct(response.result.product.get(0)).toJSONObject());
					
					jsonReceipt.put("result", jsonResult);
					
					jsonRequest.put("receipt", jsonReceipt);
					jsonRequest.put("pid", transactionInfo.gamePid);
					jsonRequest.put("market_pid", response.result.product.get(0).id);
					jsonRequest.put("market_purchase_status", 1);
					jsonRequest.put("request_type", 1);
					jsonRequest.put("additionalinfo", IAPNetwork.checkNull(transactionInfo.additionalInfo));
					
					IAPNetwork.getInstance().purchase(jsonRequest, new IAPNetwork.OnRequestNetworkTaskListener() {
						@Override
						public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestApi, IAPNetwork.Response responseData) {
							LoggerImpl.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + responseData);
							LoggerImpl.iR(null, "[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + (responseData != null ? responseData.mResult : ""));
							
							ResultAPI api;
							// An answer that is missing or is not a ResponsePurchase yields an
							// IAPNeedRestore result, and the stored transaction stays in place for
							// restore.
							final IAPNetwork.ResponsePurchase response = responseData == null ? null : (responseData instanceof IAPNetwork.ResponsePurchase ? (IAPNetwork.ResponsePurchase) responseData : null);
							
							if (response == null) {
								if (responseData == null) {
									LoggerImpl.wB(null, "[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");
									api = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] OneStore purchase response error");
								}
								else {
									LoggerImpl.wB(null, "[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
									api = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] OneStore ResponsePurchase instance error");
								}
							}
							else {
								LoggerImpl.dB(null, "[HiveIAP] OneStore purchase REQUEST_PURCHASE was : " + response.mResult);
								api = response.mResult;
								// The stored transaction is dropped only when the server marks it
								// finished; otherwise it remains for restore.
								if (response.isTransactionFinish) {
									IAPImpl.TransactionInfo.remove(IAP.IAPType.ONESTORE.getValue(), transactionInfo.marketPid, transactionInfo.gamePid);
								}
							}
							
							final ResultAPI finalResult = api;
							handler.post(new Runnable() {
								@Override
								public void run() {
									OneStoreProduct p = null;
									// On success, the cached product whose store pid matches gets
									// the rebuilt result JSON as its receipt and is passed on. If
									// no cached product matches, or the result is not a success,
									// the listener gets a null product.
									if (finalResult.isSuccess()) {
										for (OneStoreProduct product : oneStoreProducts) {
											if (TextUtils.equals(transactionInfo.marketPid, product.getMarketPid())) {
												product.setReceipt(jsonResult.toString());
												p = product;
												isPurchasing = false;
												IAPImpl.getInstance().onPurchaseFinish(finalResult, p, response, listener);
												return;
											}
										}
									}
									isPurchasing = false;
									IAPImpl.getInstance().onPurchaseFinish(finalResult, p, response, listener);
								}
							});
						}
					});
					
					// Null means the outcome will be delivered by the server callback above, so
					// the shared finish step below is skipped.
					result = null;
				}
				catch (JSONException e) {
					LoggerImpl.eB(null, "[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
					// A JSON build error also maps to IAPNeedRestore. Nothing is removed on this
					// path, so the stored transaction stays for restore.
					result = new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] OneStore purchase Error : " + e.toString());
				}
			}
		}
		
		// Reached with a non-null result on the failure, unparsable-receipt and JSON-error paths.
		// Each of these clears the busy flag and reports without a product.
		if (result != null) {
			isPurchasing = false;
			final ResultAPI finalResult2 = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					IAPImpl.getInstance().onPurchaseFinish(finalResult2, null, listener);
				}
			});
		}
	}
	
	/**
	 * Resends every stored ONE store transaction to the game server on a new thread with the
	 * blocking purchaseSync, and gathers the ones the server finishes into one restore report.
	 * restore has already set isPurchasing, and each of the three endings below clears it.
	 */
	private void finishRestoreTransaction(final IAPImpl.InternalRestoreListener listener) {
		LoggerImpl.dB(null, "[HiveIAP] OneStore finish restore transaction");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultAPI finishRestoreTransactionResult = null;
				List<IAPNetwork.ResponsePurchase> responsePurchaseList = null;
				List<IAPImpl.TransactionInfo.Transaction> transactionList = null;
				
				// A copy is walked, since finished entries are removed from the stored list.
				for (IAPImpl.TransactionInfo.Transaction transaction : new ArrayList<>(IAPImpl.TransactionInfo.get())) {
					if (transaction.marketId == IAP.IAPType.ONESTORE.getValue()) {
						// A receipt that does not parse sets a network error result but does not
						// stop the loop. A later transaction can still replace that result.
						Response response = ConverterFactory.getConverter().fromJson(transaction.receipt);
						
						if (response == null) {
							LoggerImpl.wB(null, "[HiveIAP] OneStore invalid response data");
							finishRestoreTransactionResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] OneStore onResponse() invalid response data");
						}
						else {
							JSONObject jsonRequest = new JSONObject();
							try {
								JSONObject jsonReceipt = new JSONObject();
								jsonReceipt.put("api_version", response.api_version);
								jsonReceipt.put("identifier", response.identifier);
								jsonReceipt.put("method", response.method);
								
								JSONObject jsonResult = new JSONObject();
								jsonResult.put("code", response.result.code);
								jsonResult.put("message", response.result.message);
								jsonResult.put("txid", response.result.txid);
								jsonResult.put("receipt", response.result.receipt);
								jsonResult.put("count", response.result.count);
								jsonResult.put("product", new OneStoreProduct(response.result.product.get(0)).toJSONObject());
								
								jsonReceipt.put("result", jsonResult);
								
								jsonRequest.put("receipt", jsonReceipt);
								jsonRequest.put("pid", transaction.gamePid);
								jsonRequest.put("market_pid", response.result.product.get(0).id);
								jsonRequest.put("market_purchase_status", 1);
								// request_type is 2 here, against 1 on the purchase path, and the
								// stored server_id is sent as well.
								jsonRequest.put("request_type", 2);
								jsonRequest.put("server_id", IAPNetwork.checkNull(transaction.serverId));
								jsonRequest.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));
								
								IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(jsonRequest);
								LoggerImpl.i("[HiveIAP] OneStore restore REQUEST_PURCHASE was: " + responsePurchase);
								LoggerImpl.iR(null, "[HiveIAP] OneStore restore REQUEST_PURCHASE was: " + (responsePurchase != null ? responsePurchase.mResult : ""));
								
								// Finished transactions are removed from storage and kept, with
								// their server answers, in two lists at the same index. The
								// rebuilt result JSON is kept in signature and later becomes the
								// product receipt.
								if (responsePurchase.isTransactionFinish) {
									IAPImpl.TransactionInfo.remove(transaction);
									if (responsePurchaseList == null) {
										responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
										transactionList = new ArrayList<IAPImpl.TransactionInfo.Transaction>();
									}
									responsePurchaseList.add(responsePurchase);
									transaction.signature = jsonResult.toString();
									transactionList.add(transaction);
								}
								
								// Across transactions, the server result with the highest
								// errorCode is kept. Answers with codes 0 and 10 end with the 10
								// result, in either order.
								if (finishRestoreTransactionResult == null) {
									finishRestoreTransactionResult = responsePurchase.mResult;
								}
								else if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
									finishRestoreTransactionResult = responsePurchase.mResult;
								}
								LoggerImpl.iB(null, "[HiveIAP] OneStore restore finishRestoreTransactionResult : " + finishRestoreTransactionResult);
							}
							catch (Exception e) {
								e.printStackTrace();
								String msg = "[HiveIAP] OneStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
								LoggerImpl.eB(null, msg);
								finishRestoreTransactionResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, msg);
							}
						}
					}
				}
				
				// This branch runs when at least one transaction finished, whichever result was
				// chosen. The product count is added to that result's message, so a message "ok"
				// with two matched products becomes "ok 2".
				if (responsePurchaseList != null) {
					List<MarketProduct> products = new ArrayList<MarketProduct>();
					List<IAP.IAPProduct> responseList = new ArrayList<IAP.IAPProduct>();
					List<String> transactionIdList = new ArrayList<String>();
					List<String> additionalInfoList = new ArrayList<String>();
					
					for (int i = 0; i < responsePurchaseList.size(); i++) {
						OneStoreProduct p = null;
						// Each finished transaction is matched to a cached product by store pid.
						// One with no match is left out of all four arrays, so they can be shorter
						// than responsePurchaseList but stay aligned with each other.
						for (OneStoreProduct product : oneStoreProducts) {
							if (TextUtils.equals(transactionList.get(i).marketPid, product.getMarketPid())) {
								product.setReceipt(transactionList.get(i).signature);
								p = product;
								products.add(p);
								responseList.add(responsePurchaseList.get(i).mProduct);
								transactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
								additionalInfoList.add(transactionList.get(i).additionalInfo);
								break;
							}
						}
					}
					isPurchasing = false;
					
					LoggerImpl.iB(null, "[HiveIAP] OneStore restore success: " + responsePurchaseList.size());
					finishRestoreTransactionResult.setMessage(finishRestoreTransactionResult.getMessage() + " " + products.size());
					IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, products.toArray(new MarketProduct[products.size()]), responseList.toArray(new IAP.IAPProduct[responseList.size()]), transactionIdList.toArray(new String[transactionIdList.size()]), additionalInfoList.toArray(new String[additionalInfoList.size()]), listener);
				}
				else if (finishRestoreTransactionResult != null) {
					isPurchasing = false;
					LoggerImpl.wB(null, "[HiveIAP] OneStore restore error: " + finishRestoreTransactionResult);
					IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, listener);
				}
				else {
					isPurchasing = false;
					LoggerImpl.iB(null, "[HiveIAP] OneStore restore transaction is nothing.");
					
					ResultAPI result = new ResultAPI(10, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED");
					IAPImpl.getInstance().onRestoreFinish(result, null, listener);
				}
			}
		}).start();
	}
}
