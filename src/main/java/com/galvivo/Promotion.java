package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 프로모션(뉴스, 공지, 배너, 오퍼월, 커스텀 컨텐츠, 리뷰, 종료 팝업, UA 공유, 유저 인게이지먼트)에 대한 인터페이스 목록<br>
 * Every call logs itself and hands over to the PromotionImpl singleton, as IAP does.
 */
public class Promotion {
    public static final String TAG = "Promotion";

    /**
     * Shows the promotion web views of one type from /api/init. A forced call shows views that
     * were switched off for today as well.
     */
    public static void showPromotion(PromotionWebviewType promotionType, boolean isForced, PromotionViewListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("promotionType = %s, isForced = %s, listener = %s", promotionType, isForced, listener));
        PromotionImpl.getInstance().showPromotion(promotionType, isForced, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Shows the custom view or board registered under contentsKey.
     */
    public static void showCustomContents(PromotionCustomType customType, String contentsKey, PromotionViewListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("customType = %s, contentsKey = %s, listener = %s", customType, contentsKey, listener));
        PromotionImpl.getInstance().showCustomContents(customType, contentsKey, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showOfferwall(PromotionViewListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PromotionImpl.getInstance().showOfferwall(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Shows the review popup when /api/review says so (state 1).
     */
    public static void showReview(PromotionViewListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PromotionImpl.getInstance().showReview(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Starts the Google Play in-app review flow. Google reports nothing back.
     */
    public static void showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "");
        PromotionImpl.getInstance().showNativeReview();
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Shows the exit popup with the more-games link from /api/moregames.
     */
    public static void showExit(PromotionViewListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PromotionImpl.getInstance().showExit(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Shows the share dialog with the invite message and link from /ua/user.
     */
    public static void showUAShare(PromotionShareListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PromotionImpl.getInstance().showUAShare(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void getBannerInfo(PromotionCampaignType campaignType, PromotionBannerType bannerType, PromotionBannerInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("campaignType = %s, bannerType = %s, listener = %s", campaignType, bannerType, listener));
        PromotionImpl.getInstance().getBannerInfo(campaignType, bannerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Lists the news and notice entries whose badge appeared after the target was last shown.
     */
    public static void getBadgeInfo(PromotionBadgeInfoListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PromotionImpl.getInstance().getBadgeInfo(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Added as game.additionalinfo to every promotion request and to coupon requests.
     */
    public static void setAdditionalInfo(String additionalInfo) {
        LoggerImpl.apiCalledLog(TAG, String.format("additionalInfo = %s", additionalInfo));
        PromotionImpl.getInstance().setAdditionalInfo(additionalInfo);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Handles an engagement URI (interwork, push, ...) as a deep link would. Returns whether it
     * was taken.
     */
    public static boolean processURI(String uri) {
        LoggerImpl.apiCalledLog(TAG, String.format("uri = %s", uri));
        boolean result = PromotionImpl.getInstance().processURI(uri);
        LoggerImpl.apiReturnLog(TAG, String.valueOf(result));
        return result;
    }

    public static ResultAPI setEngagementReady(boolean isReady) {
        LoggerImpl.apiCalledLog(TAG, String.format("isReady = %s", isReady));
        ResultAPI result = PromotionImpl.getInstance().setEngagementReady(isReady);
        LoggerImpl.apiReturnLog(TAG, result.toString());
        return result;
    }

    public static void setEngagementListener(EngagementListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        PromotionImpl.getInstance().setEngagementListener(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public enum PromotionWebviewType {
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        OFFERWALL("offerwall"),
        CUSTOM_VIEW("view"),
        CUSTOM_BOARD("board");

        private final String value;

        PromotionWebviewType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns null for a value that names no type, so a comparison with a constant is false.
         */
        public static PromotionWebviewType get(String value) {
            for (PromotionWebviewType type : values()) {
                if (type.value.equals(value))
                    return type;
            }
            return null;
        }
    }

    public enum PromotionCustomType {
        VIEW(PromotionWebviewType.CUSTOM_VIEW),
        BOARD(PromotionWebviewType.CUSTOM_BOARD);

        private final PromotionWebviewType webviewType;

        PromotionCustomType(PromotionWebviewType webviewType) {
            this.webviewType = webviewType;
        }

        public PromotionWebviewType getWebviewType() {
            return webviewType;
        }
    }

    public enum PromotionCampaignType {
        EVENT("event"),
        COMMON("common");

        private final String value;

        PromotionCampaignType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PromotionBannerType {
        ROLLING("rolling"),
        INTERSTITIAL("interstitial");

        private final String value;

        PromotionBannerType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The property key under which PromotionBadgeManager keeps the time the target was last shown.
     */
    public enum PromotionBadgeTarget {
        NEWS("promotion.badge_news_requested_at"),
        NOTICE("promotion.badge_notice_requested_at");

        private final String promotionKey;

        PromotionBadgeTarget(String promotionKey) {
            this.promotionKey = promotionKey;
        }

        public String getPromotionKey() {
            return promotionKey;
        }
    }

    /**
     * EXIT: the user chose to leave the game in the exit popup.
     */
    public enum PromotionViewResultType {
        OPENED,
        CLOSED,
        START_PLAYBACK,
        FINISH_PLAYBACK,
        EXIT
    }

    /**
     * EVENT is a game-host URI handed to the game as it is; the others are run by the SDK.
     */
    public enum EngagementEventType {
        EVENT,
        PROMOTION_VIEW,
        OFFERWALL_VIEW,
        COUPON,
        IAP_UPDATED
    }

    public enum EngagementEventState {
        BEGIN,
        START,
        END,
        FINISH
    }

    /**
     * One entry of /api/banner. A null object leaves every field at its default.
     */
    public static class PromotionBanner {
        public int pid = 0;
        public String imageUrl = null;
        public String linkUrl = null;
        public String typeLink = null;

        public PromotionBanner(JSONObject object) {
            if (object == null)
                return;
            pid = object.optInt("pid");
            imageUrl = object.optString("image", null);
            linkUrl = object.optString("link", null);
            typeLink = object.optString("type_link", null);
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("pid", pid);
                json.put("imageUrl", imageUrl);
                json.put("linkUrl", linkUrl);
                json.put("typeLink", typeLink);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    /**
     * A news or notice entry whose badge is new to the user.
     */
    public static class PromotionBadge {
        public PromotionBadgeTarget target;
        public String contentsKey;
        public String badgeType;

        public PromotionBadge(PromotionBadgeTarget target, String contentsKey, String badgeType) {
            this.target = target;
            this.contentsKey = contentsKey;
            this.badgeType = badgeType;
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("target", target.name());
                json.put("contentsKey", contentsKey);
                json.put("badgeType", badgeType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    public interface PromotionViewListener {
        void onPromotionView(ResultAPI result, PromotionViewResultType viewResultType);
    }

    public interface PromotionShareListener {
        void onPromotionShare(ResultAPI result);
    }

    public interface PromotionBannerInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionBanner> bannerInfo);
    }

    public interface PromotionBadgeInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> badgeInfo);
    }

    public interface EngagementListener {
        void onEngagement(ResultAPI result, EngagementEventType engagementEventType, EngagementEventState engagementEventState, JSONObject param);
    }
}
