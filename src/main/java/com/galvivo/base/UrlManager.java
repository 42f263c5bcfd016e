/*
 * Keeps one lookup table per server zone that maps short service keys to hex-encoded text, and
 * returns the entry for whichever zone Configuration reports at the moment of the call. The single
 * instance is built eagerly, and its constructor fills the "test", "sandbox", "real" and "dev"
 * maps from the private UrlConsts table, keyed by the strings of the public UrlKeys enum. getUrl
 * picks the current zone's map, looks up the key and turns the stored hex into characters with
 * hexToStr, while setUrl overwrites or adds an entry in that same zone's map. Both methods lock
 * the instance because they share the nested HashMaps. getMirrorUrl works apart from the tables
 * and rewrites a given address through a JSON lookup read from Property.
 */
package com.galvivo.base;

import android.text.TextUtils;

import com.galvivo.Configuration;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UrlManager {

    public String TAG = UrlManager.class.getSimpleName();

    /**
     * The instance is created during class initialization, so all four zone maps are filled before
     * getInstance can return it. The JVM's class-initialization rules make this one object visible
     * to every thread without extra locking.
     */
    private static final UrlManager urlManager = new UrlManager();
    /**
     * The outer key is a zone string and the inner map goes from a UrlKeys string to hex text. The
     * inner maps are plain HashMaps that setUrl changes after construction, so every access after
     * the constructor goes through the synchronized getUrl and setUrl.
     */
    private Map<String, Map<String, String>> mapUrl = new HashMap<>();

    /**
     * Returns the same object on every call, and the private constructor keeps other code from
     * making a second one.
     */
    public static UrlManager getInstance() {
        return urlManager;
    }

    /**
     * Each of the four blocks below writes an entry for every UrlKeys constant, using the
     * UrlConsts constant of the same service with the matching zone suffix. A key found in one
     * zone is therefore found in all four, unless setUrl later adds a key to only the current
     * zone. Each inner map has to be put into mapUrl before it is fetched back for filling.
     */
    private UrlManager() {
        /*
         * Test server
         */
        mapUrl.put("test", new HashMap<String, String>());
        // The get returns the very map object that was just put, so the puts below fill the map
        // held in mapUrl and not a separate copy.
        Map<String, String> mapTestUrl = mapUrl.get("test");

        // Values are stored still hex-encoded. Decoding happens on each getUrl call and not here.
        mapTestUrl.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_TEST.getUrl());
        mapTestUrl.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_TEST.getUrl());
        mapTestUrl.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_TEST.getUrl());
        mapTestUrl.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_TEST.getUrl());
        mapTestUrl.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_TEST.getUrl());
        mapTestUrl.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_TEST.getUrl());
        mapTestUrl.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_TEST.getUrl());
        mapTestUrl.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_TEST.getUrl());
        mapTestUrl.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_TEST.getUrl());
        mapTestUrl.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_TEST.getUrl());
        mapTestUrl.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_TEST.getUrl());
        mapTestUrl.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_TEST.getUrl());
        mapTestUrl.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_TEST.getUrl());
        mapTestUrl.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_TEST.getUrl());
        mapTestUrl.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_TEST.getUrl());
        mapTestUrl.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_TEST.getUrl());
        mapTestUrl.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_TEST.getUrl());
        mapTestUrl.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_TEST.getUrl());
        mapTestUrl.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_TEST.getUrl());
        mapTestUrl.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_TEST.getUrl());
        mapTestUrl.put(UrlKeys.CHAT_BOT.getValue(), UrlConsts.CHAT_BOT_TEST.getUrl());

        /*
         * Sandbox server
         */
        mapUrl.put("sandbox", new HashMap<String, String>());
        // Same pattern as the test block, with every value taken from the _SANDBOX constants.
        Map<String, String> mapSandboxUrl = mapUrl.get("sandbox");

        mapSandboxUrl.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_SANDBOX.getUrl());
        mapSandboxUrl.put(UrlKeys.CHAT_BOT.getValue(), UrlConsts.CHAT_BOT_SANDBOX.getUrl());

        /*
         * Production server
         */
        mapUrl.put("real", new HashMap<String, String>());
        // These zone strings are looked up later through ZoneType.getValue(), so a zone whose
        // value is not one of "test", "sandbox", "real" or "dev" finds no map at all.
        Map<String, String> mapRealUrl = mapUrl.get("real");

        mapRealUrl.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_REAL.getUrl());
        mapRealUrl.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_REAL.getUrl());
        mapRealUrl.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_REAL.getUrl());
        mapRealUrl.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_REAL.getUrl());
        mapRealUrl.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_REAL.getUrl());
        mapRealUrl.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_REAL.getUrl());
        mapRealUrl.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_REAL.getUrl());
        mapRealUrl.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_REAL.getUrl());
        mapRealUrl.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_REAL.getUrl());
        mapRealUrl.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_REAL.getUrl());
        mapRealUrl.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_REAL.getUrl());
        mapRealUrl.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_REAL.getUrl());
        mapRealUrl.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_REAL.getUrl());
        mapRealUrl.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_REAL.getUrl());
        mapRealUrl.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_REAL.getUrl());
        mapRealUrl.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_REAL.getUrl());
        mapRealUrl.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_REAL.getUrl());
        mapRealUrl.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_REAL.getUrl());
        mapRealUrl.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_REAL.getUrl());
        mapRealUrl.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_REAL.getUrl());
        mapRealUrl.put(UrlKeys.CHAT_BOT.getValue(), UrlConsts.CHAT_BOT_REAL.getUrl());

        /*
         * Development server
         */
        mapUrl.put("dev", new HashMap<String, String>());
        // The local name differs from the other blocks, but the map is stored under "dev" and
        // filled from the _DEV constants.
        Map<String, String> mapDeveUrl = mapUrl.get("dev");

        mapDeveUrl.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_DEV.getUrl());
        mapDeveUrl.put(UrlKeys.CHAT_BOT.getValue(), UrlConsts.CHAT_BOT_DEV.getUrl());
    }

    /**
     * Configuration's zone is read fresh on every call, so a zone change takes effect on the next
     * lookup without rebuilding any map. The method returns null when the zone string has no map.
     * Otherwise it returns the decoded text of the entry, and callers use a key from UrlKeys or
     * one added with setUrl.
     */
    public synchronized String getUrl(String key) {

        final Configuration.ZoneType zone = Configuration.getZone();
        // The zone's string form is the outer map key, the same one the constructor used when
        // filling the maps.
        Map<String, String> matchMap = mapUrl.get(zone.getValue());

        if (matchMap == null) {
            return null;
        }

        // hexToStr reads the stored text two characters at a time, so each value reaching it must
        // be an even-length run of hex digits. The constructor entries come from UrlConsts, and
        // values written by setUrl must follow the same form.
        return hexToStr(matchMap.get(key));
    }

    /**
     * Each pair of hex digits is parsed in base 16 and appended as one char, so "4142" gives 0x41
     * and 0x42, that is "AB". The output has half as many chars as the input, and each char lies
     * in 0–255, so the bytes of a multi-byte UTF-8 sequence come out as separate chars. An empty
     * input returns an empty string. An odd length makes the last substring run past the end and
     * throw StringIndexOutOfBoundsException, a non-hex character throws NumberFormatException, and
     * null throws NullPointerException at length().
     */
    public String hexToStr(String hex)
    {
        // Chars are collected in a builder so that a long input is not rebuilt as a new String on
        // every pair.
        StringBuilder sb = new StringBuilder("");
        int i = 0;
        while (i < hex.length()) {
            // parseInt with radix 16 accepts both upper- and lower-case digits. The end index i +
            // 2 is the reason the input length must be even.
            int iHex = Integer.parseInt(hex.substring(i, i + 2), 16);
            sb.append((char)iHex);
            // Stepping by two keeps i on pair boundaries, so the loop ends exactly at the length
            // when that length is even.
            i += 2;
        }
        return sb.toString();
    }

    /**
     * Delegates to the String overload so enum callers get the same zone choice, locking and hex
     * decoding. The enum's getValue string is the inner map key.
     */
    public String getUrl(UrlKeys key) {
        return getUrl(key.getValue());
    }

    /**
     * Looks for a replacement address in a JSON object stored under the property
     * "authv4.mirror_server_domain". Each key in that object is a host followed by a path with no
     * scheme, and each value is the host and path to use instead. The method returns null when the
     * property is empty, when nothing matches, or when parsing fails. It does not touch mapUrl, so
     * it takes no lock.
     */
    public String getMirrorUrl(String url) {
        // The property is read on every call. The empty default means an absent property leads to
        // an early null, because TextUtils.isEmpty is true for both null and "".
        String mirrorJsonUrl = Property.getInstance().getValue("authv4.mirror_server_domain", "");
        if (TextUtils.isEmpty(mirrorJsonUrl))
            return null;

        // The result stays null unless a match is found and assigned below, so every failure path
        // returns null.
        String mirrorUrl = null;
        try {
            // The JSONObject constructor throws JSONException when the text is not a JSON object.
            // new URL throws MalformedURLException for an address it cannot parse. Both are caught
            // below.
            JSONObject jsonObj = new JSONObject(mirrorJsonUrl);
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            String path = urlObj.getPath();
            // The match key is built from the host and the path only. Scheme, port, query and
            // fragment are left out, so an address with host H and path /p matches the JSON key
            // "H/p" whatever query it carries. A URL with an empty path gives just "H", which a
            // key ending in "/" would not match.
            String urlWithoutScheme = host + path;
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // The comparison is exact and case-sensitive. JSON object keys are unique, so at
                // most one key can equal the built string, and the break stops the scan once it is
                // found.
                if (TextUtils.equals(key, urlWithoutScheme)) {
                    String scheme = urlObj.getProtocol();
                    mirrorUrl = scheme + "://" + jsonObj.getString(key);
                    break;
                }
            }
        }
        catch (Exception e) {
            // The stack trace is printed and the exception is not rethrown. mirrorUrl is assigned
            // only on a successful match, so a failure anywhere leaves it null.
            e.printStackTrace();
        }
        return mirrorUrl;
    }

    /**
     * Writes only into the map of the zone current at call time, so other zones keep their values.
     * An existing key is replaced and a new key is added. getUrl hex-decodes whatever it finds, so
     * the url argument must be even-length hex: storing "4142" makes getUrl return "AB". When the
     * current zone has no map, the call does nothing and gives no signal.
     */
    public synchronized void setUrl(String key, String url) {
        final Configuration.ZoneType zone = Configuration.getZone();
        Map<String, String> matchMap = mapUrl.get(zone.getValue());

        if (matchMap == null) {
            return;
        }

        matchMap.put(key, url);
    }

    /**
     * Holds one constant per service per zone, with the suffix naming the zone. The first argument
     * is the service's UrlKeys string and the second is hex text that the constructor copies into
     * the zone maps. The enum is private, so only this class reads these values.
     */
    private enum UrlConsts {
        ACTIVEUSER_TEST(UrlKeys.ACTIVEUSER.getValue(), "687474703a2f2f746573742e616374697665757365722e636f6d3275732e6e6574"),
        ACTIVEUSER_SANDBOX(UrlKeys.ACTIVEUSER.getValue(), "68747470733a2f2f73616e64626f782d616374697665757365722e7170796f752e636e"),
        ACTIVEUSER_REAL(UrlKeys.ACTIVEUSER.getValue(), "68747470733a2f2f616374697665757365722e7170796f752e636e"),
        ACTIVEUSER_DEV(UrlKeys.ACTIVEUSER.getValue(), "687474703a2f2f6465762d616374697665757365722e636f6d3275732e6e6574"),
        LOGINCENTER_TEST(UrlKeys.LOGINCENTER.getValue(), "687474703a2f2f746573742d6c6f67696e63656e7465722e636f6d3275732e6e6574"),
        LOGINCENTER_SANDBOX(UrlKeys.LOGINCENTER.getValue(), "68747470733a2f2f73616e64626f782d6c6f67696e63656e7465722e7170796f752e636e"),
        LOGINCENTER_REAL(UrlKeys.LOGINCENTER.getValue(), "68747470733a2f2f6c6f67696e63656e7465722e7170796f752e636e"),
        LOGINCENTER_DEV(UrlKeys.LOGINCENTER.getValue(), "687474703a2f2f6465762d6c6f67696e63656e7465722e7170796f752e636e"),
        SOCIAL_API_TEST(UrlKeys.SOCIAL_API.getValue(), "687474703a2f2f746573742d6170692e636f6d3275732e636f6d"),
        SOCIAL_API_SANDBOX(UrlKeys.SOCIAL_API.getValue(), "68747470733a2f2f73616e64626f782d6170692e636f6d3275732e636f6d"),
        SOCIAL_API_REAL(UrlKeys.SOCIAL_API.getValue(), "68747470733a2f2f6170692e636f6d3275732e636f6d"),
        SOCIAL_API_DEV(UrlKeys.SOCIAL_API.getValue(), "68747470733a2f2f6465762d6170692e636f6d3275732e636f6d"),
        SOCIAL_WEB_TEST(UrlKeys.SOCIAL_WEB.getValue(), "687474703a2f2f746573742d6875622e636f6d3275732e636f6d"),
        SOCIAL_WEB_SANDBOX(UrlKeys.SOCIAL_WEB.getValue(), "68747470733a2f2f73616e64626f782d6875622e636f6d3275732e636f6d"),
        SOCIAL_WEB_REAL(UrlKeys.SOCIAL_WEB.getValue(), "68747470733a2f2f6875622e636f6d3275732e636f6d"),
        SOCIAL_WEB_DEV(UrlKeys.SOCIAL_WEB.getValue(), "68747470733a2f2f6465762d6875622e636f6d3275732e636f6d"),
        SOCIAL_API_CN_TEST(UrlKeys.SOCIAL_API_CN.getValue(), "687474703a2f2f746573742d6170692e7170796f752e636e"),
        SOCIAL_API_CN_SANDBOX(UrlKeys.SOCIAL_API_CN.getValue(), "68747470733a2f2f73616e64626f782d6170692e7170796f752e636e"),
        SOCIAL_API_CN_REAL(UrlKeys.SOCIAL_API_CN.getValue(), "68747470733a2f2f6170692e7170796f752e636e"),
        SOCIAL_API_CN_DEV(UrlKeys.SOCIAL_API_CN.getValue(), "687474703a2f2f6465762d6170692e7170796f752e636e"),
        SOCIAL_WEB_CN_TEST(UrlKeys.SOCIAL_WEB_CN.getValue(), "687474703a2f2f746573742d6875622e7170796f752e636e"),
        SOCIAL_WEB_CN_SANDBOX(UrlKeys.SOCIAL_WEB_CN.getValue(), "68747470733a2f2f73616e64626f782d6875622e7170796f752e636e"),
        SOCIAL_WEB_CN_REAL(UrlKeys.SOCIAL_WEB_CN.getValue(), "68747470733a2f2f6875622e7170796f752e636e"),
        SOCIAL_WEB_CN_DEV(UrlKeys.SOCIAL_WEB_CN.getValue(), "687474703a2f2f6465762d6875622e7170796f752e636e"),
        SOCIAL_FRIEND_API_TEST(UrlKeys.SOCIAL_FRIEND_API.getValue(), "687474703a2f2f746573742d667269656e642d6170692e7170796f752e636e2f617069"),
        SOCIAL_FRIEND_API_SANDBOX(UrlKeys.SOCIAL_FRIEND_API.getValue(), "68747470733a2f2f73616e64626f782d667269656e642d6170692e7170796f752e636e2f617069"),
        SOCIAL_FRIEND_API_REAL(UrlKeys.SOCIAL_FRIEND_API.getValue(), "68747470733a2f2f667269656e642d6170692e7170796f752e636e2f617069"),
        SOCIAL_FRIEND_API_DEV(UrlKeys.SOCIAL_FRIEND_API.getValue(), "687474703a2f2f6465762d667269656e642d6170692e7170796f752e636e2f617069"),
        SOCIAL_FRIEND_WEB_TEST(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "687474703a2f2f746573742d667269656e642d6875622e7170796f752e636e"),
        SOCIAL_FRIEND_WEB_SANDBOX(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "68747470733a2f2f73616e64626f782d667269656e642d6875622e7170796f752e636e"),
        SOCIAL_FRIEND_WEB_REAL(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "68747470733a2f2f667269656e642d6875622e7170796f752e636e"),
        SOCIAL_FRIEND_WEB_DEV(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "687474703a2f2f6465762d667269656e642d6875622e7170796f752e636e"),
        PROMOTION_TEST(UrlKeys.PROMOTION.getValue(), "687474703a2f2f746573742e6d6572637572792e636f6d3275732e636f6d"),
        PROMOTION_SANDBOX(UrlKeys.PROMOTION.getValue(), "68747470733a2f2f73616e64626f782d6d2d6d6572637572792e7170796f752e636e"),
        PROMOTION_REAL(UrlKeys.PROMOTION.getValue(), "68747470733a2f2f6d2d6d6572637572792e7170796f752e636e"),
        PROMOTION_DEV(UrlKeys.PROMOTION.getValue(), "687474703a2f2f6465762d6d2d6d6572637572792e7170796f752e636e"),
        NEW_PROMOTION_TEST(UrlKeys.NEW_PROMOTION.getValue(), "687474703a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e"),
        NEW_PROMOTION_SANDBOX(UrlKeys.NEW_PROMOTION.getValue(), "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e"),
        NEW_PROMOTION_REAL(UrlKeys.NEW_PROMOTION.getValue(), "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e"),
        NEW_PROMOTION_DEV(UrlKeys.NEW_PROMOTION.getValue(), "687474703a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e"),
        PROMOTION_OFFERWALL_TEST(UrlKeys.PROMOTION_OFFERWALL.getValue(), "687474703a2f2f746573742e77616c6c2e636f6d3275732e636f6d"),
        PROMOTION_OFFERWALL_SANDBOX(UrlKeys.PROMOTION_OFFERWALL.getValue(), "68747470733a2f2f73616e64626f782d6d2d77616c6c2e7170796f752e636e"),
        PROMOTION_OFFERWALL_REAL(UrlKeys.PROMOTION_OFFERWALL.getValue(), "68747470733a2f2f6d2d77616c6c2e7170796f752e636e"),
        PROMOTION_OFFERWALL_DEV(UrlKeys.PROMOTION_OFFERWALL.getValue(), "687474703a2f2f6465762d6d2d77616c6c2e7170796f752e636e"),
        PROMOTION_ACQUISITION_TEST(UrlKeys.PROMOTION_ACQUISITION.getValue(), "687474703a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e2f75612f"),
        PROMOTION_ACQUISITION_SANDBOX(UrlKeys.PROMOTION_ACQUISITION.getValue(), "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e2f75612f"),
        PROMOTION_ACQUISITION_REAL(UrlKeys.PROMOTION_ACQUISITION.getValue(), "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e2f75612f"),
        PROMOTION_ACQUISITION_DEV(UrlKeys.PROMOTION_ACQUISITION.getValue(), "687474703a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e2f75612f"),
        USER_ENGAGEMENT_COUPON_TEST(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "687474703a2f2f746573742d636f75706f6e2e7170796f752e636e2f63692f636f75706f6e5f706167652f76657273696f6e322f7375626d6974"),
        USER_ENGAGEMENT_COUPON_SANDBOX(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "68747470733a2f2f73616e64626f782d636f75706f6e2e7170796f752e636e2f63692f636f75706f6e5f706167652f76657273696f6e322f7375626d6974"),
        USER_ENGAGEMENT_COUPON_REAL(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "68747470733a2f2f636f75706f6e2e7170796f752e636e2f63692f636f75706f6e5f706167652f76657273696f6e322f7375626d6974"),
        USER_ENGAGEMENT_COUPON_DEV(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "687474703a2f2f6465762d636f75706f6e2e7170796f752e636e2f63692f636f75706f6e5f706167652f76657273696f6e322f7375626d6974"),
        PUSH_TEST(UrlKeys.PUSH.getValue(), "687474703a2f2f746573742d707573682e7170796f752e636e2f617069"),
        PUSH_SANDBOX(UrlKeys.PUSH.getValue(), "68747470733a2f2f73616e64626f782d707573682e7170796f752e636e2f617069"),
        PUSH_REAL(UrlKeys.PUSH.getValue(), "68747470733a2f2f707573682e7170796f752e636e2f617069"),
        PUSH_DEV(UrlKeys.PUSH.getValue(), "687474703a2f2f6465762d707573682e7170796f752e636e2f617069"),
        PUSH_NEW_TEST(UrlKeys.PUSH_NEW.getValue(), "68747470733a2f2f746573742d6e6f74696669636174696f6e2e7170796f752e636e2f70757368"),
        PUSH_NEW_SANDBOX(UrlKeys.PUSH_NEW.getValue(), "68747470733a2f2f73616e64626f782d6e6f74696669636174696f6e2e7170796f752e636e2f70757368"),
        PUSH_NEW_REAL(UrlKeys.PUSH_NEW.getValue(), "68747470733a2f2f6e6f74696669636174696f6e2e7170796f752e636e2f70757368"),
        PUSH_NEW_DEV(UrlKeys.PUSH_NEW.getValue(), "687474703a2f2f6465762d6e6f74696669636174696f6e2e7170796f752e636e2f70757368"),
        IAP_TEST(UrlKeys.IAP.getValue(), "687474703a2f2f746573742d686976656961702e636f6d3275732e6e65742f6170692f63616c6c"),
        IAP_SANDBOX(UrlKeys.IAP.getValue(), "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e2f6170692f63616c6c"),
        IAP_REAL(UrlKeys.IAP.getValue(), "68747470733a2f2f686976656961702e7170796f752e636e2f6170692f63616c6c"),
        IAP_DEV(UrlKeys.IAP.getValue(), "687474703a2f2f6465762d686976656961702e7170796f752e636e2f6170692f63616c6c"),
        IAPV4_TEST(UrlKeys.IAPV4.getValue(), "687474703a2f2f746573742d686976656961702e636f6d3275732e6e65742f6170695f76342f63616c6c"),
        IAPV4_SANDBOX(UrlKeys.IAPV4.getValue(), "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e2f6170695f76342f63616c6c"),
        IAPV4_REAL(UrlKeys.IAPV4.getValue(), "68747470733a2f2f686976656961702e7170796f752e636e2f6170695f76342f63616c6c"),
        IAPV4_DEV(UrlKeys.IAPV4.getValue(), "687474703a2f2f6465762d686976656961702e7170796f752e636e2f6170695f76342f63616c6c"),
        IAP_LEBI_API_TEST(UrlKeys.IAP_LEBI_API.getValue(), "687474703a2f2f746573742d6d2d62696c6c6170692e7170796f752e636e2f6d6f64756c652f617069"),
        IAP_LEBI_API_SANDBOX(UrlKeys.IAP_LEBI_API.getValue(), "68747470733a2f2f73616e64626f782d6d2d62696c6c6170692e7170796f752e636e2f6d6f64756c652f617069"),
        IAP_LEBI_API_REAL(UrlKeys.IAP_LEBI_API.getValue(), "68747470733a2f2f6d2d62696c6c6170692e7170796f752e636e2f6d6f64756c652f617069"),
        IAP_LEBI_API_DEV(UrlKeys.IAP_LEBI_API.getValue(), "687474703a2f2f6465762d6d2d62696c6c6170692e7170796f752e636e2f6d6f64756c652f617069"),
        IAP_LEBI_WEB_TEST(UrlKeys.IAP_LEBI_WEB.getValue(), "68747470733a2f2f746573742d6d2d62696c6c2e7170796f752e636e2f636e2f6c6f67696e2f42696c6c4c6f67696e2e6a7370"),
        IAP_LEBI_WEB_SANDBOX(UrlKeys.IAP_LEBI_WEB.getValue(), "68747470733a2f2f73616e64626f782d6d2d62696c6c2e7170796f752e636e2f636e2f6c6f67696e2f42696c6c4c6f67696e2e6a7370"),
        IAP_LEBI_WEB_REAL(UrlKeys.IAP_LEBI_WEB.getValue(), "68747470733a2f2f6d2d62696c6c2e7170796f752e636e2f636e2f6c6f67696e2f42696c6c4c6f67696e2e6a7370"),
        IAP_LEBI_WEB_DEV(UrlKeys.IAP_LEBI_WEB.getValue(), "687474703a2f2f6465762d6d2d62696c6c2e7170796f752e636e2f636e2f6c6f67696e2f42696c6c4c6f67696e2e6a7370"),
        ANALYTICS_TEST(UrlKeys.ANALYTICS.getValue(), "687474703a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"),
        ANALYTICS_SANDBOX(UrlKeys.ANALYTICS.getValue(), "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"),
        ANALYTICS_REAL(UrlKeys.ANALYTICS.getValue(), "68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d"),
        ANALYTICS_DEV(UrlKeys.ANALYTICS.getValue(), "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"),
        ADULT_CONFIRM_TEST(UrlKeys.ADULT_CONFIRM.getValue(), "687474703a2f2f746573742d6164756c742d617574682e636f6d3275732e6e65742f6170692f63616c6c"),
        ADULT_CONFIRM_SANDBOX(UrlKeys.ADULT_CONFIRM.getValue(), "68747470733a2f2f73616e64626f782d6164756c742d617574682e7170796f752e636e2f6170692f63616c6c"),
        ADULT_CONFIRM_REAL(UrlKeys.ADULT_CONFIRM.getValue(), "68747470733a2f2f6164756c742d617574682e7170796f752e636e2f6170692f63616c6c"),
        ADULT_CONFIRM_DEV(UrlKeys.ADULT_CONFIRM.getValue(), "68747470733a2f2f6465762d6164756c742d617574682e636f6d3275732e6e65742f6170692f63616c6c"),
        AUTHV4_TEST(UrlKeys.AUTHV4.getValue(), "687474703a2f2f746573742d617574682e7170796f752e636e"),
        AUTHV4_SANDBOX(UrlKeys.AUTHV4.getValue(), "68747470733a2f2f73616e64626f782d617574682e7170796f752e636e"),
        AUTHV4_REAL(UrlKeys.AUTHV4.getValue(), "68747470733a2f2f617574682e7170796f752e636e"),
        AUTHV4_DEV(UrlKeys.AUTHV4.getValue(), "687474703a2f2f6465762d617574682e7170796f752e636e"),
        PROVISION_TEST(UrlKeys.PROVISION.getValue(), "687474703a2f2f746573742d70726f766973696f6e2e7170796f752e636e"),
        PROVISION_SANDBOX(UrlKeys.PROVISION.getValue(), "68747470733a2f2f73616e64626f782d70726f766973696f6e2e7170796f752e636e"),
        PROVISION_REAL(UrlKeys.PROVISION.getValue(), "68747470733a2f2f70726f766973696f6e2e7170796f752e636e"),
        PROVISION_DEV(UrlKeys.PROVISION.getValue(), "687474703a2f2f6465762d70726f766973696f6e2e7170796f752e636e"),
        PROFILE_WEB_TEST(UrlKeys.PROFILE_WEB.getValue(), "687474703a2f2f746573742d70726f66696c652e7170796f752e636e"),
        PROFILE_WEB_SANDBOX(UrlKeys.PROFILE_WEB.getValue(), "68747470733a2f2f73616e64626f782d70726f66696c652e7170796f752e636e"),
        PROFILE_WEB_REAL(UrlKeys.PROFILE_WEB.getValue(), "68747470733a2f2f70726f66696c652e7170796f752e636e"),
        PROFILE_WEB_DEV(UrlKeys.PROFILE_WEB.getValue(), "687474703a2f2f6465762d70726f66696c652e7170796f752e636e"),
        PROFILE_API_TEST(UrlKeys.PROFILE_API.getValue(), "687474703a2f2f746573742d6170692d70726f66696c652e7170796f752e636e"),
        PROFILE_API_SANDBOX(UrlKeys.PROFILE_API.getValue(), "68747470733a2f2f73616e64626f782d6170692d70726f66696c652e7170796f752e636e"),
        PROFILE_API_REAL(UrlKeys.PROFILE_API.getValue(), "68747470733a2f2f6170692d70726f66696c652e7170796f752e636e"),
        PROFILE_API_DEV(UrlKeys.PROFILE_API.getValue(), "687474703a2f2f6465762d6170692d70726f66696c652e7170796f752e636e"),
        MEMBERSHIP_TEST(UrlKeys.MEMBERSHIP.getValue(), "687474703a2f2f746573742d6d656d6265722e7170796f752e636e"),
        MEMBERSHIP_SANDBOX(UrlKeys.MEMBERSHIP.getValue(), "68747470733a2f2f73616e64626f782d6d656d6265722e7170796f752e636e"),
        MEMBERSHIP_REAL(UrlKeys.MEMBERSHIP.getValue(), "68747470733a2f2f6d656d6265722e7170796f752e636e"),
        MEMBERSHIP_DEV(UrlKeys.MEMBERSHIP.getValue(), "687474703a2f2f6465762d6d656d6265722e7170796f752e636e"),
        CUSTOMER_CENTER_TEST(UrlKeys.CUSTOMER_CENTER.getValue(), "68747470733a2f2f746573742d637573746f6d65722e7170796f752e636e2f696e7175697279"),
        CUSTOMER_CENTER_SANDBOX(UrlKeys.CUSTOMER_CENTER.getValue(), "68747470733a2f2f73616e64626f782d637573746f6d65722e7170796f752e636e2f696e7175697279"),
        CUSTOMER_CENTER_REAL(UrlKeys.CUSTOMER_CENTER.getValue(), "68747470733a2f2f637573746f6d65722e7170796f752e636e2f696e7175697279"),
        CUSTOMER_CENTER_DEV(UrlKeys.CUSTOMER_CENTER.getValue(), "68747470733a2f2f206465762d637573746f6d65722e7170796f752e636e2f696e7175697279"),
        CHAT_BOT_TEST(UrlKeys.CHAT_BOT.getValue(), "68747470733a2f2f746573742d636861742d63732e7170796f752e636e2f636861742f6373"),
        CHAT_BOT_SANDBOX(UrlKeys.CHAT_BOT.getValue(), "68747470733a2f2f73616e64626f782d636861742d63732e7170796f752e636e2f636861742f6373"),
        CHAT_BOT_REAL(UrlKeys.CHAT_BOT.getValue(), "68747470733a2f2f636861742d63732e7170796f752e636e2f636861742f6373"),
        CHAT_BOT_DEV(UrlKeys.CHAT_BOT.getValue(), "");

        /**
         * Holds the UrlKeys string passed in. The UrlManager constructor keys its maps with
         * UrlKeys.getValue() directly, so map lookups never read this field.
         */
        private String value;
        /**
         * Holds the hex text exactly as written above. It stays undecoded until getUrl passes it
         * through hexToStr.
         */
        private String url;

        private UrlConsts(String value, String url) {
            this.value = value;
            this.url = url;
        }

        public String getValue() {
            return this.value;
        }

        public String getUrl() {
            return this.url;
        }
    }

    /**
     * Gives public names to the services, and each name's string is the inner-map key in all four
     * zone maps. The strings must stay distinct, because a repeated one would make a later put
     * overwrite an earlier entry in every zone. The String overload of getUrl accepts these same
     * strings, and it also accepts any other key added through setUrl.
     */
    public enum UrlKeys {
        ACTIVEUSER("au"),
        LOGINCENTER("lc"),
        SOCIAL_API("sc_api"),
        SOCIAL_WEB("sc_web"),
        SOCIAL_API_CN("sc_api_cn"),
        SOCIAL_WEB_CN("sc_web_cn"),
        SOCIAL_FRIEND_API("sc_fri_api_cn"),
        SOCIAL_FRIEND_WEB("sc_fri_web_cn"),
        PROMOTION("pmtn"),
        NEW_PROMOTION("new_pmtn"),
        PROMOTION_OFFERWALL("pmtn_wall"),
        PROMOTION_ACQUISITION("pmtn_acquisition"),
        USER_ENGAGEMENT_COUPON("ue_coupon"),
        PUSH("push"),
        PUSH_NEW("push_new"),
        IAP("iap"),
        IAPV4("iapv4"),
        IAP_LEBI_API("iap_lebi"),
        IAP_LEBI_WEB("iap_lebi_charge"),
        ANALYTICS("analytics"),
        ADULT_CONFIRM("adult_confirm"),
        AUTHV4("authv4"),
        PROVISION("provision"),
        PROFILE_WEB("profile_web"),
        PROFILE_API("profile_api"),
        MEMBERSHIP("membership"),
        CUSTOMER_CENTER("customer_center"),
        CHAT_BOT("chat_bot");

        /**
         * Set once by the constructor and returned by getValue. Its text is what getUrl and setUrl
         * use as the map key.
         */
        private String value;

        private UrlKeys(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
