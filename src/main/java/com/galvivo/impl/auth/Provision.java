/*
 * Builds the JSON requests for a set of device and agreement calls and posts them to one gateway
 * endpoint, and parses the JSON replies into plain field holders. Each request method reads stored
 * values from the Property singleton under keys such as auth.did, auth.referrer and
 * auth.session_data, loading it first where needed. It fills a JSONObjectCI, serializes it, and
 * posts it to the ACTIVEUSER base URL plus "/gateway.php" with MD5 as the hash type, leaving the
 * reply to the supplied listener. The nested Response classes take a reply body string and expose
 * its values as public fields, with errno -1 marking a reply that could not be parsed. download
 * and updateDid build and send their request on a new thread. The other methods do that work on
 * the calling thread.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.authv4.AuthV4Network;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provision {

  /**
   * Created eagerly when the class loads. With the private constructor, getInstance always hands
   * back this single object, so every caller shares it; the class itself keeps no per-request
   * state.
   */
  private static Provision provision = new Provision();

  public static Provision getInstance() {
    return provision;
  }

  private Provision() {

  }

  /**
   * Parses the reply to the "download" call: errno, error, the device id and an optional session
   * config block. originalJson keeps the raw body, even when parsing fails.
   */
  public static class ResponseDownload {
    /**
     * Stays -1 when the body is empty or is not valid JSON, or when the errno key is missing, so
     * callers can treat -1 as "no usable reply".
     */
    public int errno = -1;
    public String error = null;
    public String did = null;
    /**
     * These defaults (1 and 0) survive when the reply has no "config" object, and also when
     * "config" is present but lacks either key, because optInt falls back to the same values.
     */
    public int session_max_num = 1;
    public int session_max_time = 0;
    public String originalJson = null;

    public ResponseDownload(String responseContent) {
      originalJson = responseContent;

      try {
        // An empty or null body is turned into a JSONException on purpose, so it goes through the
        // same catch as malformed JSON and ends with errno -1 and an error string.
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);
        // getInt throws when errno is absent or not numeric. That makes errno the one required
        // key: error and did use optString and fall back to empty strings instead.
        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");
        did = jsonHive.optString("did");

        JSONObject jsonConfig = jsonHive.optJSONObject("config");
        if (jsonConfig != null) {
          session_max_num = jsonConfig.optInt("session_max_num", 1);
          session_max_time = jsonConfig.optInt("session_max_time", 0);
        }
      } catch (JSONException e) {
        // Runs for an empty body, bad JSON or a missing errno. It overwrites errno with -1 and
        // prefixes the message, so a caller can tell a parse failure from a server error code.
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error + ", did=" + did + ", session_max_num=" + session_max_num + ", session_max_time=" + session_max_time;
    }
  }

  /**
   * Same parsing pattern as ResponseDownload, but only errno, error and did are read; any config
   * block in the reply is ignored.
   */
  public static class ResponseUpdataDid {
    public int errno = -1;
    public String error = null;
    public String did = null;
    public String originalJson = null;

    public ResponseUpdataDid(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);
        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");
        did = jsonHive.optString("did");
      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error + ", did=" + did;
    }
  }

  /**
   * Reply to "session_log". Like ResponseDownload it reads the optional "config" block with the
   * same defaults (1 and 0), but it has no device id.
   */
  public static class ResponseSessionLog {
    public int errno = -1;
    public String error = null;
    public int session_max_num = 1;
    public int session_max_time = 0;
    public String originalJson = null;

    public ResponseSessionLog(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);
        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");

        JSONObject jsonConfig = jsonHive.optJSONObject("config");
        if (jsonConfig != null) {
          session_max_num = jsonConfig.optInt("session_max_num", 1);
          session_max_time = jsonConfig.optInt("session_max_time", 0);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error + ", session_max_num=" + session_max_num + ", session_max_time=" + session_max_time;
    }
  }

  /**
   * Reply to "agreement". Only errno and error are read, with the same failure rules as the other
   * Response classes.
   */
  public static class ResponseAgreement {
    public int errno = -1;
    public String error = null;
    public String originalJson = null;

    public ResponseAgreement(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);
        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");

      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error;
    }
  }

  /**
   * Reply to "referrer". It is parsed exactly like ResponseAgreement: a missing errno or
   * unreadable body gives errno -1.
   */
  public static class ResponseReferrer {
    public int errno = -1;
    public String error = null;
    public String originalJson = null;

    public ResponseReferrer(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);
        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");

      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error;
    }
  }

  /**
   * Reply to "get_config": agreement, extra agreement, notice, country and timezone. The -1
   * defaults on the *_show fields remain only if parsing stops before the sections are read.
   */
  public static class ResponseGetConfig {
    public int errno = -1;
    public String error = null;
    public String originalJson = null;

    public int agreement_show = -1;
    public int agreement_version = -1;
    public String agreement_url = "";
    public String agreement_review_url = "";

    public int agreement_ex_show = -1;
    public String agreement_ex_url = "";

    public int notice_show = -1;
    public String notice_title = "";
    public String notice_message = "";
    public String notice_button = "";
    public int notice_action = -1;
    public String notice_url = "";

    public String hive_country = "";
    public ConfigurationImpl.HiveTimeZone timezone = null;

    public ResponseGetConfig(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);

        JSONObject jsonAgreement = new JSONObject();
        JSONObject jsonAgreementEx = new JSONObject();
        JSONObject jsonNotice = new JSONObject();
        JSONObject jsonTimezone = new JSONObject();

        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");

        // optJSONObject returns null when a key is missing or is not an object. That replaces the
        // empty placeholders created above, so the null checks below really test whether each
        // section was sent.
        jsonAgreement = jsonHive.optJSONObject("agreement");
        jsonAgreementEx = jsonHive.optJSONObject("agreement_ex");
        jsonNotice = jsonHive.optJSONObject("notice");

        String tmpCountry = jsonHive.optString("hive_country");
        jsonTimezone = jsonHive.optJSONObject("timezone");

        if (jsonAgreement != null) {
          // With an agreement block present but no "show" key, optInt gives 0; with no block at
          // all the field keeps -1. So -1 means no block, while 0 can mean the block arrived
          // without that value.
          agreement_show = jsonAgreement.optInt("show");
          agreement_version = jsonAgreement.optInt("version");
          agreement_url = jsonAgreement.optString("url");
          agreement_review_url = jsonAgreement.optString("review_url");
        }

        // The extra-agreement flag comes only from the block's presence. For example,
        // {"agreement_ex":{"url":"u"}} gives 1 and url "u", and a reply without that key gives 0.
        if (jsonAgreementEx != null) {
          agreement_ex_show = 1;
          agreement_ex_url = jsonAgreementEx.optString("url");
        } else {
          agreement_ex_show = 0;
        }

        // The notice flag follows the same presence rule: 1 with its fields filled when "notice"
        // is an object, 0 otherwise. The notice_action field then comes from optInt and is 0 when
        // the key is missing.
        if (jsonNotice != null) {
          notice_show = 1;
          notice_title = jsonNotice.optString("title");
          notice_message = jsonNotice.optString("message");
          notice_button = jsonNotice.optString("button");
          notice_action = jsonNotice.optInt("action");
          notice_url = jsonNotice.optString("url");
        } else {
          notice_show = 0;
        }

        if (tmpCountry != null)
          hive_country = tmpCountry;

        // A timezone object is built only when the reply has a "timezone" object; otherwise the
        // field stays null, and readers must check for that.
        if (jsonTimezone != null)
          timezone = new ConfigurationImpl.HiveTimeZone(jsonTimezone);

      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error + ", agreement_show=" + agreement_show + ", agreement_version=" + agreement_version + ", agreement_url=" + agreement_url + ", agreement_review_url=" + agreement_review_url
          + ", agreement_ex_show=" + agreement_ex_show + ", agreement_ex_url=" + agreement_ex_url
          + ", notice_show=" + notice_show + ", notice_title=" + notice_title + ", notice_message=" + notice_message + ", notice_button=" + notice_button + ", notice_action=" + notice_action + ", notice_url=" + notice_url;
    }
  }

  /**
   * Reply to "get_agreement": the same agreement fields as ResponseGetConfig plus company data,
   * with no notice section.
   */
  public static class ResponseGetAgreement {
    public int errno = -1;
    public String error = null;
    public String originalJson = null;

    public int agreement_show = -1;
    public int agreement_version = -1;
    public String agreement_url = "";
    public String agreement_review_url = "";

    public int agreement_ex_show = -1;
    public String agreement_ex_url = "";

    public String hive_country = "";
    public int company_index = -1;
    public String company = "";
    public ConfigurationImpl.HiveTimeZone timezone = null;

    public ResponseGetAgreement(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);

        JSONObject jsonAgreement = new JSONObject();
        JSONObject jsonAgreementEx = new JSONObject();
        JSONObject jsonTimezone = new JSONObject();

        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");

        jsonAgreement = jsonHive.optJSONObject("agreement");
        jsonAgreementEx = jsonHive.optJSONObject("agreement_ex");

        String tmpCountry = jsonHive.optString("hive_country");
        jsonTimezone = jsonHive.optJSONObject("timezone");

        // company_index is required: getInt throws when it is missing. The catch then sets errno
        // to -1 even though errno was already read, and the agreement and timezone fields below
        // keep their defaults.
        company_index = jsonHive.getInt("company_index");
        company = jsonHive.optString("company");

        if (jsonAgreement != null) {
          agreement_show = jsonAgreement.optInt("show");
          agreement_version = jsonAgreement.optInt("version");
          agreement_url = jsonAgreement.optString("url");
          agreement_review_url = jsonAgreement.optString("review_url");
        }

        if (jsonAgreementEx != null) {
          agreement_ex_show = 1;
          agreement_ex_url = jsonAgreementEx.optString("url");
        } else {
          agreement_ex_show = 0;
        }

        if (tmpCountry != null)
          hive_country = tmpCountry;

        if (jsonTimezone != null)
          timezone = new ConfigurationImpl.HiveTimeZone(jsonTimezone);

      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error + ", agreement_show=" + agreement_show + ", agreement_version=" + agreement_version + ", agreement_url=" + agreement_url + ", agreement_review_url=" + agreement_review_url
          + ", agreement_ex_show=" + agreement_ex_show + ", agreement_ex_url=" + agreement_ex_url
          + ", hive_country=" + hive_country + ", timezone=" + timezone;
    }
  }


  /**
   * Reply to "get_notice": a notice with its main button, a remaining time and an optional list of
   * extra buttons.
   */
  public static class ResponseGetNotice {
    public int errno = -1;
    public String error = null;
    public String originalJson = null;

    public int notice_show = -1;
    public String notice_title = "";
    public String notice_message = "";
    public String notice_button = "";

    public int notice_action = -1;
    public String notice_url = "";
    public int remaining_time = -1;

    public List<Auth.AuthMaintenanceExtraButton> exButtons = null;

    public ResponseGetNotice(String responseContent) {
      originalJson = responseContent;

      try {
        if (TextUtils.isEmpty(originalJson))
          throw new JSONException("responseContent is null");

        JSONObject jsonHive = new JSONObject(originalJson);

        JSONObject jsonNotice = new JSONObject();

        errno = jsonHive.getInt("errno");
        error = jsonHive.optString("error");

        jsonNotice = jsonHive.optJSONObject("notice");

        // notice_show is 0 when "notice" is absent or not an object, 1 otherwise. The other fields
        // keep their defaults (-1 or "") in the 0 case.
        if(jsonNotice == null) {
          notice_show = 0;
        }
        else {
          notice_show = 1;
          notice_title = jsonNotice.optString("title");
          notice_message = jsonNotice.optString("message");
          notice_button = jsonNotice.optString("button");
          notice_action = jsonNotice.optInt("action");
          notice_url = jsonNotice.optString("url");
          // Inside a present notice, a missing remaining_time reads as 0 through optInt. The -1
          // default appears only when there is no notice at all.
          remaining_time = jsonNotice.optInt("remaining_time");

          // isNull is true both for a missing key and for an explicit JSON null, so in either case
          // exButtons stays null.
          if(!jsonNotice.isNull("button_list")) {
            // getJSONArray throws when button_list holds something other than an array. That sends
            // the whole reply into the catch with errno -1.
            JSONArray array = jsonNotice.getJSONArray("button_list");
            // An empty list returns straight from the constructor. Since this is the last step of
            // parsing, nothing else is skipped, and exButtons is left null rather than an empty
            // list.
            if (array == null || array.length() < 1)
              return;

            // The list is built in a local variable and assigned to the field only after the loop.
            // If a later entry throws, the field stays null instead of holding a partial list.
            List<Auth.AuthMaintenanceExtraButton> exButtons = new ArrayList<>();

            for (int i = 0; i < array.length(); ++i) {
              // An entry that is not a JSON object makes getJSONObject throw, which marks the
              // whole reply as errno -1.
              JSONObject object = array.getJSONObject(i);
              if (object == null)
                continue;

              // An action code that findValue does not recognise, or a missing one (read as 0 by
              // optInt), falls back to DONE when findValue returns null. Each button therefore
              // always carries an action type.
              Auth.AuthMaintenanceActionType actionType = Auth.AuthMaintenanceActionType.findValue(object.optInt("action"));
              if (actionType == null) {
                actionType = Auth.AuthMaintenanceActionType.DONE;
              }

              String url = object.optString("url");
              String buttonText = object.optString("button");
              exButtons.add(new Auth.AuthMaintenanceExtraButton(actionType, url, buttonText));
            }

            this.exButtons = exButtons;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
        errno = -1;
        error = "[JSONException] " + e.toString();
      }
    }

    @Override
    public String toString() {
      return "errno=" + errno + ", error=" + error + ", notice_show=" + notice_show + ", notice_title=" + notice_title + ", notice_message=" + notice_message + ", notice_button=" + notice_button + ", notice_action=" + notice_action + ", notice_url=" + notice_url + ", remaining_time=" + remaining_time;
    }
  }

  /**
   * Sends "get_config" with app, device, country and agreement state, plus a local timestamp. The
   * reply body is handed to cb, and ResponseGetConfig can parse it.
   */
  public void getConfig(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();
    // Property is loaded on first use, so the getValue calls below see stored values even if
    // nothing loaded them earlier.
    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);

    String strDid = Property.getInstance().getValue("auth.did");
    String strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
    int agreementVersion = 0;
    if(!TextUtils.isEmpty(strAgreementVersion)) {
      try {
        // A stored value that is not a number is ignored, leaving 0. For example, "3" parses to 3
        // and "x" keeps 0.
        agreementVersion = Integer.valueOf(strAgreementVersion);
      }
      catch (Exception ignore) {
      }
    }

    String strAgreementSms = Property.getInstance().getValue("auth.agreement_ex_state");
    // The default is JSONObject.NULL rather than Java null, so the key is still sent with a JSON
    // null value. A stored "1" is sent as the number 1; an empty or non-numeric value is sent as
    // null.
    Object objAgreementSms = JSONObject.NULL;
    if(!TextUtils.isEmpty(strAgreementSms)) {
      try {
        objAgreementSms = Integer.valueOf(strAgreementSms);
      }
      catch (Exception ignore) {
      }
    }

    long curTime = System.currentTimeMillis();
    int timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    // The timestamp is shifted by the device's current UTC offset, so it is local wall-clock time
    // rather than plain epoch time.
    curTime += timezoneOffset;

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "get_config");
      jsonObject.put("appid", Configuration.getAppId());
      jsonObject.put("appversion", Android.getAppVersion(context));
      jsonObject.put("platform", "A");

      // did is sent only once one has been stored; before that, the key is absent from the
      // request.
      if (!TextUtils.isEmpty(strDid))
        jsonObject.put("did", strDid);

      jsonObject.put("mcc", Android.getMobileCountryCode(context));
      jsonObject.put("mdn", Android.getMobileDeviceNumber(context));
      jsonObject.put("country", AuthV4Network.checkNull(Android.getCountry()));
      // the stored version is parsed, but the request always sends 0
      jsonObject.put("agreement_version", 0);
      jsonObject.put("agreement_sms", objAgreementSms);

      // Example for a device at UTC+9: the offset is 32,400,000 ms, so timezone_offset is 32400
      // and timestamp is epoch seconds plus 32400. Both divisions by 1000 truncate.
      jsonObject.put("timestamp", curTime/1000);
      jsonObject.put("timezone_offset", timezoneOffset/1000);

    } catch (Exception e) {
      // Any exception thrown while filling the object is only printed. The request still goes out
      // with whatever keys were added before the failure.
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    // Every request in this class goes to this same endpoint; the "api" value tells the server
    // which call is meant.
    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    // The body is handed to HttpClient together with the MD5 hash type and the listener, and the
    // reply is delivered to cb.
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
  }

  /**
   * Same payload as getConfig but with api "get_agreement" and no timestamp fields.
   * ResponseGetAgreement matches its reply shape.
   */
  public void getAgreement(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();
    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);

    String strDid = Property.getInstance().getValue("auth.did");
    String strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
    int agreementVersion = 0;
    if(!TextUtils.isEmpty(strAgreementVersion)) {
      try {
        agreementVersion = Integer.valueOf(strAgreementVersion);
      }
      catch (Exception ignore) {
      }
    }

    // Parsed the same way as in getConfig: a numeric value is sent as a number, anything else as a
    // JSON null.
    String strAgreementSms = Property.getInstance().getValue("auth.agreement_ex_state");
    Object objAgreementSms = JSONObject.NULL;
    if(!TextUtils.isEmpty(strAgreementSms)) {
      try {
        objAgreementSms = Integer.valueOf(strAgreementSms);
      }
      catch (Exception ignore) {
      }
    }

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "get_agreement");
      jsonObject.put("appid", Configuration.getAppId());
      jsonObject.put("appversion", Android.getAppVersion(context));
      jsonObject.put("platform", "A");

      if (!TextUtils.isEmpty(strDid))
        jsonObject.put("did", strDid);

      jsonObject.put("mcc", Android.getMobileCountryCode(context));
      jsonObject.put("mdn", Android.getMobileDeviceNumber(context));
      jsonObject.put("country", AuthV4Network.checkNull(Android.getCountry()));
      // the stored version is parsed, but the request always sends 0
      jsonObject.put("agreement_version", 0);
      jsonObject.put("agreement_sms", objAgreementSms);
    } catch (Exception e) {
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
  }

  /**
   * Sends "get_notice" with app, device and country data plus the same local timestamp and offset
   * as getConfig, but no agreement values.
   */
  public void getNotice(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();
    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);

    String strDid = Property.getInstance().getValue("auth.did");

    // Same local-time arithmetic as getConfig: for example, a device at UTC-5 sends
    // timezone_offset -18000 and a timestamp 18000 seconds behind epoch time.
    long curTime = System.currentTimeMillis();
    int timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    curTime += timezoneOffset;

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "get_notice");
      jsonObject.put("appid", Configuration.getAppId());
      jsonObject.put("appversion", Android.getAppVersion(context));
      jsonObject.put("platform", "A");

      if (!TextUtils.isEmpty(strDid))
        jsonObject.put("did", strDid);

      jsonObject.put("mcc", Android.getMobileCountryCode(context));
      jsonObject.put("mdn", Android.getMobileDeviceNumber(context));
      jsonObject.put("country", AuthV4Network.checkNull(Android.getCountry()));

      jsonObject.put("timestamp", curTime/1000);
      jsonObject.put("timezone_offset", timezoneOffset/1000);
    } catch (Exception e) {
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
  }

  /**
   * Builds and sends "download" on a newly started thread, so the caller returns at once. Whether
   * cb runs on that thread or elsewhere depends on HttpClient.
   */
  public void download(final HttpClient.HttpRequestListener cb) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Context context = Configuration.getContext();
        if (!Property.getInstance().isLoaded())
          Property.getInstance().loadProperties(context);
        String oldDid = Property.getInstance().getValue("auth.did");

        if (!Property.getInstance().isLoaded())
          Property.getInstance().loadProperties(context);
        // The stored referrer is sent as-is; it may be empty or null if none was ever saved.
        String referrer = Property.getInstance().getValue("auth.referrer");

        JSONObject jsonVersions = new JSONObject();
        try {
          // A nested "versions" object carrying a fixed version string under the key hivev4.
          jsonVersions.put("hivev4", "4.11.5.2");
        } catch (Exception e) {
          e.printStackTrace();
        }

        JSONObjectCI jsonObject = new JSONObjectCI();

        try {
          jsonObject.put("api", "download");
          jsonObject.put("appid", Configuration.getAppId());
          jsonObject.put("appversion", Android.getAppVersion(context));
          jsonObject.put("platform", "A");

          if (!TextUtils.isEmpty(oldDid))
            jsonObject.put("did", oldDid);

          // The device identifiers, OS version, model and country below each come from the Android
          // helper class.
          jsonObject.put("mdn", Android.getMobileDeviceNumber(context));
          jsonObject.put("imei", Android.getDeviceID(context));
          jsonObject.put("android_id", Android.getAndroidId(context));
          jsonObject.put("osversion", Android.getOSVersion());
          jsonObject.put("device", Android.getDeviceModel());
          jsonObject.put("country", AuthV4Network.checkNull(Android.getCountry()));
          // Root status is sent as the string "1" or "0" here; getDid sends the same check as
          // "true" or "false".
          jsonObject.put("hacking", Android.isRooting() == true ? "1" : "0");
          // Configuration.getContext() must be an Activity here. Otherwise the cast throws, the
          // catch swallows it, and every key after this one is missing from the request.
          jsonObject.put("emulator", Android.isEmulator((Activity) context));
          jsonObject.put("referrer", referrer);
          jsonObject.put("versions", jsonVersions);
          jsonObject.put("advertising_id", Android.getSyncAdvertisingID(context));
          jsonObject.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));

          // zone uses the enum constant's name, so the server receives text rather than an
          // ordinal.
          jsonObject.put("zone", Configuration.getZone().name());
          jsonObject.put("did", Property.getInstance().getValue("auth.did"));
          jsonObject.put("advertising_id", Android.getSyncAdvertisingID(context));
        } catch (Exception e) {
          e.printStackTrace();
        }

        String data = jsonObject.toString();

        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
        HttpClient httpClient = new HttpClient(url);
        // This is the only request in the class that turns off HttpClient's retry; all the others
        // keep its default.
        httpClient.setRetry(false);
        httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
      }
    }).start();
  }


  /**
   * Sends "get_did" on the calling thread. Unlike the other methods it never calls loadProperties,
   * so it relies on Property already being loaded when reading auth.did.
   */
  public void getDid(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "get_did");
      // The same Activity-cast rule as in download applies: a non-Activity context ends the
      // payload at this first field after "api".
      jsonObject.put("emulator", Android.isEmulator((Activity) context));
      jsonObject.put("mdn", Android.getMobileDeviceNumber(context));
      jsonObject.put("imei", Android.getDeviceID(context));
      jsonObject.put("zone", Configuration.getZone().name());
      jsonObject.put("did", Property.getInstance().getValue("auth.did"));
      jsonObject.put("country", Android.getCountry());
      jsonObject.put("device", Android.getDeviceModel());
      jsonObject.put("osversion", Android.getOSVersion());
      jsonObject.put("os_api_level", String.valueOf(Android.getOSVersionCode()));
      // String.valueOf of the boolean yields "true" or "false", unlike the "1"/"0" form used by
      // download and updateDid.
      jsonObject.put("hacking", String.valueOf(Android.isRooting()));
      jsonObject.put("advertising_id", Android.getSyncAdvertisingID(context));
      jsonObject.put("android_id", Android.getAndroidId(context));
      jsonObject.put("appversion", Android.getAppVersion(Configuration.getContext()));
    } catch (Exception e) {
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
  }

  /**
   * Sends "update_did" from a new thread with the device identifiers and the stored did.
   * ResponseUpdataDid matches the reply.
   */
  public void updateDid(final HttpClient.HttpRequestListener cb) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Context context = Configuration.getContext();
        if (!Property.getInstance().isLoaded())
          Property.getInstance().loadProperties(context);
        String oldDid = Property.getInstance().getValue("auth.did");

        JSONObjectCI jsonObject = new JSONObjectCI();

        try {
          jsonObject.put("api", "update_did");
          jsonObject.put("appid", Configuration.getAppId());

          if (!TextUtils.isEmpty(oldDid))
            jsonObject.put("did", oldDid);

          jsonObject.put("platform", "A");
          jsonObject.put("mdn", Android.getMobileDeviceNumber(context));
          jsonObject.put("imei", Android.getDeviceID(context));
          jsonObject.put("android_id", Android.getAndroidId(context));
          jsonObject.put("osversion", Android.getOSVersion());
          jsonObject.put("device", Android.getDeviceModel());
          // The root check is encoded as "1" or "0", the same as in download.
          jsonObject.put("hacking", Android.isRooting() == true ? "1" : "0");
          jsonObject.put("emulator", Android.isEmulator((Activity) context));
          jsonObject.put("advertising_id", Android.getSyncAdvertisingID(context));
          jsonObject.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));

          jsonObject.put("zone", Configuration.getZone().name());
          jsonObject.put("did", Property.getInstance().getValue("auth.did"));
          jsonObject.put("country", Android.getCountry());
          jsonObject.put("os_api_level", String.valueOf(Android.getOSVersionCode()));
          // This call names the app version key "app_version"; the other requests here use
          // "appversion".
          jsonObject.put("app_version", Android.getAppVersion(Configuration.getContext()));
        } catch (Exception e) {
          e.printStackTrace();
        }

        String data = jsonObject.toString();

        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
        HttpClient httpClient = new HttpClient(url);
        httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
      }
    }).start();
  }

  /**
   * Sends only the app id, app version and the stored referrer under api "referrer"; no did or
   * device data is included.
   */
  public void referrer(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();
    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);
    String referrer = Property.getInstance().getValue("auth.referrer");

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "referrer");
      jsonObject.put("appid", Configuration.getAppId());
      jsonObject.put("appversion", Android.getAppVersion(context));
      jsonObject.put("referrer", referrer);
    } catch (Exception e) {
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
  }

  /**
   * Posts the stored session records as "sessions", then reports each record to analytics.
   */
  public void sessionLog(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();
    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);
    String oldDid = Property.getInstance().getValue("auth.did");

    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);

    JSONArray jsArrSession = null;
    // auth.session_data is expected to hold a JSON array of session objects. When it is empty, the
    // request is sent without a "sessions" key.
    boolean isEmpty = TextUtils.isEmpty(Property.getInstance().getValue("auth.session_data"));
    if (!isEmpty) {
      try {
        jsArrSession = new JSONArray(Property.getInstance().getValue("auth.session_data"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "session_log");
      jsonObject.put("appid", Configuration.getAppId());

      if (!TextUtils.isEmpty(oldDid))
        jsonObject.put("did", oldDid);

      if (jsArrSession != null)
        jsonObject.put("sessions", jsArrSession);
    } catch (Exception e) {
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    // The request is handed to HttpClient before the analytics loop runs, so analytics reporting
    // does not wait on anything done here.
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);

    // Each record is forwarded to AnalyticsImpl using its start and length. For example, a record
    // like {"start":1000,"length":60} produces sendSessionTimespan(1000, 60).
    if (jsArrSession != null)
      try {
        for (int i = 0; i < jsArrSession.length(); i++) {
          JSONObject obj = null;
          obj = jsArrSession.getJSONObject(i);
          // getLong requires both keys. A record lacking either one throws, which stops the loop,
          // so the records after it are not reported.
          AnalyticsImpl.getInstance().sendSessionTimespan(obj.getLong("start"), obj.getLong("length"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
  }

  /**
   * Sends "agreement" with the stored agreement texts, the device's country data and, when someone
   * is logged in, the vid. ResponseAgreement matches the reply.
   */
  public void agreement(final HttpClient.HttpRequestListener cb) {
    Context context = Configuration.getContext();
    if (!Property.getInstance().isLoaded())
      Property.getInstance().loadProperties(context);
    String strDid = Property.getInstance().getValue("auth.did");
    // Both values are sent as the stored strings, without parsing, and only when non-empty.
    String agreement_data = Property.getInstance().getValue("auth.agreement_data");
    String agreement_ex_data = Property.getInstance().getValue("auth.agreement_ex_data");

    JSONObjectCI jsonObject = new JSONObjectCI();

    try {
      jsonObject.put("api", "agreement");
      jsonObject.put("appid", Configuration.getAppId());
      jsonObject.put("appversion", Android.getAppVersion(context));
      jsonObject.put("platform", "A");
      if (!TextUtils.isEmpty(strDid))
        jsonObject.put("did", strDid);
      jsonObject.put("mcc", Android.getMobileCountryCode(context));
      jsonObject.put("country", AuthV4Network.checkNull(Android.getCountry()));

      if (!TextUtils.isEmpty(agreement_data))
        jsonObject.put("agreement", agreement_data);

      if (!TextUtils.isEmpty(agreement_ex_data))
        jsonObject.put("agreement_ex", agreement_ex_data);

      // loginedVid is static state shared with AuthImpl. The vid key is included only while it
      // holds a non-empty value.
      if (!TextUtils.isEmpty(AuthImpl.loginedVid))
        jsonObject.put("vid", AuthImpl.loginedVid);

    } catch (Exception e) {
      e.printStackTrace();
    }

    String data = jsonObject.toString();

    String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php";
    HttpClient httpClient = new HttpClient(url);
    httpClient.requestHttp(data, Crypto.CryptoHashType.MD5, cb);
  }
}
