/*
 * Adapts a Play Store billing helper to the IAPV4 market API as a single shared instance.
 * marketConnect must run first. It creates the helper, registers a receiver for purchase-update
 * broadcasts, sets up billing and queries the inventory. It then caches the inventory in
 * playStoreInventory and one product per configured pid in playStoreProducts. purchase, restore
 * and the two transaction-finish methods read that cached state; purchase and restore refuse to
 * start while isPurchasing or isRestoring is set, and the finish paths clear both flags. Most
 * helper calls are posted to the main looper, and results reach callers through IAPV4Impl or the
 * given listener, while the activity lifecycle methods drive the pause flag and teardown.
 */
package com.galvivo.impl.iapv4.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.iap.google.PlayStoreBroadcastReceiver;
import com.galvivo.impl.iap.google.PlayStoreHelper;
import com.galvivo.impl.iap.google.PlayStoreInventory;
import com.galvivo.impl.iap.google.PlayStoreProduct;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.google.PlayStoreResult;
import com.galvivo.impl.iap.google.PlayStoreSkuDetails;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * context, market and isInitialized are not declared here and come from BaseMarketAPI.
 * getProductInfo(String) and internalProductInfo, which several flows below rely on, are also
 * inherited from it.
 */
public class PlayStore extends BaseMarketAPI {
	/**
	 * These are keys of the developer payload that purchase builds and passes as one JSON string
	 * to launchPurchaseFlow.
	 */
	public static final String JSONTOKEN_VID = "vid";
	public static final String JSONTOKEN_VID_TYPE = "vid_type";
	public static final String JSONTOKEN_UID = "uid";
	public static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
	public static final String JSONTOKEN_MARKET_PRICE = "market_price";
	public static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
	public static final String JSONTOKEN_GAME_PRICE = "game_price";
	public static final String JSONTOKEN_SERVER_ID = "server_id";
	public static final String JSONTOKEN_ADDITIONAL_INFO = "additionalInfo";

	/**
	 * Holds the instance handed out by getInstance; it stays null until the public getInstance
	 * first runs, and onDestroy does not reset it.
	 */
	private static PlayStore mPlayStore = null;
	/**
	 * A new helper is created on every marketConnect, and onDestroy disposes and nulls it.
	 * Purchase, restore and the consume flows call it directly, so marketConnect has to come
	 * first.
	 */
	PlayStoreHelper mHelper = null;
	/**
	 * Registered on the main looper inside marketConnect and unregistered on the main looper in
	 * onDestroy.
	 */
	PlayStoreBroadcastReceiver mPromoReceiver = null;
	/**
	 * This is the action of the purchase-update broadcast that mPromoReceiver listens for.
	 */
	IntentFilter promoFilter = new IntentFilter(
			"com.android.vending.billing.PURCHASES_UPDATED");
	/**
	 * Holds the result of the last successful inventory query from marketConnect or restore.
	 * transactionFinish and transactionMultiFinish look up owned purchases here, and
	 * finishPurchaseTransaction adds each new purchase so it can be consumed later.
	 */
	PlayStoreInventory playStoreInventory;
	/**
	 * Index-aligned with market.marketPidList: entry i always belongs to pid i, whether or not the
	 * store returned details for it.
	 */
	PlayStoreProduct[] playStoreProducts;

	// plugin privates
	boolean isPause = false;
	/**
	 * Set by purchase once its checks pass, and cleared by finishPurchaseTransaction or any finish
	 * path. While it is set, purchase-update broadcasts are ignored and new purchase or restore
	 * calls are refused.
	 */
	boolean isPurchasing = false;
	/**
	 * Set when restore starts and cleared on every exit of the restore callback or by a finish
	 * path.
	 */
	boolean isRestoring = false;
	/**
	 * Records a broadcast that arrived while paused, together with the intent saved below, so
	 * onResume can replay it once.
	 */
	boolean isPurchaseUpdated = false;
	Intent savedPurchaseUpdatedIntent = null;

	// constructor
	private PlayStore(final Context context,
			final IAPV4Impl.IAPV4Market market) {
		super();
		LoggerImpl.vB(null, "[HiveIAP] create PlayStore");
		this.context = context;
		this.market = market;
	}

