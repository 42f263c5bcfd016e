/*
 * Consumes a coupon by sending its code through the shared UserEngagementNetwork instance and
 * reporting the outcome to a CouponListener. The constructor stores the code and listener, and
 * consume() issues the request. Its callback turns a failed request, a parsed server reply or an
 * unparsable body into exactly one listener call. The server's numeric "code" field is mapped to a
 * CouponConsumeResult through a table built once when that enum loads.
 */
package com.galvivo.impl.userengagement;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cross Promotion, Coupon 소모 관련 Class
 */
public class UserEngagementCoupon {

    private String couponCode = null;
    private PromotionImpl.CouponListener listener = null;

    /**
     * Cross Promotion, Coupon 소모 관련 Class 생성자.
     *
     * @param couponCode 소모할 coupon 의 couponCode.
     * @param listener callback listener.
     */
    public UserEngagementCoupon(String couponCode, PromotionImpl.CouponListener listener) {
        this.couponCode = couponCode;
        this.listener = listener;
    }

    /**
     * Coupon 을 소모한다.
     */
    public void consume() {
        // Copied into a final local so the anonymous callback below can use the listener held when
        // consume() was called.
        final PromotionImpl.CouponListener listener = this.listener;
        UserEngagementNetwork.getInstance().consumeCoupon(couponCode, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // A failed request skips the response body entirely: the listener gets the failing
                // result, a null consume result, and the result's text as the message.
                if (!result.isSuccess()) {
                    LoggerImpl.wB (Promotion.TAG, "[Coupon::consume] request failed : " + result.toString());
                    listener.onCouponConsume(result, null, result.toString());
                    return;
                }

                String strResult = response.content;
                try {
                    JSONObject jsonResult = new JSONObject(strResult);

                    // The code arrives as a JSON string and is parsed to an int, so "304" becomes
                    // 304 and maps to Used.
                    int code = Integer.valueOf(jsonResult.getString("code"));
                    String message = jsonResult.getString("msg");

                    // A successful request always reports a fresh ResultAPI, even when the server
                    // code is not 100. The business outcome travels in the enum, which is null for
                    // an unlisted code.
                    listener.onCouponConsume(new ResultAPI(), CouponConsumeResult.getCouponConsumeResult(code), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // When parsing fails, the raw body is passed as the message so the caller can
                    // still inspect it.
                    listener.onCouponConsume(new ResultAPI(-1, ResultAPI.Code.UserEngagementResponseFail, "unable to parse response"), null, strResult);
                }
            }
        });
    }

    /**
     * Coupon 소모 결과를 나타내는 Enum type class
     */
    public enum CouponConsumeResult {

        Success(100),
        InvalidParameter(200),
        AccountLimit(202),
        GroupLimit(203),
        MissingAppID(204),
        CouponLength(300),
        NoMatching(301),
        Unregistered(302),
        Using(303),
        Used(304),
        QuantitiesExcess(305),
        Expiration(306),
        AUSystemError(307),
        ExistingUserOnly(308),
        NewbieOnly(309),
        TargetNotFound(310),
        AllPaymentFailed(400),
        SomePaymentFailed(401),
        DBError(500),
        NetworkError(501);

        private int intVal;
        /**
         * Keys are the boxed intVal values, so the boxed int passed by getCouponConsumeResult
         * finds the matching constant.
         */
        private static Map<Object, Object> map = new HashMap<>();

        static {
            for (CouponConsumeResult consumeResult : CouponConsumeResult.values()) {
                map.put(consumeResult.intVal, consumeResult);
            }
        }
        CouponConsumeResult(int val) {
            this.intVal = val;
        }

        public int getValue() {
            return intVal;
        }

        /**
         * Returns null for any number without a constant, for example 201.
         */
        public static CouponConsumeResult getCouponConsumeResult(int number) {
            return (CouponConsumeResult) map.get(number);
        }
    }

    public enum PlatformType {
        NONE(""),
        K("k"),
        H("h");

        private String strVal = null;
        PlatformType(String val) {
            this.strVal = val;
        }

        public String getValue() {
            return strVal;
        }
    }
}
