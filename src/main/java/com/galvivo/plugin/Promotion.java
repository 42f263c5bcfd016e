/*
 * Forwards promotion requests from the engine to com.galvivo.Promotion. executeNative runs
 * processURI and setEngagementReady on the calling thread and returns their response text. It
 * posts every other method to the UI thread of HiveActivity's most recent activity. There each
 * method builds the SDK's arguments from the request and registers a listener. Each callback wraps
 * the SDK result with HivePlugin.createResponse(resultAPI, request), adds its payload, and sends
 * the text to that call's targetObject through callEngine. The only shared state is callEngine.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same bridge pattern for com.galvivo.Promotion. Listener calls return "" at once and answer later
 * through callEngine with targetObject; processURI and setEngagementReady return their JSON
 * directly.
 */
public class Promotion {
    /**
     * Every listener made by this class sends its replies through this one engine bridge.
     */
    private ICallEngine callEngine;

    public Promotion(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Every view event of one call goes to the same targetObject, as "promotionViewResultType".
     */
    private com.galvivo.Promotion.PromotionViewListener viewListener(final String targetObject, final JSONObject param) {
        // A new listener is made for each call. showPromotion, showCustomContents, showOfferwall,
        // showReview and showExit all reply in this shape.
        return new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI resultAPI, com.galvivo.Promotion.PromotionViewResultType viewResultType) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                try {
                    // The view result goes out as the enum constant's name, so the engine compares
                    // it against constant names.
                    response.put("promotionViewResultType", viewResultType.name());
                } catch (JSONException e) {
                    //do nothing
                }
                // The listener can fire more than once for one call, and each event becomes its
                // own message to the same target.
                callEngine.callEngine(targetObject, response.toString());
            }
        };
    }

    // ============ public method ============
    public String showPromotion(final String targetObject, final JSONObject param) {
        // A missing or unknown type ends the call before it starts, so no response is sent.
        com.galvivo.Promotion.PromotionWebviewType type;
        try {
            // Upper-casing with Locale.US lets lower- and mixed-case names match the enum
            // constants. It also keeps the match the same under locales such as Turkish, where "i"
            // upper-cases differently.
            type = com.galvivo.Promotion.PromotionWebviewType.valueOf(param.optString("promotionType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return "";
        }
        com.galvivo.Promotion.showPromotion(type, param.optBoolean("isForced"), viewListener(targetObject, param));
        return "";
    }

    public String showCustomContents(final String targetObject, final JSONObject param) {
        com.galvivo.Promotion.PromotionCustomType type;
        try {
            // The custom type is matched the same way as in showPromotion; an empty or unknown
            // name returns before the SDK is called.
            type = com.galvivo.Promotion.PromotionCustomType.valueOf(param.optString("customType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return "";
        }
        // A missing "contentsKey" is passed on as an empty string.
        com.galvivo.Promotion.showCustomContents(type, param.optString("contentsKey"), viewListener(targetObject, param));
        return "";
    }

    public String showOfferwall(final String targetObject, final JSONObject param) {
        com.galvivo.Promotion.showOfferwall(viewListener(targetObject, param));
        return "";
    }

    public String showReview(final String targetObject, final JSONObject param) {
        com.galvivo.Promotion.showReview(viewListener(targetObject, param));
        return "";
    }

    public String showNativeReview(final String targetObject, final JSONObject param) {
        // No listener is given, so this call never sends anything back to the engine.
        com.galvivo.Promotion.showNativeReview();
        return "";
    }

    public String showExit(final String targetObject, final JSONObject param) {
        com.galvivo.Promotion.showExit(viewListener(targetObject, param));
        return "";
    }

    public String showUAShare(final String targetObject, final JSONObject param) {
        com.galvivo.Promotion.showUAShare(new com.galvivo.Promotion.PromotionShareListener() {
            @Override
            public void onPromotionShare(ResultAPI resultAPI) {
                // The reply carries only the result and the copied request fields, with no payload
                // of its own.
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, param).toString());
            }
        });
        return "";
    }

    public String getBannerInfo(final String targetObject, final JSONObject param) {
        // A missing type is passed as null, which the request sends as its default.
        String campaign = param.optString("campaignType", null);
        String banner = param.optString("bannerType", null);
        com.galvivo.Promotion.getBannerInfo(
                campaign == null ? null : com.galvivo.Promotion.PromotionCampaignType.valueOf(campaign.toUpperCase(Locale.US)),
                banner == null ? null : com.galvivo.Promotion.PromotionBannerType.valueOf(banner.toUpperCase(Locale.US)),
                new com.galvivo.Promotion.PromotionBannerInfoListener() {
                    @Override
                    public void onReceiveInfo(ResultAPI resultAPI, ArrayList<com.galvivo.Promotion.PromotionBanner> bannerInfo) {
                        JSONObject response = HivePlugin.createResponse(resultAPI, param);
                        JSONArray jsonArray = new JSONArray();
                        // The catch covers Exception rather than only JSONException, so it also
                        // handles a null bannerInfo. The loop's NullPointerException is caught,
                        // and the response goes out without "promotionBannerInfo".
                        try {
                            for (com.galvivo.Promotion.PromotionBanner item : bannerInfo) {
                                jsonArray.put(item.toJSON());
                            }
                            // The key is set only after the loop completes, so a failure inside
                            // the loop sends no partial list.
                            response.put("promotionBannerInfo", jsonArray);
                        } catch (Exception e) {
                            //do nothing
                        }
                        callEngine.callEngine(targetObject, response.toString());
                    }
                });
        return "";
    }

    public String getBadgeInfo(final String targetObject, final JSONObject param) {
        com.galvivo.Promotion.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI resultAPI, ArrayList<com.galvivo.Promotion.PromotionBadge> badgeInfo) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                JSONArray jsonArray = new JSONArray();
                // As in getBannerInfo, a null badgeInfo is caught here, and the response is sent
                // without "badgeInfoList".
                try {
                    for (com.galvivo.Promotion.PromotionBadge item : badgeInfo) {
                        jsonArray.put(item.toJSON());
                    }
                    response.put("badgeInfoList", jsonArray);
                } catch (Exception e) {
                    //do nothing
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String setAdditionalInfo(final String targetObject, final JSONObject param) {
        // optString gives "" for a missing "additionalInfo", and that empty string is passed on.
        com.galvivo.Promotion.setAdditionalInfo(param.optString("additionalInfo"));
        return "";
    }

    /**
     * The engagement events reply with the method key setEngagementHandler, as the one set through
     * Auth.initialize does.
     */
    public String setEngagementListener(final String targetObject, final JSONObject param) {
        // The listener is handed to the SDK on each call, so one registered here serves every
        // later engagement event, each sent to this call's targetObject.
        com.galvivo.Promotion.setEngagementListener(new com.galvivo.Promotion.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI resultAPI, com.galvivo.Promotion.EngagementEventType engagementEventType, com.galvivo.Promotion.EngagementEventState engagementEventState, JSONObject eventParam) {
                JSONObject response = HivePlugin.createResponse(resultAPI, param);
                try {
                    // This overwrites the "method" that createResponse copied from the request, so
                    // the engine routes these events to its handler key instead of to
                    // setEngagementListener.
                    response.put("method", "setEngagementHandler");
                    response.put("engagementEventType", engagementEventType.name());
                    response.put("engagementEventState", engagementEventState.name());
                    // put with a null eventParam removes the key, so an event without parameters
                    // arrives with no "param" field.
                    response.put("param", eventParam);
                } catch (JSONException e) {
                    //do nothing
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String processURI(final String targetObject, final JSONObject param) {
        JSONObject response = HivePlugin.createResponse(null, param);
        try {
            // The SDK's return value is answered under "processURI" in the same response.
            response.put("processURI", com.galvivo.Promotion.processURI(param.optString("uri")));
        } catch (JSONException e) {
            //do nothing
        }
        return response.toString();
    }

    public String setEngagementReady(final String targetObject, final JSONObject param) {
        // The SDK returns its ResultAPI at once, and it becomes the result of the response
        // returned below.
        ResultAPI result = com.galvivo.Promotion.setEngagementReady(param.optBoolean("isReady"));
        return HivePlugin.createResponse(result, param).toString();
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // These two answer at once, so they run on the calling thread.
        if ("processURI".equals(method)) {
            return processURI(targetObject, jsonParam);
        } else if ("setEngagementReady".equals(method)) {
            return setEngagementReady(targetObject, jsonParam);
        }
        // Without a recent activity the call logs and returns, and the engine receives no
        // callback.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // The other calls run on the UI thread. executeNative returns "" before they run; an
        // unknown method is ignored.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each branch passes on the targetObject and jsonParam captured from this request,
                // so later callbacks reach the caller that made it.
                if ("showPromotion".equals(method)) {
                    showPromotion(targetObject, jsonParam);
                } else if ("showCustomContents".equals(method)) {
                    showCustomContents(targetObject, jsonParam);
                } else if ("showOfferwall".equals(method)) {
                    showOfferwall(targetObject, jsonParam);
                } else if ("showReview".equals(method)) {
                    showReview(targetObject, jsonParam);
                } else if ("showNativeReview".equals(method)) {
                    showNativeReview(targetObject, jsonParam);
                } else if ("showExit".equals(method)) {
                    showExit(targetObject, jsonParam);
                } else if ("showUAShare".equals(method)) {
                    showUAShare(targetObject, jsonParam);
                } else if ("getBannerInfo".equals(method)) {
                    getBannerInfo(targetObject, jsonParam);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject, jsonParam);
                } else if ("setAdditionalInfo".equals(method)) {
                    setAdditionalInfo(targetObject, jsonParam);
                } else if ("setEngagementListener".equals(method)) {
                    setEngagementListener(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