	/**
	 * The arguments are only used by the first call that creates the instance. A later call with a
	 * different market still returns the instance built with the first market.
	 */
	public static PlayStore getInstance(final Context context,
			final IAPV4Impl.IAPV4Market market) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore getInstance");
		if (mPlayStore == null) {
			mPlayStore = new PlayStore(context, market);
		}
		return mPlayStore;
	}

	/**
	 * Unlike the public overload this never creates the instance, so it returns null until
	 * getInstance(context, market) has run.
	 */
	protected static PlayStore getInstance() {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore getProtectedInstance");
		return mPlayStore; // null if not created yet
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);

		LoggerImpl.vB(null, "[HiveIAP] PlayStore resume");
		isPause = false;
		// A broadcast deferred during pause is delivered here as the four IAP_UPDATED engagement
		// states in the order BEGIN, START, END, FINISH. The saved flag and intent are then
		// cleared so the event fires only once.
		if (isPurchaseUpdated) {
			LoggerImpl.iB(null, "[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
			
			// engagement set
			final Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
			if (null != engagementListener) {
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null);
				
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null);
				
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null);
				
				engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null);
			}			

			// Clearing here means that several broadcasts received during one pause produce a
			// single replay, since only the last intent was kept.
			isPurchaseUpdated = false;
			savedPurchaseUpdatedIntent = null;

		}
	}

	@Override
	public void onPause(Activity activity) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore pause");
		// Set before the base pause runs, so any broadcast from here on is saved instead of being
		// delivered at once.
		isPause = true;
		super.onPause(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore destroy");

		// Resetting isInitialized makes a later marketConnect query the inventory again instead of
		// taking the "already initialized, skip" path; clearing the busy flags lets new flows
		// start.
		isInitialized = false;
		isPurchasing = false;
		isRestoring = false;

		if (mPromoReceiver != null) {
			// Unregistering is posted to the main looper, the same thread that registered the
			// receiver. An unregister error is only logged, and the finally block still drops the
			// reference.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						context.unregisterReceiver(mPromoReceiver);

					} catch (Exception e) {
						LoggerImpl
								.wB(null,
										"[HiveIAP] PlayStore destroy unregisterReceiver error: "
												+ e.toString());
					} finally {
						mPromoReceiver = null;
					}
				}
			});
		}

		// The helper is disposed right away, while the receiver removal above may still be waiting
		// in the main queue.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		super.onDestroy(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore onActivityResult: " + "requestCode : " + requestCode + ", " + "resultCode : " + resultCode + ", " + "data : " + (data == null ? "is null" : data.toString()));

		// pass the result to the billing helper once set up
		if (!isInitialized) {
			return;
		}
		if (mHelper == null) {
			return;
		}
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			LoggerImpl.iB(null, "[HiveIAP] PlayStore onActivityResult handled by IABUtil.");
		}

	}

	@Override
	public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore marketConnect");

		// Replaces any earlier helper; all later callbacks in this call read the field, not a
		// local copy.
		mHelper = new PlayStoreHelper(context);

		final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
		iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

		// With no market or no pids the connect fails at once with IAPV4FailMarketConnect. No
		// receiver is registered and no setup is started in that case.
		if (null == market || market.marketPidList.size() <= 0) {
			LoggerImpl.eB(null, "[HiveIAP] PlayStore pids is nothing.");

			isInitialized = false;

			listener.onIAPV4MarketInfo(
					new ResultAPI(ResultAPI.NETWORK,
							ResultAPI.Code.IAPV4FailMarketConnect,
							"[HiveIAP] PlayStore pids is nothing"), iapTypeList);

			return;
		}

		String pid;
		for (Iterator<String> i = market.marketPidList.iterator(); i.hasNext();) {
			pid = i.next();
			LoggerImpl.iB(null, "[HiveIAP] PlayStore pid : " + pid);
		}

		// Runs when the inventory query finishes. A failure reports
		// IAPV4PlayStoreQueryInventoryFail. A success builds playStoreProducts in pid order: for
		// pids [a, b] where only a has SKU details, entry 0 is built from a's details and entry 1
		// from the bare pid "b". An exception while building also reports
		// IAPV4PlayStoreQueryInventoryFail, and isInitialized stays false on every failure path.
		final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(PlayStoreResult result,
					PlayStoreInventory inventory) {
				LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.");

				if (result.isFailure()) {
					LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error : " + "Failed to query inventory: " + result);

					isInitialized = false;
					listener.onIAPV4MarketInfo(
							new ResultAPI(ResultAPI.RESPONSE_FAIL,
									ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
									"[HiveIAP] PlayStore Inventory Error : "
											+ "Failed to query inventory: "
											+ result), iapTypeList);

				} else {
					LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory was successful.");

					// The inventory is kept before products are built, so it survives even if the
					// loop below throws.
					playStoreInventory = inventory;
					if (null != market.marketPidList) {
						try {
							playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];
							for (int i = 0; i < market.marketPidList.size(); i++) {
								if (inventory.hasDetails(market.marketPidList.get(i))) {
									PlayStoreSkuDetails itemSkuDetails = inventory.getSkuDetails(market.marketPidList.get(i));
									PlayStoreProduct product = new PlayStoreProduct(itemSkuDetails);
									playStoreProducts[i] = product;
								} else {
									PlayStoreProduct product = new PlayStoreProduct(market.marketPidList.get(i));
									playStoreProducts[i] = product;
								}
								LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());

							}

							LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");

							// This is the only place that sets isInitialized to true, and it does
							// so only after every product entry is filled.
							isInitialized = true;

							listener.onIAPV4MarketInfo(
									new ResultAPI(ResultAPI.SUCCESS,
											ResultAPI.Code.Success,
											"[HiveIAP] PlayStore success"),
									iapTypeList);
						} catch (Exception e) {
							LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());

							isInitialized = false;

							listener.onIAPV4MarketInfo(
									new ResultAPI(ResultAPI.RESPONSE_FAIL,
											ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
											"[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()),
									iapTypeList);
						}

					} else {
						LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");

						isInitialized = false;

						listener.onIAPV4MarketInfo(
								new ResultAPI(ResultAPI.RESPONSE_FAIL,
										ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
										"[HiveIAP] PlayStore Inventory Error, itemListData is nothing"),
								iapTypeList);
					}
				}
			}
		};

		LoggerImpl.iB(null, "[HiveIAP] PlayStore starting setup");
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Receiver registration and billing setup run on the main looper, so the listener is
		// always called asynchronously from this method.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mPromoReceiver = new PlayStoreBroadcastReceiver(
						new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
							public void receivedBroadcast(Context context,
									Intent intent) {
								LoggerImpl.iB(null, "[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());

								// During a purchase the broadcast is dropped. Otherwise it is
								// fired immediately when resumed, or saved for onResume when
								// paused. If several arrive while paused, only the last intent is
								// kept.
								if (isPurchasing) { // purchasing period is
													// blocking.
									LoggerImpl.iB(null, "[HiveIAP] PlayStore is Purchasing. skip intent from promoReceiver.");
								} else {
									isPurchaseUpdated = true;
									savedPurchaseUpdatedIntent = intent;
									if (!isPause) {
										LoggerImpl.iB(null, "[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
										
										// engagement set
										final Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
										if (null != engagementListener) {
											engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.BEGIN, null);
											
											engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.START, null);
											
											engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.END, null);
											
											engagementListener.onEngagement(new ResultAPI(), Promotion.EngagementEventType.IAP_UPDATED, Promotion.EngagementEventState.FINISH, null);
										}
										
										isPurchaseUpdated = false;
										savedPurchaseUpdatedIntent = null;
									}
								}
							}
						});
				context.registerReceiver(mPromoReceiver, promoFilter);

				try {
					// The order of checks is: setup failure, then a helper disposed in the
					// meantime, then already initialized, which reports success without querying
					// again. Otherwise the inventory is queried, and its callback above sends the
					// final result to the listener.
					mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(PlayStoreResult result) {
							LoggerImpl.iB(null, "[HiveIAP] PlayStore setup finished");
							if (!result.isSuccess()) {
								LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : " + "Problem setting up in-app billing: " + result);

								isInitialized = false;
								listener.onIAPV4MarketInfo(
										new ResultAPI(ResultAPI.RESPONSE_FAIL,
												ResultAPI.Code.IAPV4PlayStoreSetupFail,
												"[HiveIAP] PlayStore Start Setup Error"),
										iapTypeList);

								return;
							}

							// onDestroy can null mHelper between startSetup and this callback, so
							// the helper is checked again before use.
							if (null == mHelper) {
								LoggerImpl.iB(null, "[HiveIAP] PlayStore helper been disposed.");

								isInitialized = false;
								listener.onIAPV4MarketInfo(
										new ResultAPI(ResultAPI.RESPONSE_FAIL,
												ResultAPI.Code.IAPV4PlayStoreSetupFail,
												"[HiveIAP] PlayStore helper been disposed"),
										iapTypeList);

							} else {
								if (!isInitialized) {

									// The pids are copied into a fresh list for the query; the
									// inventory callback then looks up details per pid by index.
									ArrayList<String> pidArrayList = new ArrayList<String>();
									if (market.marketPidList != null) {
										for (String pid : market.marketPidList) {
											pidArrayList.add(pid);
										}
										
										mHelper.queryInventoryAsync(true, pidArrayList, mGotInventoryForItemListListener);
										
									} else {
										mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
									}

									LoggerImpl.iB(null, "[HiveIAP] PlayStore Setup successful. Querying inventory.");

								} else {
									LoggerImpl.iB(null, "[HiveIAP] PlayStore was isInitialized, skip.");
									listener.onIAPV4MarketInfo(
											new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
								}
							}
						}
					});
				} catch (Exception e) {
					// An exception from startSetup is reported as NOT_SUPPORTED with
					// IAPV4PlayStoreSetupFail, which is distinct from the RESPONSE_FAIL used when
					// setup completes unsuccessfully.
					LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : " + e.toString());

					isInitialized = false;
					listener.onIAPV4MarketInfo(
							new ResultAPI(ResultAPI.NOT_SUPPORTED, 
									ResultAPI.Code.IAPV4PlayStoreSetupFail,
									"PlayStore Start Setup Error: Billing service unavailable on device."),
							iapTypeList);
				}
			}
		});
	}

	@Override
	public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore productInfo");
		// Passes the array cached by marketConnect, which stays null until the first successful
		// inventory query.
		internalProductInfo("PlayStore", playStoreProducts, listener);
	}

	@Override
	public synchronized void purchase(final String marketPid,
			final String additionalInfo,
			final IAPV4.IAPV4PurchaseListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore purchase");
		Handler mainHandler = new Handler(Looper.getMainLooper());

		// The synchronized method and the busy flags together refuse overlapping flows. The
		// refusal goes through onPurchaseFinish with IN_PROGRESS and no receipt.
		if (isPurchasing) { // using mutex pattern for solving Re-entrant problem.
			LoggerImpl.eB(null, "[HiveIAP] PlayStore purchase error: now Purchasing!");
			IAPV4Impl.getInstance().onPurchaseFinish(
					new ResultAPI(ResultAPI.IN_PROGRESS, 
							ResultAPI.Code.IAPV4InProgressPurchasing,
							"[HiveIAP] PlayStore purchase error: now Purchasing!"),
					null, listener);
			return;
		} else if (isRestoring) {
			LoggerImpl.eB(null, "[HiveIAP] PlayStore purchase error: now Restoring!");
			IAPV4Impl.getInstance().onPurchaseFinish(
					new ResultAPI(ResultAPI.IN_PROGRESS, 
							ResultAPI.Code.IAPV4InProgressRestoring,
							"[HiveIAP] PlayStore purchase error: now Restoring!"),
					null, listener);
			return;
		}

		// The product must be found both by the inherited lookup and in playStoreProducts. The
		// first supplies the game currency and price; the second supplies the market currency and
		// the micros price for the payload.
		final IAPV4.IAPV4Product product = getProductInfo(marketPid);

		PlayStoreProduct googleProduct = null;
		if (product != null) {
			LoggerImpl.iB(null, "[HiveIAP] PlayStore purchase marketPid: " + marketPid);
			for (PlayStoreProduct playStoreProduct : playStoreProducts) {
				if (TextUtils.equals(marketPid, playStoreProduct.getProductId())) {
					googleProduct = playStoreProduct;
					break;
				}
			}
		}

		// Every rejection here happens before isPurchasing is set, so a failed lookup never leaves
		// the flag set.
		if (TextUtils.isEmpty(marketPid) || product == null || googleProduct == null) {
			LoggerImpl.wB(null, "[HiveIAP] PlayStore purchase error: need product info for market pid: " + marketPid);
			IAPV4Impl.getInstance().onPurchaseFinish(
					new ResultAPI(
							-1, 
							ResultAPI.Code.IAPV4EmptyParamMarketPID,
							"[HiveIAP] PlayStore purchase error: need product info for market pid"), 
					null, listener);
			return;
		}

		LoggerImpl.iB(null, "[HiveIAP] PlayStore Purchasing");

		// Set before the payload is built and the flow launched. From here, every outcome reaches
		// finishPurchaseTransaction, which clears the flag again.
		isPurchasing = true;

		// construct developer payload
		JSONObject developerPayload = new JSONObject();

		// If any step throws, the exception is only logged and the payload holds whatever keys
		// were written before it. That partial payload is still sent with the purchase.
		try {
			if (!Property.getInstance().isLoaded()) {
				Property.getInstance().loadProperties(context);
			}
			
			AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
			String uid = null;
			String vid = null;
			String vidType = null;
			if (account != null) {
				uid = account.uid;
				vid = account.vid;
				vidType = account.vidType;
			}
			// Missing or empty values are written as JSONObject.NULL instead of being skipped, so
			// every key is present in the serialized payload with a null value.
			if (account == null || TextUtils.isEmpty(vid)) {
				developerPayload.put(JSONTOKEN_VID, JSONObject.NULL);
			} else {
				developerPayload.put(JSONTOKEN_VID, account.vid);
			}

			if (account == null || TextUtils.isEmpty(vidType)) {
				developerPayload.put(JSONTOKEN_VID_TYPE, JSONObject.NULL);
			} else {
				developerPayload.put(JSONTOKEN_VID_TYPE, account.vidType);
			}

			if (TextUtils.isEmpty(uid)) {
				developerPayload.put(JSONTOKEN_UID, JSONObject.NULL);
			} else {
				developerPayload.put(JSONTOKEN_UID, uid);
			}

			developerPayload.put(JSONTOKEN_MARKET_CURRENCY, googleProduct.getPriceCurrencyCode());
			// The price is taken in micros from the SKU details, for example 1.99 becomes 1990000.
			// This sits beside the game-side currency and price from the base product.
			developerPayload.put(JSONTOKEN_MARKET_PRICE, googleProduct.getPriceAmountMicros());

			// construct game market purchase property
			developerPayload.put(JSONTOKEN_GAME_CURRENCY, product.currency);
			developerPayload.put(JSONTOKEN_GAME_PRICE, product.price);

			String serverId = ConfigurationImpl.getInstance().getServerId();
			
			if(TextUtils.isEmpty(serverId)) {
				developerPayload.put(JSONTOKEN_SERVER_ID, JSONObject.NULL);
			} else {
				developerPayload.put(JSONTOKEN_SERVER_ID, serverId);
			}
			
			if(TextUtils.isEmpty(additionalInfo)) {
				developerPayload.put(JSONTOKEN_ADDITIONAL_INFO, JSONObject.NULL);
			} else {
				developerPayload.put(JSONTOKEN_ADDITIONAL_INFO, additionalInfo);
			}
		} catch (Exception e) {
			LoggerImpl.wB(null, "[HiveIAP] PlayStore developer payload exception: " + e.toString());
		}
		LoggerImpl.iB(null, "[HiveIAP] PlayStore developer payload " + developerPayload.toString());

		// purchase
		playStoreLaunchPurchaseFlow(marketPid, additionalInfo, developerPayload.toString(), listener);
	}

	@Override
	public void restore(final IAPV4.IAPV4RestoreListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore restore");

		// This uses the same in-progress refusal as purchase, reported through onRestoreFinish
		// with no receipts.
		if (isPurchasing) { // using mutex pattern for solving Re-entrant problem.
			LoggerImpl.eB(null, "[HiveIAP] PlayStore restore error: now Purchasing!");
			IAPV4Impl.getInstance().onRestoreFinish(
					new ResultAPI(ResultAPI.IN_PROGRESS, 
									ResultAPI.Code.IAPV4InProgressPurchasing,
									"[HiveIAP] PlayStore restore error: now Purchasing!")
					, null, listener);
			return;
		} else if (isRestoring) {
			LoggerImpl.eB(null, "[HiveIAP] PlayStore restore error: now Restoring!");
			IAPV4Impl.getInstance().onRestoreFinish(
					new ResultAPI(ResultAPI.IN_PROGRESS, 
									ResultAPI.Code.IAPV4InProgressRestoring,
									"[HiveIAP] PlayStore restore error: now Restoring!")
					, null, listener);
			return;
		}

		// Set before the query is posted. Each branch of the callback, and the catch around the
		// posting, clears it before reporting.
		isRestoring = true;
		final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(PlayStoreResult result,
					PlayStoreInventory inventory) {
				LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory for Restore finished.");

				if (result.isFailure()) {
					LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Error : " + "Failed to query inventory: " + result);

					isRestoring = false;

					IAPV4Impl.getInstance().onRestoreFinish(
							new ResultAPI(ResultAPI.RESPONSE_FAIL, 
									ResultAPI.Code.IAPV4FailToRestore,
									"[HiveIAP] PlayStore inventory error. code-"
											+ result.getResponse() + ", "
											+ result.toString()), null, listener);

				} else {
					LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore Query inventory was successful.");

					// A successful restore replaces the cached inventory, so later consumes see
					// the purchases found here.
					playStoreInventory = inventory;
					try {
						List<PlayStorePurchase> purchases = null;
						purchases = inventory.getAllPurchases();

						// Each owned purchase becomes one receipt, with product info looked up by
						// its SKU. A null or empty list is reported as IAPV4NothingToRestore
						// instead of success.
						if (null != purchases && !purchases.isEmpty()) {
							LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore owned. : " + purchases.size());
							List<IAPV4.IAPV4Receipt> receiptDatas = new ArrayList<IAPV4.IAPV4Receipt>();
							for (PlayStorePurchase purchase : purchases) {
								IAPV4.IAPV4ReceiptGoogle receiptItem = new IAPV4.IAPV4ReceiptGoogle(
										getProductInfo(purchase.getSku()), purchase.getAdditionalInfo(), purchase);
								receiptDatas.add(receiptItem);
							}

							isRestoring = false;

							IAPV4Impl.getInstance().onRestoreFinish(
									new ResultAPI(),
									receiptDatas, listener);

						} else {
							LoggerImpl.iB(null, "[HiveIAP] PlayStore restore not owned.");

							isRestoring = false;

							IAPV4Impl.getInstance().onRestoreFinish(
									new ResultAPI(
											10, 
											ResultAPI.Code.IAPV4NothingToRestore,
											"[HiveIAP] PlayStore restore not owned"), null, listener);

						}
					} catch (Exception e) {
						e.printStackTrace();
						LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Exception : " + "Failed to query inventory: " + e.toString());

						isRestoring = false;

						IAPV4Impl.getInstance().onRestoreFinish(
								new ResultAPI(ResultAPI.RESPONSE_FAIL, 
										ResultAPI.Code.IAPV4FailToRestore,
										"[HiveIAP] PlayStore restore inventory exception. "
												+ e.toString()), null,
								listener);

					}

				}
			}
		};

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// Queries the full inventory without a pid list; only the owned purchases are
					// read from it.
					mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);

				} catch (Exception e) {
					LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : " + "Failed to query inventory: " + e.toString());

					isRestoring = false;
					IAPV4Impl.getInstance().onRestoreFinish(
							new ResultAPI(ResultAPI.RESPONSE_FAIL, 
									ResultAPI.Code.IAPV4FailToRestore,
									"[HiveIAP] PlayStore restore queryInventoryAsync exception. "
											+ e.toString()), null, listener);

				}
			}
		});

	}

	@Override
	public synchronized void transactionFinish(final String marketPid,
			final IAPV4.IAPV4TransactionFinishListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore transactionFinish : " + marketPid);

		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// A pid with no owned purchase in the cached inventory fails without calling
					// consume. A purchase bought through purchase is present because
					// finishPurchaseTransaction adds it.
					if (playStoreInventory.hasPurchase(marketPid)) {
						mHelper.consumeAsync(playStoreInventory.getPurchase(marketPid),
								new PlayStoreHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {
										ResultAPI resultAPI;
										IAPV4.IAPV4ReceiptGoogle data = null;
										// The receipt is only built when consume succeeds; on
										// failure the listener gets a null receipt.
										if (result.isSuccess()) {
											LoggerImpl.iB(null, "[HiveIAP] PlayStore transactionFinish successful");
											resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish successful");
											data = new IAPV4.IAPV4ReceiptGoogle(
															   getProductInfo(purchase.getSku()),
															   purchase.getAdditionalInfo(),
															   purchase);
										} else {
											LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume error");
											resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL,
															  ResultAPI.Code.IAPV4PlayStoreFinishFail,
															  "[HiveIAP] PlayStore finish purchase transaction consume error : \n"
																	+ result);
										}

										isPurchasing = false;
										isRestoring = false;

										IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, data, listener);
									}
								});
					} else {
						LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume - not owned purchase item : " + marketPid);

						isPurchasing = false;
						isRestoring = false;

						IAPV4Impl.getInstance().onTransactionFinish(
							new ResultAPI(ResultAPI.RESPONSE_FAIL,
									ResultAPI.Code.IAPV4PlayStoreFinishFail,
									"[HiveIAP] PlayStore transactionFinish - not owned purchase item : " + marketPid),
							marketPid, null, listener);
					}
				} catch (Exception e) {
					LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString());

					isPurchasing = false;
					isRestoring = false;

					IAPV4Impl.getInstance().onTransactionFinish(
							new ResultAPI(ResultAPI.RESPONSE_FAIL,
									ResultAPI.Code.IAPV4PlayStoreFinishFail,
									"[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString()),
							marketPid, null, listener);
				}
			}
		});
	}

	@Override
	public synchronized void transactionMultiFinish(final List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
		final ArrayList<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
		final ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptList = new ArrayList<IAPV4.IAPV4Receipt>();
		final List<PlayStorePurchase> playStorePurchases = new ArrayList<PlayStorePurchase>();

		for (int i = 0; i < marketPidList.size(); i++) {
			if (playStoreInventory.hasPurchase(marketPidList.get(i))) {
				playStorePurchases.add(playStoreInventory.getPurchase(marketPidList.get(i)));
				resultAPIList.add(null);
				iapv4ReceiptList.add(null);
			} else {
				resultAPIList.add(new ResultAPI(
												-1,
												ResultAPI.Code.IAPV4PlayStoreFinishFail,
												"[HiveIAP] PlayStore transactionMultiFinish - invalid market pid. (not owned market pid)"
												));
				iapv4ReceiptList.add(null);
			}
		}

		final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results) {
				LoggerImpl.dB(null, "[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
				LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore End consumption flow.");

				// Each consumed purchase is mapped back to a position by finding the first pid
				// equal to its SKU. That position then receives a default success with a receipt,
				// or a failure carrying the store result text.
				for (int i = 0; i < purchases.size(); i++) {
					PlayStoreResult result = results.get(i);
					PlayStorePurchase purchase = purchases.get(i);

					int index = -1;
					if (purchase != null) {
						for (int j = 0; j < marketPidList.size(); j++) {
							if (TextUtils.equals(marketPidList.get(j), purchase.getSku())) {
								index = j;
								break;
							}
						}
					}
					if (index == -1) {
						break;
					}

					if (result.isSuccess()) {
						resultAPIList.set(index, new ResultAPI());
						iapv4ReceiptList.set(index, new IAPV4.IAPV4ReceiptGoogle(
								getProductInfo(purchase.getSku()),
								purchase.getAdditionalInfo(),
								purchase));
					} else {
						resultAPIList.set(index, new ResultAPI(ResultAPI.RESPONSE_FAIL,
								ResultAPI.Code.IAPV4PlayStoreFinishFail,
								result.toString()));
						iapv4ReceiptList.set(index, null);
					}
				}

				LoggerImpl.iB(null, "[HiveIAP] PlayStore restore consume end: " + purchases.size());

				// Both busy flags are cleared before reporting, as in the single-pid consume.
				isPurchasing = false;
				isRestoring = false;

				IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptList, listener);
			}
		};

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				LoggerImpl.iB(null, "[HiveIAP] PlayStore transactionMultiFinish Starting Multi consumption.");
				try {
					mHelper.consumeAsync(playStorePurchases, mConsumeMultiFinishedListener);
				} catch (Exception e) {
					LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionMultiFinish consumeAsync Exception : " + e.toString());
					// If consumeAsync throws, only the placeholders still null are turned into
					// failures. Pids already rejected as not owned keep their original result.
					for (int i = 0; i < resultAPIList.size(); i++) {
						if (null == resultAPIList.get(i)) {
							resultAPIList.set(i, new ResultAPI(ResultAPI.RESPONSE_FAIL, 
									ResultAPI.Code.IAPV4PlayStoreFinishFail,
								"[HiveIAP] PlayStore transactionMultiFinish consumeAsync Exception : " + e.toString()));
							iapv4ReceiptList.set(i, null);
						}
					}

					isPurchasing = false;
					isRestoring = false;

					IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptList, listener);
				}
			}
		});

	}

	@Override
	public void getBalanceInfo(final IAPV4.IAPV4BalanceInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore balance");
		LoggerImpl.wB(null, "[HiveIAP] PlayStore balance not supported api");
		listener.onIAPV4Balance(
				new ResultAPI(ResultAPI.NOT_SUPPORTED,
						ResultAPI.Code.IAPV4MarketNotSupportedAPI,
						"[HiveIAP] PlayStore balance not supported api"), 0);
	}

	@Override
	public void showMarketSelection(final IAPV4.IAPV4MarketInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore showPayment");
		LoggerImpl.wB(null, "[HiveIAP] PlayStore showPayment not supported api");
		listener.onIAPV4MarketInfo(
				new ResultAPI(ResultAPI.NOT_SUPPORTED,
						ResultAPI.Code.IAPV4MarketNotSupportedAPI,
						"[HiveIAP] PlayStore showPayment not supported api"),
				null);
	}

	@Override
	public void showCharge(final IAPV4.IAPV4BalanceInfoListener listener) {
		LoggerImpl.vB(null, "[HiveIAP] PlayStore showCharge");
		LoggerImpl.wB(null, "[HiveIAP] PlayStore showCharge not supported api");
		listener.onIAPV4Balance(
				new ResultAPI(ResultAPI.NOT_SUPPORTED,
						ResultAPI.Code.IAPV4MarketNotSupportedAPI,
						"[HiveIAP] PlayStore showCharge not supported api"), 0);
	}

	@SuppressLint("TrulyRandom")
	private void playStoreLaunchPurchaseFlow(final String marketPid, final String additionalInfo, final String developPayload, final IAPV4.IAPV4PurchaseListener listener) {
		try {
			// pick up non-minus number with Random
			final SecureRandom randomGen = new SecureRandom();
			int requestCode = randomGen.nextInt(65500);
			if (requestCode < 0) {
				requestCode = -requestCode;
			}

			LoggerImpl.iB(null, "[HiveIAP] PlayStore launchPurchaseFlow: " + marketPid);
			mHelper.launchPurchaseFlow(
					HiveActivity.getRecentActivity(),
					marketPid,
					requestCode,
				    new PlayStoreHelper.OnIabPurchaseFinishedListener() {
							public void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase) {
								LoggerImpl.iB(null, "[HiveIAP] PlayStore onIabPurchaseFinished: " + result + ", purchase: " + purchase);

								if (result.isFailure()) {
									if (result.getResponse() == 7) {
										LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");

										finishPurchaseTransaction(
													new ResultAPI(-10,
																  ResultAPI.Code.IAPNeedRestore,
																  "[HiveIAP] PlayStore need restore"),
													marketPid, additionalInfo, null, listener);
									} else if(result.getResponse() == -1005) {
										LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase user canceled");
										
										finishPurchaseTransaction(
												new ResultAPI(ResultAPI.CANCELED,
															  ResultAPI.Code.IAPCancelPayment,
															  "[HiveIAP] PlayStore user canceled"),
												marketPid, additionalInfo, null, listener);
									} else {
										LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase failed: " + result.getResponse());
										finishPurchaseTransaction(
												new ResultAPI(ResultAPI.RESPONSE_FAIL,
															  ResultAPI.Code.IAPFailPayment,
															  "[HiveIAP] PlayStore purchase failed: code-" + String.valueOf(result.getResponse()) + ", " + result.toString()),
												marketPid, additionalInfo, null, listener);
									}
								} else {
									LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase successful");

									// Only the success branch passes the purchase on; every
									// failure branch passes null, so no receipt is built for it.
									finishPurchaseTransaction(
												new ResultAPI(ResultAPI.SUCCESS,
															  ResultAPI.Code.Success,
															  "[HiveIAP] PlayStoreActivity purchase successful"),
											marketPid, additionalInfo, purchase, listener);
								}
							}
				  	},
					developPayload);

		} catch (Exception e) {
			LoggerImpl.wB(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString());
			finishPurchaseTransaction(
					new ResultAPI(ResultAPI.RESPONSE_FAIL,
							ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException,
							"[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()),
					marketPid, additionalInfo, null, listener);
		}
	}

	/**
	 * On success, the purchase is added to the cached inventory so a later transactionFinish for
	 * the same pid finds it to consume. The receipt is built from the pid's product info and
	 * additionalInfo. The flags are cleared before onPurchaseFinish, so a new purchase started
	 * from the listener is not refused as in progress.
	 */
	private synchronized void finishPurchaseTransaction(final ResultAPI resultAPI, final String marketPid, final String additionalInfo, final PlayStorePurchase data, final IAPV4.IAPV4PurchaseListener listener) {
		LoggerImpl.dB(null, 
						"[HiveIAP] PlayStore finish purchase transaction: "
								+ resultAPI.toString()
								+ "\n    PlayStorePurchase : " + data);

		IAPV4.IAPV4ReceiptGoogle receiptGoogle = null;
		if (resultAPI.isSuccess()) {
			playStoreInventory.addPurchase(data);
			receiptGoogle = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(marketPid), additionalInfo, data);
		}

		isPurchasing = false;
		isRestoring = false;

		IAPV4Impl.getInstance().onPurchaseFinish(resultAPI, receiptGoogle, listener);
	}

	/**
	 * Renames four older IAP codes to their IAPV4 counterparts and replaces the message with the
	 * resource string for the new code. For example, IAPCancelPayment becomes IAPV4CancelPayment
	 * with the text stored under that code's key. Any other code returns early with both code and
	 * message unchanged.
	 */
	private void playStoreIAPV4ErrorCodeConvert(ResultAPI result) {
		// change code from Code.IAP... to Code.IAPV4...
		switch (result.code) {
		case IAPNeedRestore:
			result.code = ResultAPI.Code.IAPV4NeedRestore;
			break;
		case IAPCancelPayment:
			result.code = ResultAPI.Code.IAPV4CancelPayment;
			break;
		case IAPFailPayment:
			result.code = ResultAPI.Code.IAPV4FailPayment;
			break;
		case IAPPlayStoreLaunchPurchaseFlowException:
			result.code = ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException;
			break;
		default:
			return;
		}
		result.setMessage(Resource.getString(result.code.getKey()));
	}

}
