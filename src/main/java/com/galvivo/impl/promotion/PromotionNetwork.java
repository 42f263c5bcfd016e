/*
 * Builds and sends requests to the promotion server and turns its JSON replies into plain objects.
 * Most API methods put their own fields into a small JSONObject and pass it to
 * generateRequestObject. That method wraps it under "promotion", beside a "user" object of account
 * and device data and a "game" object of app data. The caller then hands the serialized body to
 * HttpClient with a path appended to the NEW_PROMOTION base URL. sendDownloadInfo instead sends a
 * flat body of its own, and isUpdatedDownloadInfo and saveDownloadInfoVersion share one stored
 * property holding the app version code it was last saved for. The nested Response classes each
 * take the raw reply string and keep their defaults when fields are absent or parsing fails.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with no instance fields; the only shared state is the static fields below, so every
 * caller of getInstance works on the same additional info.
 */
public class PromotionNetwork {
    /**
     * Path segments for newsLogAPI: LOG_OPEN yields "/news/log_open/banner_image" and LOG_CLICK
     * yields "/news/log_click/banner_image".
     */
    public  final static String LOG_OPEN  = "log_open";
    public  final static String LOG_CLICK  = "log_click";

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static PromotionNetwork promotionNetwork = new PromotionNetwork();
    /**
     * Optional text sent as game.additionalinfo. Because it is static, a value set once goes into
     * every request built afterwards until it is replaced.
     */
    private static String additionalInfo = null;

    public static PromotionNetwork getInstance() {
        return promotionNetwork;
    }

    private PromotionNetwork() {
    }

