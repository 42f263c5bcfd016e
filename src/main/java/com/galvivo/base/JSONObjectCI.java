/*
 * Builds JSON request bodies that carry a common set of device, game and account context fields.
 * Each of the five constructors runs the parent constructor and then putCommonIdentifier on the
 * new object, which writes language, country, server ID, SDK version, time zone, analytics ID and
 * an optional age-gate flag. The static put adds the account's vid and vid_type on request, and
 * the overridden put keeps keys whose value is null.
 */
package com.galvivo.base;

import com.galvivo.Configuration;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectCI extends JSONObject {
    /**
     * VID and VID_SOCIAL both map to the key "vid"; they differ only in which fields
     * put(JSONObject, KEY[]) writes.
     */
    public enum KEY {
        VID("vid"),
        VID_SOCIAL("vid"), ;

        private String mValue;
        KEY(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public JSONObjectCI() {
        super();
        putCommonIdentifier(this);
    }

    public JSONObjectCI(Map copyFrom) {
        super(copyFrom);
        putCommonIdentifier(this);
    }

    public JSONObjectCI(JSONTokener x) throws JSONException {
        super(x);
        putCommonIdentifier(this);
    }

    public JSONObjectCI(String source) throws JSONException {
        // The common fields are written after parsing, so a source that already holds one of those
        // keys, such as language, has it replaced.
        super(source);
        putCommonIdentifier(this);
    }

    public JSONObjectCI(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
        putCommonIdentifier(this);
    }

    @Override
    public JSONObjectCI put(String key, Object value) throws JSONException {
        // org.json removes a key when put gets null; mapping null to JSONObject.NULL keeps the key
        // with a JSON null, and this also covers the common fields the constructors write.
        super.put(key, value != null ? value : JSONObject.NULL);
        return this;
    }

    // Puts the vid and vid_type of the current account for the given keys
    public JSONObjectCI put(KEY[] keys) throws JSONException {
        // The cast holds because the static put returns the same object it was given.
        return (JSONObjectCI) put(this, keys);
    }

    public static JSONObject put(JSONObject jsonObject, KEY[] keys) throws JSONException {
        for (KEY key : keys) {
            // Both cases write only when the account, its vid and its vidType are all set;
            // otherwise the object is left as it is.
            switch (key) {
                case VID:
                {
                    final AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
                    if (account != null && account.vid != null && account.vidType != null) {
                        jsonObject.put(key.getValue(), account.vid);
                        jsonObject.put("vid_type", account.vidType);
                    }
                }
                break;
                case VID_SOCIAL:
                {
                    final AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
                    if (account != null && account.vid != null && account.vidType != null) {
                        // VID_SOCIAL writes vid_type without vid.
                        jsonObject.put("vid_type", account.vidType);
                    }
                }
                break;
            }
        }
        return jsonObject;
    }

    public static JSONObject putCommonIdentifier(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        // Each field has its own try, so one failing put does not stop the later fields.
        try {
            jsonObject.put("language", Android.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("game_language", ConfigurationImpl.getInstance().getHiveLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("device_country", Android.getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("hive_country", ConfigurationImpl.getInstance().getHiveCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("server_id", Configuration.getServerId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put( "sdk_version", Configuration.getHiveSDKVersion() );
        }catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put( "timezone", ConfigurationImpl.getInstance().getHiveTimeZone().toJSONObject() );
        }catch (JSONException e) {
            e.printStackTrace();
        }
        
        try {
        	// The first use here also triggers AnalyticsID's load-or-create of the stored ID.
        	jsonObject.put( "analytics_id", AnalyticsID.getInstance() ); // toString() 묵시적으로 호출
        }catch (JSONException e) {
        	e.printStackTrace();
        }
        
        boolean checkAgeGateU13 = ConfigurationImpl.getInstance().getAgeGateU13();
		// The key is only added when the age gate is on; when it is off, the key is absent rather
		// than false.
		if(checkAgeGateU13) {
            try {
            	jsonObject.put( "age_gate_u13", checkAgeGateU13 );
            }catch (JSONException e) {
                e.printStackTrace();
            }
		}
		
        return jsonObject;
    }
}
