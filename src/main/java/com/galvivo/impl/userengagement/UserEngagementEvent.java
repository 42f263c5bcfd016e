/*
 * Parses an engagement URI string into scheme, host, path, query and query parameter names, and
 * checks the scheme and host against fixed allowed values. The outcome is recorded in a
 * ValidationResult instead of being thrown. Callers read the parts through getters, as a HashMap,
 * or as JSON via toJson, which nests toJsonQuery. A static currentEvent, set through
 * setCurrentEvent, lets appendQueryParameters copy the running event's query parameters into other
 * request objects.
 */
package com.galvivo.impl.userengagement;

import android.net.Uri;

import com.galvivo.Configuration;
import com.galvivo.base.Android;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementEvent {
    private Uri uri = null;

    private String scheme = null;
    private String host = null;
    private String path = null;
    private String query = null;
    private Set<String> queryParameterNames = null;

    /**
     * Starts as OK and is overwritten by each failing step, so only the last failure is kept;
     * toJson and toJsonQuery can also set it after construction.
     */
    private ValidationResult validationResult = ValidationResult.OK;

    /**
     * The event PromotionImpl is running; null when none is.
     */
    private static UserEngagementEvent currentEvent = null;

    public static void setCurrentEvent(UserEngagementEvent event) {
        currentEvent = event;
    }

    /**
     * Adds the query parameters of the running event to a request object, so the pages and
     * servers that event opens know what brought the user there. Returns the same object.
     */
    public static JSONObject appendQueryParameters(JSONObject object) {
        // The static field is read once into a local, so the whole loop works on one snapshot of
        // the current event.
        UserEngagementEvent event = currentEvent;
        if (object == null || event == null || event.queryParameterNames == null)
            return object;
        for (String key : event.queryParameterNames) {
            try {
                // An existing key of the same name in object is overwritten. Uri.getQueryParameter
                // returns the first value of a repeated key, so ?a=1&a=2 yields a=1. A
                // JSONException skips only that key and the loop goes on.
                object.put(key, event.uri.getQueryParameter(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public UserEngagementEvent(String uri) {
        try {
            this.uri = Uri.parse(uri);
            this.scheme = this.uri.getScheme();
            if (! validateScheme())
                validationResult = ValidationResult.INVALIDSCHEME;
            this.host = this.uri.getHost();
            if (! validateHost())
                validationResult = ValidationResult.INVALIDHOST;
            this.path = this.uri.getPath();
            this.query = this.uri.getQuery();
            this.queryParameterNames = this.uri.getQueryParameterNames();
        } catch (Exception e) {
            e.printStackTrace();
            validationResult = ValidationResult.INVALIDURI;
        }
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The query is nested as an object mapping each name to its first value. On a JSON error this
     * returns null and marks INVALIDJSONFORMAT. If toJsonQuery returned null, put with a null
     * value leaves the "query" key out.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("scheme", this.scheme);
            result.put("host", this.host);
            result.put("path", this.path);
            result.put("query", toJsonQuery());
        } catch (JSONException e) {
            e.printStackTrace();
            validationResult = ValidationResult.INVALIDJSONFORMAT;
            return null;
        }
        return result;
    }

    /**
     * Gives the same mapping as toJsonQuery, but in a HashMap: one entry per distinct name,
     * holding that name's first value.
     */
    public HashMap<String, String> getHashMapQuery() {
        HashMap<String, String> result = new HashMap<>();
        for (String key : this.queryParameterNames) {
            result.put(key, this.uri.getQueryParameter(key));
        }
        return result;
    }

    /**
     * Accepts four literal schemes, or the app's package name used as a scheme. The comparison is
     * case-sensitive, so "PUSH" fails.
     */
    private boolean validateScheme() {
        if (this.scheme.equals("push"))
            return true;
        else if (this.scheme.equals("interwork"))
            return true;
        else if (this.scheme.equals("httpsrwork"))
            return true;
        else if (this.scheme.equals("intent"))
            return true;
        else if (this.scheme.equals(Android.getPackageName(Configuration.getContext())))
            return true;
        else
            return false;
    }

    /**
     * Only the hosts hive and game pass, compared case-sensitively.
     */
    private boolean validateHost() {
        if (this.host.equals("hive"))
            return true;
        else if (this.host.equals("game"))
            return true;
        else
            return false;
    }

    private JSONObject toJsonQuery() {
        JSONObject result = new JSONObject();
        try {
            for (String key : this.queryParameterNames) {
                result.put(key, this.uri.getQueryParameter(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            validationResult = ValidationResult.INVALIDJSONFORMAT;
            return null;
        }
        return result;
    }

    /**
     * OK is 0 and every failure code is negative; getValue exposes the number, so for example
     * INVALIDHOST gives -1003.
     */
    public enum ValidationResult {
        OK(0),
        FAIL(-1000),
        INVALIDURI(-1001),
        INVALIDSCHEME(-1002),
        INVALIDHOST(-1003),
        INVALIDJSONFORMAT(-1004),
        UNKNOWNERROR(-2000),
        ;

        private int value;

        ValidationResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