    /**
     * Returns the request body with "user", "game" and "promotion". The parameters object is
     * placed as given; when it is null, org.json's put drops the key, so apiReview, apiMoregames
     * and appInvitationData send no "promotion" member. The three parts are attached to root only
     * at the end, so a JSONException while filling user or game prints its trace and returns an
     * empty root, which the caller still sends.
     */
    public JSONObject generateRequestObject(JSONObject parameters) {
        Context mContext = Configuration.getContext();
        JSONObject root = new JSONObject();

        try {
            // user is a JSONObjectCI; put with a KEY array fills the listed keys, here only VID,
            // and the vid is then checked under that key's string name.
            JSONObjectCI user = new JSONObjectCI();
            Auth.Account curAccount = Auth.getAccount();
            // uid comes from the current Auth account, or is null when there is no account.
            user.put("uid", curAccount != null ? curAccount.uid : null);
            user.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
            // When no vid was filled, a fixed fallback vid is written together with vid_type "v1",
            // so in this case both keys are always present.
            if (TextUtils.isEmpty(user.optString(JSONObjectCI.KEY.VID.getValue()))) {
                user.put(JSONObjectCI.KEY.VID.getValue(), "-703");
                user.put("vid_type", "v1");
            }

            // A null server id is sent as the empty string.
            String worldId = ConfigurationImpl.getInstance().getServerId();
            user.put("world", worldId == null ? "" : worldId);

            // Properties are loaded lazily here because the device id is read right after. Without
            // the load, the first request could carry no device id. Auth (v1) keeps it as
            // "auth.did", AuthV4 as "authv4.did", as in sendDownloadInfo.
            if (!Property.getInstance().isLoaded())
                Property.getInstance().loadProperties(mContext);
            // The did key follows the AuthV4 account's vidType, not the "v1" vid_type written
            // above for an empty vid: "v1" reads "auth.did", and any other value, including null,
            // reads "authv4.did".
            user.put("did", Property.getInstance().getValue(TextUtils.equals(AuthV4Impl.getAccountV4().vidType, "v1") ? "auth.did" : "authv4.did"));
            // MAC address is not collected
            String mac = null;
            user.put("mac", mac);
            // These values come straight from the Android helpers without checkNull, unlike
            // language and country below.
            user.put("mcc", Android.getMobileCountryCode(mContext));
            user.put("advertising_id", Android.getAdvertisingId());
            // The limit-ad-tracking flag goes out as the integer 1 or 0, not as a boolean.
            user.put("is_limit_ad_tracking", Android.getIsLimitAdTracking() ? 1 : 0);
            user.put("imei", Android.getDeviceID(mContext));

            // checkNull turns an empty value or the literal text "null" into JSONObject.NULL, so
            // the key stays in the body with a JSON null.
            user.put("language", checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
            user.put("country", checkNull(Android.getCountry()));

            Point displaySize = Android.getDisplaySize(mContext);
            // Display width and height are sent as decimal strings; a 1080 by 2340 display gives
            // "1080" and "2340".
            user.put("width", String.valueOf(displaySize.x));
            user.put("height", String.valueOf(displaySize.y));
            user.put("device", Android.getDeviceModel());
            user.put("os_version", Android.getOSVersion());

            // game holds app data: the app id, the version name and code, and the versions below.
            JSONObject game = new JSONObject();
            game.put("appid", Configuration.getAppId());
            game.put("app_version", Android.getAppVersion(mContext));
            game.put("app_versioncode", Android.getAppVersionCode(mContext));
            // JSONObject.NULL, unlike a Java null, keeps lib_version in the body with an explicit
            // JSON null.
            game.put("lib_version", JSONObject.NULL);
            // sdk_version is taken out of user and placed under game, so the value is sent only
            // once, in game.
            game.put("sdk_version", user.get("sdk_version"));
            user.remove("sdk_version");
            // Empty string when setAdditionalInfo was never called or was given an empty value.
            game.put("additionalinfo", getAddtionalInfo());

            root.put("user", user);
            root.put("game", game);
            root.put("promotion", parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * 프로모션 초기 설정 API
     *
     * @param content_key               오퍼월을 열기 위해 오퍼월 컨트롤러에서 부여받은 키 값
     * @param typeWebview               뉴스:NEWS ,쇼케이스:SHOWCASE , 이벤트:EVENT , 전면배너:POPUP
     * @param forced                    true:webview 억제, false:override된 정책을 따름
     * @param httpRequestListener
     */
    public void apiInit(String content_key, Promotion.PromotionWebviewType typeWebview, Boolean forced, HttpRequestListener httpRequestListener){
        apiInit(content_key, typeWebview, forced, null, httpRequestListener);
    }
    /**
     * Sends the init request. pid is always 0 here. forced is unboxed, so it must be non-null:
     * true becomes "on" and false "off". typeWebview must be non-null for getValue. A null
     * deeplink, as passed by the shorter overload, is dropped from the object by put.
     */
    public void apiInit(String content_key, Promotion.PromotionWebviewType typeWebview, Boolean forced, JSONObject deeplink, HttpRequestListener httpRequestListener){
        // This local named Promotion obscures the imported Promotion class for the rest of the
        // method, so Promotion.something below it refers to this JSONObject.
        JSONObject Promotion = new JSONObject();
        try {
            Promotion.put("content_key", content_key);
            Promotion.put("pid", 0);
            Promotion.put("type_webview", typeWebview.getValue());
            Promotion.put("forced", forced ? "on" : "off");
            Promotion.put("deeplink", deeplink);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        // The endpoint is the NEW_PROMOTION base URL plus "/api/init"; the reply goes to the
        // listener unparsed.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/init");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 인앱 리뷰 API
     *
     * @param httpRequestListener
     */
    public void apiReview(HttpRequestListener httpRequestListener){
        // The review request has no promotion fields; only the user and game parts are sent.
        JSONObject inputJsonObject = generateRequestObject(null);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 인앱 리뷰 버튼 클릭 API
     *
     * @param  typeButton 인앱 리뷰에서 클릭한 버튼 타입의 키 값 ok:좋아요 no:별로에요 later:다음에요
     * @param  httpRequestListener
     */
    public void apiReviewClick(String typeButton, HttpRequestListener httpRequestListener){
        JSONObject Promotion = new JSONObject();
        try {
            // The button type is sent as given and is not checked against the "ok", "no" and
            // "next" keys that ResponseReview uses.
            Promotion.put("type_button", typeButton);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review/click");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);

        // The same button type is also passed to analytics, after the request has been handed to
        // HttpClient.
        AnalyticsImpl.getInstance().sendReviewClick(typeButton);
    }


    /**
     * 더 많은 게임 API
     *
     * @param  httpRequestListener
     */
    public void apiMoregames(HttpRequestListener httpRequestListener){
        // As in apiReview, only the user and game parts are sent.
        JSONObject inputJsonObject = generateRequestObject(null);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 더 많은 게임 버튼 클릭 API
     *
     * @param  typeButton 더 많은 게임 버튼의 종류 more: 더 많은 게임, close: 게임종료, cancel: 취소
     * @param  httpRequestListener
     */
    public void apiMoregamesClick(String typeButton, HttpRequestListener httpRequestListener){
        JSONObject Promotion = new JSONObject();
        try {
            // The button type is sent unchecked.
            Promotion.put("type_button", typeButton);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames/click");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 보상형 광고 종료 API
     *
     * @param  pid    동영상 광고의 프로모션 아이디 값(초기 설정 API response)
     * @param  httpRequestListener
     */
    public void apiVideoEnd(int pid, HttpRequestListener httpRequestListener){
        JSONObject Promotion = new JSONObject();
        try {
            // pid is sent as a JSON number.
            Promotion.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        // Unlike the /api/ calls, the video endpoints sit directly under the base URL, at
        // "/video/end" and "/video/close".
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/video/end");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 보상형 광고 중단 API
     *
     * @param  pid                  동영상 광고의 프로모션 아이디 값 (초기 설정 API response)
     * @param  typeVideoClose       광고의 중단 유형 0: minimize_exit (광고 중 x키누름) 1: tural_exit (광고 중 하드웨어 버튼 누름)
     * @param  message              메세지 내용은 신경쓰지 않는다.
     * @param  runtime              동영상의 재생 시간
     * @param  httpRequestListener
     */
    public void apiVideoClose(int pid, String typeVideoClose, String message, int runtime, HttpRequestListener httpRequestListener){
        JSONObject Promotion = new JSONObject();
        try {
            // All four fields are sent as given. A null typeVideoClose or message is dropped by
            // put, while pid and runtime always appear as numbers.
            Promotion.put("pid", pid);
            Promotion.put("type_video_close", typeVideoClose);
            Promotion.put("message", message);
            Promotion.put("runtime", runtime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/video/close");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 앱 초대 통계 API
     *
     * @param  httpRequestListener
     */
    public void appInvitationData(HttpRequestListener httpRequestListener){
        // Only the user and game parts are sent; ResponseAppInvitation reads this endpoint's
        // reply.
        JSONObject inputJsonObject = generateRequestObject(null);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/ua/user");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * Reports download info to "/api/cpi" with a flat body that does not go through
     * generateRequestObject. vid_type "v1" reads the did from "auth.did", and any other value,
     * including null, reads it from "authv4.did". Every value passes through checkNull, so a
     * missing referrer, for example, is sent as a JSON null rather than left out. Any exception
     * while filling the body is printed, and the partly filled body is still sent.
     */
    public void sendDownloadInfo(String vid_type, @NonNull HttpRequestListener httpRequestListener){
        Context context = Configuration.getContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        Property property = Property.getInstance();
        // Properties must be loaded before the did and referrer are read from them.
        if (!property.isLoaded())
            property.loadProperties(context);

        // requestBody is a JSONObjectCI, but only its plain put(String, Object) is used here.
        JSONObject requestBody = new JSONObjectCI();
        try {
            requestBody.put("appid", checkNull(configuration.getAppId()));
            requestBody.put("did", checkNull(property.getValue(TextUtils.equals(vid_type, "v1") ? "auth.did" : "authv4.did" )));
            requestBody.put("vid_type", checkNull(vid_type));
            requestBody.put("device", checkNull(Android.getDeviceModel()));
            requestBody.put("os_version", checkNull(Android.getOSVersion()));
            requestBody.put("referrer", checkNull(property.getValue("auth.referrer")));
            requestBody.put("game_language", checkNull(configuration.getHiveLanguage()));
            requestBody.put("device_language", checkNull(Android.getLanguage()));
            requestBody.put("hive_country", checkNull(configuration.getHiveCountry()));
            requestBody.put("imei", checkNull(Android.getDeviceID(context)));
            requestBody.put("advertising_id", checkNull(Android.getAdvertisingId()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String input = requestBody.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/cpi");
        httpClient.requestHttp(input, httpRequestListener);
    }

    /**
     * True only when a stored version exists, parses as an int and equals the current app version
     * code. With a stored "42" and version code 42 it returns true. After an update to 43 it
     * returns false until saveDownloadInfoVersion stores "43". A missing or non-numeric value
     * returns false.
     */
    public boolean isUpdatedDownloadInfo(){
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        String downloadInfoVersionStr = Property.getInstance().getValue("promotion.download_info_version");

        if (downloadInfoVersionStr != null) {
            try {
                return Integer.parseInt(downloadInfoVersionStr) == Android
                        .getAppVersionCode(Configuration.getContext());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public void saveDownloadInfoVersion() {
        try {
            // Stores the version code as a decimal string, the form isUpdatedDownloadInfo parses
            // back. Failures are printed, not thrown.
            Property.getInstance().setValue("promotion.download_info_version",
                    String.valueOf(Android.getAppVersionCode(Configuration.getContext())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs a news banner event. The webview's pid and its banner's bucket number go under
     * promotion, and the path is built from log_kind, so LOG_CLICK gives
     * "/news/log_click/banner_image". webviewInfo and its banner_detail must be non-null: a null
     * banner_detail throws NullPointerException, which the JSONException catch does not handle.
     */
    public void newsLogAPI(ResponseInit.WebviewInfo webviewInfo, String log_kind, HttpRequestListener httpRequestListener){
        JSONObject Promotion = new JSONObject();
        try {
            Promotion.put("pid", webviewInfo.pid);
            Promotion.put("bucket_number",webviewInfo.banner_detail.bucket_number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + ("/news/"+log_kind+"/banner_image") ) ;
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }

    /**
     * 배너 정보 API
     *
     * @param campaignType              유형 : EVENT:이벤트, COMMON:일반
     * @param bannerType                유형 : ROLLING:롤링배너, INTERSTIAL:전면배너
     * @param httpRequestListener
     */
    public void banner(Promotion.PromotionCampaignType campaignType, Promotion.PromotionBannerType bannerType, HttpRequestListener httpRequestListener){
        JSONObject Promotion = new JSONObject();
        try {
            // Null types fall back to "event" and "rolling"; otherwise the enum's getValue string
            // is sent.
            Promotion.put("type_camp", campaignType == null ? "event" : campaignType.getValue());
            Promotion.put("type_banner", bannerType == null ? "rolling" : bannerType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject inputJsonObject = generateRequestObject(Promotion);
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/banner");
        httpClient.requestHttp(inputJsonObject.toString(), httpRequestListener);
    }


    /**
     * Parses the init reply. result_code, result_message and count are required and are read
     * before the lists, so if any of them is missing the JSONException skips both lists, which
     * stay empty rather than null. A bad element stops its loop and all parsing after it, but
     * items already added are kept.
     */
    public static class ResponseInit {
        public int result_code;
        public String result_message;
        public ArrayList<WebviewInfo> webview_infos;
        public int count;
        public ArrayList<BannerImageInfo> image_list;
        /**
         * rawdata keeps the reply text exactly as received.
         */
        public String rawdata = null;

        public ResponseInit(String rawString) {
            webview_infos = new ArrayList<>();
            image_list = new ArrayList<>();
            rawdata = rawString;

            try {
                JSONObject root = new JSONObject(rawdata);
                result_code = root.getInt("result_code");
                result_message = root.getString("result_message");
                count = root.getInt("count");

                // "webview" is optional; without it webview_infos stays empty.
                JSONArray jsonArray = root.optJSONArray("webview");

                if (jsonArray != null) {
                    for (int loop = 0; loop < jsonArray.length(); loop++) {
                        JSONObject object = jsonArray.getJSONObject(loop);
                        WebviewInfo info = new WebviewInfo(object);
                        webview_infos.add(info);
                    }
                }

                // The same variable is reused for the optional "banner_image_list", which fills
                // image_list.
                jsonArray = root.optJSONArray("banner_image_list");

                if (jsonArray != null) {
                    for (int loop = 0; loop < jsonArray.length(); loop++) {
                        JSONObject object = jsonArray.getJSONObject(loop);
                        BannerImageInfo info = new BannerImageInfo(object);
                        image_list.add(info);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            // Prints the result fields, count under the label count_webview, and each WebviewInfo
            // in braces; image_list is not printed.
            StringBuilder sb = new StringBuilder();
            sb.append("result_code").append("=").append(result_code);
            sb.append(", ").append("result_message").append("=").append(result_message);
            sb.append(", ").append("count_webview").append("=").append(count);
            sb.append(", ").append("webview").append("=[");
            for (int i = 0; i < (webview_infos == null ? 0 : webview_infos.size()); i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append("{").append(webview_infos.get(i).toString()).append("}");
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * pid is required and images is optional; a bad image entry stops the loop, and images
         * already parsed are kept.
         */
        public static class BannerImageInfo {
            public int pid = 0;
            public ArrayList<BannerImage> image_urls = new ArrayList<>();

            public BannerImageInfo(JSONObject object){
                try {
                    pid = object.getInt("pid");
                    JSONArray jsonArray = object.optJSONArray("images");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The constructor parameter is reused for each image element; the
                            // outer object is not read again after pid.
                            object = jsonArray.getJSONObject(i);
                            BannerImage bannerImage = new BannerImage(object);
                            image_urls.add(bannerImage);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * url is read before bucket_number, so a reply without url also leaves bucket_number
             * at 0.
             */
            public static class BannerImage{
                public int bucket_number;
                public String url = null;

                public BannerImage(JSONObject object){
                    try {
                        url = object.getString("url");
                        bucket_number = object.getInt("bucket_number");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Uses opt reads only, so missing keys never throw: strings become "" and ints 0. Each
         * nested object is built only when its key holds a JSON object; otherwise its field is
         * null.
         */
        public static class WebviewInfo {
            public String rawdata = null;
            public String url = null;
            public String type_webview = null;
            public String content_key = null;
            public int pid = 0;
            /**
             * The meaning of state depends on type_webview, as the trailing note lists.
             */
            public int state = 0; //NEWS  -> 0:비활성화, 1:활성화,  TYPE_POPUP의 경우 -> 0:전면배너 , 1: 롤링배너
            public Badge badge = null;
            public String style = null;
            public ViewAppearance appearance = null; //적용오료하면 해당 정보로 오퍼월이 그려짐.
            public BannerDetail banner_detail = null;
            public WebBanner web_banner = null;

            public WebviewInfo(JSONObject object) {

                rawdata = object.toString();
                url = object.optString("url");
                type_webview = object.optString("type_webview");
                content_key = object.optString("content_key");
                pid = object.optInt("pid");
                state = object.optInt("state");

                JSONObject jsonObject = object.optJSONObject("badge");

                if (jsonObject != null)
                    badge = new Badge(jsonObject);
                else
                    badge = null;

                style = object.optString("style");

                jsonObject = object.optJSONObject("appearance");

                if (jsonObject != null)
                    appearance = new ResponseInit.WebviewInfo.ViewAppearance(jsonObject);
                else
                    appearance = null;

                jsonObject = object.optJSONObject("banner_detail");

                if (jsonObject != null)
                    banner_detail = new ResponseInit.BannerDetail(jsonObject);
                else
                    banner_detail = null;

                jsonObject = object.optJSONObject("web_banner");

                if (jsonObject != null)
                    web_banner = new WebBanner(jsonObject);
                else
                    web_banner = null;
            }

            @Override
            public String toString() {
                // banner_detail and web_banner are not included in this text.
                StringBuilder sb = new StringBuilder();
                sb.append("url_landing=").append(url);
                sb.append(", type_webview=").append(type_webview);
                sb.append(", content_key=").append(content_key);
                sb.append(", pid=").append(pid);
                sb.append(", state_activation=").append(state);
                sb.append(", badge={").append(badge !=null?badge.toString():null).append("}");
                sb.append(", style=").append(style);
                sb.append(", appearance={").append(appearance !=null?appearance.toString():null).append("}");
                return sb.toString();
            }

            /**
             * All three keys are required and are read in order; a missing type_badge leaves
             * startdate and expire at 0.
             */
            public static class Badge {
                public String rawdata = null;
                public String type_badge;
                public int startdate; //뱃지 설정을 시작한 시간값.
                public int expire; //뱃지가 보여지는 시간값. 0 == false, 1 == infinity, n == number(second)

                public Badge(JSONObject object) {
                    rawdata = object.toString();
                    try {
                        type_badge = object.getString("type_badge");
                        startdate = object.getInt("startdate");
                        // expire is read from the key "expire_second".
                        expire = object.getInt("expire_second");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public String toString() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("type_badge=").append(type_badge);
                    sb.append(", startdate=").append(startdate);
                    sb.append(", expire=").append(expire);
                    return sb.toString();
                }
            }

            /**
             * type is required; each color keeps its hex default unless the reply has that key.
             * Because type is read first, a reply without type keeps all three defaults even when
             * it supplies colors.
             */
            public static class ViewAppearance {
                public String rawdata = null;
                public String type;
                public String frame_color = "#ff9030";
                public String navbar_color = "#ba9d81";
                public String navbar_button_inactive_color = "#f9f9f9";

                public ViewAppearance(JSONObject object) {
                    rawdata = object.toString();
                    try {
                        type = object.getString("type");

                        if (object.has("frame_color")) {
                            frame_color = object.getString("frame_color");
                        }

                        if (object.has("navbar_color")) {
                            navbar_color = object.getString("navbar_color");
                        }

                        if (object.has("navbar_button_inactive_color")) {
                            navbar_button_inactive_color = object.getString("navbar_button_inactive_color");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public String toString() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("type=").append(type);
                    sb.append(", frame_color=").append(frame_color);
                    sb.append(", navbar_color=").append(navbar_color);
                    sb.append(", navbar_button_inactive_color=").append(navbar_button_inactive_color);
                    return sb.toString();
                }
            }
        }

        /**
         * bucket_number, image, link and type_link are required and are read in that order. The
         * first missing key leaves it and every later field at its default and skips event_period.
         */
        public static class BannerDetail {
            public String rawdata = null;
            public int bucket_number = 0;
            public String image_Url = null;
            public String banner_link = null;
            public String type_link = null;
            public Eventperiod eventperiod = null;

            public BannerDetail(JSONObject object) {

                rawdata = object.toString();
                try {
                    bucket_number = object.getInt("bucket_number");
                    // The reply key "image" fills image_Url, and "link" fills banner_link.
                    image_Url = object.getString("image");
                    banner_link = object.getString("link");
                    type_link = object.getString("type_link");

                    JSONObject eventObject = object.optJSONObject("event_period");
                    if (eventObject != null)
                        eventperiod = new Eventperiod(eventObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("bucket_number=").append(bucket_number);
                sb.append(", image_Url=").append(image_Url);
                sb.append(", banner_link=").append(banner_link);
                sb.append(", type_link=").append(type_link);
                sb.append(", eventperiod=").append(eventperiod);
                return sb.toString();
            }

            /**
             * period_text is read only when visiable is exactly "y". A reply without visiable
             * keeps "n" and leaves the text null.
             */
            public static class Eventperiod {
                public String visiable = "n";
                public String period_text = null;

                public Eventperiod(JSONObject object) {
                    try {
                        visiable = object.getString("visiable");
                        if (TextUtils.equals("y", visiable))
                            period_text = object.getString("text");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public static class WebBanner {
            /**
             * use stays 0 when the key is missing or not an int.
             */
            public int use = 0;
            public WebBanner(JSONObject object){
                try {
                    use = object.getInt("use");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("use=").append(use);
                return sb.toString();
            }
        }
    }

    /**
     * An empty or null reply is thrown as a JSONException so that one catch leaves the defaults,
     * result_code -1 and state -1. Parsed replies use opt reads, so a reply without result_code
     * gives 0, not -1. url and the labels are read only when state is 1.
     */
    public static class ResponseReview {
        public int result_code = -1;
        public String result_message = null;
        public int state = -1;
        public String url = null;
        public String language = null;
        public String label_title = null;
        public String label_msg = null;

        /**
         * Each key_* string is both the label key looked up and the fallback label text, so a
         * label object without "ok" gives label_ok "ok".
         */
        public final String key_ok = "ok";
        public String label_ok = null;
        public final String key_no = "no";
        public String label_no = null;
        public final String key_next = "next";
        public String label_next = null;

        private String originalJson = null;

        public ResponseReview(String responseContent) {
            originalJson = responseContent;

            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");

                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.optInt("result_code");
                result_message = jsonObject.optString("result_message");
                state = jsonObject.optInt("state");
                if(state == 1){
                    url = jsonObject.optString("url");
                    JSONObject labelObject = jsonObject.optJSONObject("label");

                    if(null != labelObject){
                        label_title = labelObject.optString("title");
                        label_msg = labelObject.optString("msg");

                        label_ok = labelObject.optString(key_ok, "ok");
                        label_no = labelObject.optString(key_no, "no");
                        label_next = labelObject.optString(key_next, "next");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("result_code").append("=").append(result_code);
            sb.append(", ").append("result_message").append("=").append(result_message);
            sb.append(", ").append("state").append("=").append(state);
            sb.toString();

            // url and the labels are added only for state 1, matching when the constructor reads
            // them.
            if (state == 1) {
                sb.append("url").append("=").append(url);
                sb.append("label:{");
                sb.append("label_title").append("=").append(label_title);
                sb.append("label_msg").append("=").append(label_msg);
                sb.append("label_ok").append("=").append(label_ok);
                sb.append("label_no").append("=").append(label_no);
                sb.append("label_next").append(label_next);
                sb.append("}");
            }

            return sb.toString();
        }
    }

    /**
     * result_code and result_message are required get reads. result_code stays -1 when the reply
     * is empty, is not JSON, or lacks result_code.
     */
    public static class ResponseReviewClick{
        public int result_code = -1;
        public String result_message = null;
        private String originalJson = null;

        public ResponseReviewClick(String responseContent){
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");

                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.getString("result_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * opt reads, so url is "" when missing. The labels are filled only when a "label" object
     * exists and stay null otherwise; msg falls back to "Exit?" and each button falls back to its
     * key.
     */
    public static class ResponseMoregames {
        public int result_code = -1;
        public String result_message = null;
        public String url = null;
        public String language = null;
        public String label_msg = null;

        public final String key_more = "more";
        public String label_more = null;
        public final String key_close = "close";
        public String label_close = null;
        public final String key_cancel = "cancel";
        public String label_cancel = null;

        private String originalJson = null;

        public ResponseMoregames(String responseContent) {
            originalJson = responseContent;

            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");

                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.optInt("result_code");
                result_message = jsonObject.optString("result_message");
                url = jsonObject.optString("url");

                JSONObject labelObject = jsonObject.optJSONObject("label");
                if (null != labelObject) {
                    label_msg = labelObject.optString("msg", "Exit?");
                    label_more = labelObject.optString(key_more, "more");
                    label_close = labelObject.optString(key_close, "close");
                    label_cancel = labelObject.optString(key_cancel, "cancel");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("result_code").append("=").append(result_code);
            sb.append(", ").append("result_message").append("=").append(result_message);
            sb.append("url").append("=").append(url);

            sb.append("label:{");
            sb.append("label_msg").append("=").append(label_msg);
            sb.append("label_more").append("=").append(label_more);
            sb.append("label_close").append("=").append(label_close);
            sb.append("label_cancel").append("=").append(label_cancel);
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Same parsing as ResponseReviewClick: result_code stays -1 unless a reply with result_code
     * parses.
     */
    public static class ResponseMoregamesClick{
        public int result_code = -1;
        public String result_message = null;
        private String originalJson = null;

        public ResponseMoregamesClick(String responseContent){
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");

                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.getString("result_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern: an empty reply, non-JSON text or a missing result_code keeps result_code at
     * -1.
     */
    public static class ResponseVideoEnd {
        public int result_code = -1;
        public String result_message = null;
        private String originalJson = null;

        public ResponseVideoEnd(String responseContent){
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");
                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.getString("result_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as ResponseVideoEnd, for the "/video/close" reply.
     */
    public static class ResponseVideoClose {
        public int result_code = -1;
        public String result_message = null;
        private String originalJson = null;

        public ResponseVideoClose(String responseContent){
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");
                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.getString("result_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * /ua/user: the invite message and link the share dialog sends. Both stay null when absent.
     */
    public static class ResponseAppInvitation {
        public int result_code = -1;
        public String result_message = null;
        public String invite_message = null;
        public String invite_link = null;

        /**
         * result_code is required and is read first, so a reply without it leaves invite_message
         * and invite_link null even when they are present. result_message becomes "" when absent.
         */
        public ResponseAppInvitation(String responseContent) {
            try {
                if (TextUtils.isEmpty(responseContent))
                    throw new JSONException("responseContent is null");

                JSONObject jsonObject = new JSONObject(responseContent);
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.optString("result_message");
                invite_message = jsonObject.optString("invite_message", null);
                invite_link = jsonObject.optString("invite_link", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Four required keys are read in order: result_code, result_message, click_tail and click_id.
     * The first missing key stops parsing, leaving the later fields at null or 0.
     */
    public static class ResponseNewsLogClick {
        public int result_code = -1;
        public String result_message = null;
        public String tail = null;
        public int id = 0;
        private String originalJson = null;

        public ResponseNewsLogClick(String responseContent){
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");

                JSONObject jsonObject = new JSONObject(originalJson);
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.getString("result_message");
                tail = jsonObject.getString("click_tail");
                id = jsonObject.getInt("click_id");


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty reply skips parsing without an exception, leaving result_code -1, count 0 and an
     * empty list. On a JSONException, result_code is reset to -1 and the message is set to
     * "invalid banner data." even if result_code had already been read. bannerArrayList is never
     * null.
     */
    public static class ResponseBanner {
        public int result_code = -1;
        public String result_message = null;
        public int count = 0;
        public ArrayList<Promotion.PromotionBanner> bannerArrayList;
        private String originalJson = null;
        private JSONObject jsonObject = null;

        public ResponseBanner(String responseContent) {
            bannerArrayList = new ArrayList<>();
            originalJson = responseContent;

            try {
                if (!TextUtils.isEmpty(originalJson)){
                    jsonObject = new JSONObject(originalJson);
                    result_code = jsonObject.getInt("result_code");
                    result_message = jsonObject.optString("result_message");
                    count = jsonObject.optInt("count");

                    JSONArray jsonArray = jsonObject.optJSONArray("banner");
                    if(jsonArray != null){
                        for(int loop =0; loop < jsonArray.length(); ++loop){
                            // optJSONObject gives null for an element that is not an object, and
                            // that null is passed as is to PromotionBanner.
                            JSONObject object = jsonArray.optJSONObject(loop);
                            Promotion.PromotionBanner banner = new Promotion.PromotionBanner(object);
                            bannerArrayList.add(banner);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result_code = -1;
                result_message = "invalid banner data.";
            }
        }
        @Override
        public String toString() {
            // When the reply was parsed, the JSON is appended indented by 4 spaces; errors while
            // formatting it are ignored.
            StringBuilder sb = new StringBuilder();
            sb.append("result_code").append("=").append(result_code);
            sb.append(", ").append("result_message").append("=").append(result_message);
            if (jsonObject != null) {
                try {
                    sb.append(jsonObject.toString(4));
                } catch (Exception e) { }
            }
            return sb.toString();
        }

    }

    /**
     * TextUtils.isEmpty treats null as empty: null, "" and "null" all give JSONObject.NULL, while
     * "ko" is returned unchanged. The return type is Object so that JSONObject.NULL fits.
     */
    private static Object checkNull(String value) {
        if (TextUtils.isEmpty(value) || TextUtils.equals("null", value))
            return JSONObject.NULL;
        else
            return value;
    }

    /**
     * The value is stored without trimming or checks; null or "" makes getAddtionalInfo return ""
     * again.
     */
    public static void setAdditionalInfo(String info ) {
        additionalInfo = info;
    }

    /**
     * Never returns null: a null or empty stored value gives "".
     */
    public static String getAddtionalInfo() {
        if (TextUtils.isEmpty(additionalInfo))
            return "";
        else
            return additionalInfo;
    }
}
