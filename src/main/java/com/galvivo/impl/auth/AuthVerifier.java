/*
 * Decides at startup whether the device must register again with the server, then starts session
 * tracking and tells the caller when it is done. verifier picks one of three paths: a Provision
 * download when the stored app version differs from the current one or is missing, otherwise an
 * updateDid request when any of fifteen device values differs from the snapshot stored under the
 * "auth.didcheck_*" keys, otherwise neither. Each path ends with startSession and a listener call
 * posted to the main looper, whether or not the request succeeded. The session half keeps closed
 * sessions and one open session in fields mirrored to Property keys: onActivityStarted loads them
 * and may send them, and onActivityStoped records the open session's length. startSession must run
 * first, because both lifecycle hooks do nothing until it sets isSessionExecuted.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One eagerly created instance holds all the session state, so every caller reaching it through
 * getInstance shares the same queued sessions, timestamps and limits.
 */
public class AuthVerifier {

    /**
     * Called once per verifier call, always on the main thread, after startSession has run.
     */
    public interface OnAuthVerifiedListener {
        void onAuthVerifiedListener();
    }

    private static AuthVerifier authVerifer = new AuthVerifier();

    public static AuthVerifier getInstance(){
        return authVerifer;
    }

    private AuthVerifier(){
    }

    /**
     * Only one of the two network paths runs per call: a version change takes priority, and the
     * device-value check is left to a later call.
     */
    public void verifier(final OnAuthVerifiedListener listener){
        LoggerImpl.iB(Auth.TAG, "[AuthVerifier] verifier()");
        // True on first run (no stored version) or when the installed version differs from the one
        // stored after the last successful download.
        if(checkDownload()){
            // 최신 버전의 최초 실행
            Provision.getInstance().download(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if(result.isSuccess()) {
                        LoggerImpl.wB(Auth.TAG,"[AuthVerifier] [checkDownload] request success : " + result.toString());
                        Context context = Configuration.getContext();
                        Provision.ResponseDownload download = new Provision.ResponseDownload(response.content);
                        LoggerImpl.iB(Auth.TAG,"[AuthVerifier] [Response download] "+download.toString());
                        // The request must succeed and errno must be 0 before anything is stored,
                        // so on failure "auth.download_check_app_ver" keeps its old value and the
                        // next verifier call downloads again.
                        if (download.errno == 0) {
                            //DID 업데이트
                            if(!Property.getInstance().isLoaded()){
                                Property.getInstance().loadProperties(context);
                            }
                            // Storing the current version is what makes checkDownload return false
                            // on the next run.
                            Property.getInstance().setValue("auth.download_check_app_ver", Android.getAppVersion(context));

                            String MDN = Android.getMobileDeviceNumber(context);
                            String device_id = Android.getDeviceID(context);
                            String android_id = Android.getAndroidId(context);
                            String os_version = Android.getOSVersion();
                            String is_rooting = String .valueOf(Android.isRooting());
                            // The DID is read before download.did is stored below, so if the
                            // server returns a different DID, "auth.didcheck_did" keeps the old
                            // one and the next checkDID sees a mismatch, which leads to updateDid.
                            String did = Property.getInstance().getValue("auth.did");
                            String zone = Configuration.getZone().name();
                            String country = Android.getCountry();
                            String language = Android.getLanguage();
                            String game_language = ConfigurationImpl.getInstance().getHiveLanguage();
                            String device_model = Android.getDeviceModel();
                            String os_api_level = String.valueOf(Android.getOSVersionCode());
                            // Configuration.getContext() must be an Activity here, or the cast
                            // throws ClassCastException.
                            String emulator = Android.isEmulator((Activity)context);
                            String advertising_id = Android.getSyncAdvertisingID(context);
                            String app_version = Android.getAppVersion(Configuration.getContext());

                            // Only non-empty values are written in this path, so a value that
                            // became empty leaves its old snapshot in place; checkDID then reports
                            // a mismatch and the updateDid path writes "" for it.
                            if(!TextUtils.isEmpty(MDN)) {
                                Property.getInstance().setValue("auth.didcheck_mdn", MDN);
                            }
                            if(!TextUtils.isEmpty(device_id)) {
                                Property.getInstance().setValue("auth.didcheck_device_id", device_id);
                            }
                            if(!TextUtils.isEmpty(android_id)) {
                                Property.getInstance().setValue("auth.didcheck_android_id", android_id);
                            }
                            if(!TextUtils.isEmpty(os_version)) {
                                Property.getInstance().setValue("auth.didcheck_os_version", os_version);
                            }
                            if(!TextUtils.isEmpty(is_rooting)) {
                                Property.getInstance().setValue("auth.didcheck_is_rooting", is_rooting);
                            }
                            if(!TextUtils.isEmpty(did)) {
                                Property.getInstance().setValue("auth.didcheck_did", did);
                            }
                            if(!TextUtils.isEmpty(zone)) {
                                Property.getInstance().setValue("auth.didcheck_zone", zone);
                            }
                            if(!TextUtils.isEmpty(country)) {
                                Property.getInstance().setValue("auth.didcheck_country", country);
                            }
                            if(!TextUtils.isEmpty(language)) {
                                Property.getInstance().setValue("auth.didcheck_language", language);
                            }
                            if(!TextUtils.isEmpty(game_language)) {
                                Property.getInstance().setValue("auth.didcheck_game_language", game_language);
                            }
                            if(!TextUtils.isEmpty(device_model)) {
                                Property.getInstance().setValue("auth.didcheck_device_model", device_model);
                            }
                            if(!TextUtils.isEmpty(os_api_level)) {
                                Property.getInstance().setValue("auth.didcheck_os_api_level", os_api_level);
                            }
                            if(!TextUtils.isEmpty(emulator)) {
                                Property.getInstance().setValue("auth.didcheck_emulator", emulator);
                            }
                            if(!TextUtils.isEmpty(advertising_id)) {
                                Property.getInstance().setValue("auth.didcheck_advertising_id", advertising_id);
                            }
                            if(!TextUtils.isEmpty(app_version)) {
                                Property.getInstance().setValue("auth.didcheck_app_version", app_version);
                            }

                            // An empty DID from the server leaves the stored "auth.did" unchanged.
                            if(!TextUtils.isEmpty(download.did)) {
                                Property.getInstance().setValue("auth.did", download.did);
                            }

                            // Limits are stored as strings and parsed back by startSession, which
                            // runs just below, so new limits take effect at once.
                            Property.getInstance().setValue("auth.session_limit_num", String.valueOf(download.session_max_num));
                            Property.getInstance().setValue("auth.session_limit_time", String.valueOf(download.session_max_time));

                            // With autosave on, Property is taken to persist on each setValue;
                            // otherwise the values are written out explicitly here and at each
                            // similar check below.
                            if(!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(context);
                            }
                        }
                    }
                    // Runs on success and failure alike; the listener is posted to the main looper
                    // so it runs on the main thread whatever thread delivers the HTTP result.
                    startSession();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthVerifiedListener();
                        }
                    });
                }
            });
            // Returning here means checkDID is not evaluated until the next verifier call.
            return;
        }

        // Reached only when the app version is unchanged and at least one current device value
        // differs from its stored snapshot.
        if(checkDID()){
            Provision.getInstance().updateDid(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if(result.isSuccess()) {
                        LoggerImpl.wB(Auth.TAG,"[AuthVerifier] [updateDid] request success : " + result.toString());
                        Context context = Configuration.getContext();
                        Provision.ResponseUpdataDid updata_did = new Provision.ResponseUpdataDid(response.content);
                        LoggerImpl.iB(Auth.TAG,"[AuthVerifier] [Response UpdataDid] "+updata_did.toString());
                        // As in the download path, the snapshot is only refreshed on a successful
                        // errno 0 reply, so a failure makes the next call request updateDid again.
                        if (updata_did.errno == 0) {
                            String MDN = Android.getMobileDeviceNumber(context);
                            String device_id = Android.getDeviceID(context);
                            String android_id = Android.getAndroidId(context);
                            String os_version = Android.getOSVersion();
                            String is_rooting = String .valueOf(Android.isRooting());
                            String zone = Configuration.getZone().name();
                            String did = Property.getInstance().getValue("auth.did");
                            String country = Android.getCountry();
                            String language = Android.getLanguage();
                            String game_language = ConfigurationImpl.getInstance().getHiveLanguage();
                            String device_model = Android.getDeviceModel();
                            String os_api_level = String.valueOf(Android.getOSVersionCode());
                            String emulator = Android.isEmulator((Activity)context);
                            String advertising_id = Android.getSyncAdvertisingID(context);
                            String app_version = Android.getAppVersion(Configuration.getContext());

                            if(!Property.getInstance().isLoaded()) {
                                Property.getInstance().loadProperties(context);
                            }
                            // DID check 업데이트
                            Property.getInstance().setValue("auth.didcheck_mdn", TextUtils.isEmpty(MDN)?"":MDN);
                            // Unlike the download path, every field is written, empty ones as "",
                            // so the snapshot becomes exactly what checkDID will compare against
                            // next time.
                            Property.getInstance().setValue("auth.didcheck_device_id",TextUtils.isEmpty(device_id)?"":device_id);
                            Property.getInstance().setValue("auth.didcheck_android_id",TextUtils.isEmpty(android_id)?"":android_id);
                            Property.getInstance().setValue("auth.didcheck_os_version",TextUtils.isEmpty(os_version)?"":os_version);
                            Property.getInstance().setValue("auth.didcheck_is_rooting",TextUtils.isEmpty(is_rooting)?"":is_rooting);
                            Property.getInstance().setValue("auth.didcheck_zone",TextUtils.isEmpty(zone)?"":zone);
                            Property.getInstance().setValue("auth.didcheck_did",TextUtils.isEmpty(did)?"":did);
                            Property.getInstance().setValue("auth.didcheck_country",TextUtils.isEmpty(country)?"":country);
                            Property.getInstance().setValue("auth.didcheck_language",TextUtils.isEmpty(language)?"":language);
                            Property.getInstance().setValue("auth.didcheck_game_language",TextUtils.isEmpty(game_language)?"":game_language);
                            Property.getInstance().setValue("auth.didcheck_device_model",TextUtils.isEmpty(device_model)?"":device_model);
                            Property.getInstance().setValue("auth.didcheck_os_api_level",TextUtils.isEmpty(os_api_level)?"":os_api_level);
                            Property.getInstance().setValue("auth.didcheck_emulator",TextUtils.isEmpty(emulator)?"":emulator);
                            Property.getInstance().setValue("auth.didcheck_advertising_id",TextUtils.isEmpty(advertising_id)?"":advertising_id);
                            Property.getInstance().setValue("auth.didcheck_app_version",TextUtils.isEmpty(app_version)?"":app_version);
                            if(!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(context);
                            }
                        }
                    }
                    startSession();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthVerifiedListener();
                        }
                    });
                }
            });
            return;
        }

        // No request needed: sessions start at once, and the callback is still posted rather than
        // called directly, so it never runs inside verifier itself.
        startSession();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthVerifiedListener();
            }
        });
    }

    /**
     * Loads properties first, because a missing stored version is read as a first run.
     */
    private boolean checkDownload(){
        LoggerImpl.iB(Auth.TAG, "[AuthVerifier] checkDownload()");
        if(!Property.getInstance().isLoaded()){
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        // Null means no download has ever succeeded, so isUpdatedApp stays true and a first-run
        // funnel log is sent.
        String before_app_ver = Property.getInstance().getValue("auth.download_check_app_ver");
        String current_app_ver = Android.getAppVersion(Configuration.getContext());
        // 최신 버전의 최초 실행
        boolean isUpdatedApp = true;
        if(before_app_ver != null){
            try{
                // 저장된 버전과 현재 버전이 다르면 최신 버전을 받은 것으로 판단
                isUpdatedApp = !TextUtils.equals(before_app_ver.trim(), current_app_ver.trim());
            } catch (Exception e) {
                // Reached for example when current_app_ver is null and trim throws
                // NullPointerException; the result is then false, so no download is attempted.
                e.printStackTrace();
                isUpdatedApp = false;
            }
        }else{
            //first run
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID);
        }
        if(isUpdatedApp){
            LoggerImpl.dB(Auth.TAG,"[AuthVerifier][checkDownload] isUpdatedVersion true : updated app had been installed");
        }else{
            LoggerImpl.dB(Auth.TAG,"[AuthVerifier][checkDownload] isUpdatedVersion false : current version is " + current_app_ver);
        }
        return isUpdatedApp;
    }



    // DID 정보 업데이트 여부 확인
    private Boolean checkDID(){
        // Gathers the same fifteen values that verifier saves and compares each with its
        // "auth.didcheck_*" snapshot, returning true if any one differs.
        LoggerImpl.iB(Auth.TAG, "[AuthVerifier] checkDID()");
        Context context = Configuration.getContext();
        String MDN = Android.getMobileDeviceNumber(context);
        String device_id = Android.getDeviceID(context);
        String android_id = Android.getAndroidId(context);
        String os_version = Android.getOSVersion();
        String is_rooting = String .valueOf(Android.isRooting());
        String zone = Configuration.getZone().name();
        String did = Property.getInstance().getValue("auth.did");
        String country = Android.getCountry();
        String language = Android.getLanguage();
        String game_language = ConfigurationImpl.getInstance().getHiveLanguage();
        String device_model = Android.getDeviceModel();
        String os_api_level = String.valueOf(Android.getOSVersionCode());
        String emulator = Android.isEmulator((Activity)context);
        String advertising_id = Android.getSyncAdvertisingID(context);
        String app_version = Android.getAppVersion(Configuration.getContext());


        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        String did_check_MDN = Property.getInstance().getValue("auth.didcheck_mdn");
        String did_check_device_id = Property.getInstance().getValue("auth.didcheck_device_id");
        String did_check_android_id = Property.getInstance().getValue("auth.didcheck_android_id");
        String did_check_os_ver = Property.getInstance().getValue("auth.didcheck_os_version");
        String did_check_did = Property.getInstance().getValue("auth.didcheck_did");
        String did_check_is_rooting = Property.getInstance().getValue("auth.didcheck_is_rooting");
        String did_check_zone = Property.getInstance().getValue("auth.didcheck_zone");
        String did_check_country = Property.getInstance().getValue("auth.didcheck_country");
        String did_check_language = Property.getInstance().getValue("auth.didcheck_language");
        String did_check_game_language = Property.getInstance().getValue("auth.didcheck_game_language");
        String did_check_device_model = Property.getInstance().getValue("auth.didcheck_device_model");
        String did_check_os_api_level = Property.getInstance().getValue("auth.didcheck_os_api_level");
        String did_check_emulator = Property.getInstance().getValue("auth.didcheck_emulator");
        String did_check_advertising_id = Property.getInstance().getValue("auth.didcheck_advertising_id");
        String did_check_app_ver = Property.getInstance().getValue("auth.didcheck_app_version");

        boolean ret = false;
        // 저장된 DID check 값과 비교
        ret |= !isEquals(MDN,did_check_MDN);
        // With |= every comparison still runs, but one mismatch keeps the result true; a later
        // match cannot reset it.
        ret |= !isEquals(device_id, did_check_device_id);
        ret |= !isEquals(android_id, did_check_android_id);
        ret |= !isEquals(os_version,did_check_os_ver);
        ret |= !isEquals(is_rooting,did_check_is_rooting);
        ret |= !isEquals(zone, did_check_zone);
        ret |= !isEquals(did,did_check_did);
        ret |= !isEquals(country,did_check_country);
        ret |= !isEquals(language,did_check_language);
        ret |= !isEquals(game_language,did_check_game_language);
        ret |= !isEquals(device_model,did_check_device_model);
        ret |= !isEquals(os_api_level,did_check_os_api_level);
        ret |= !isEquals(emulator,did_check_emulator);
        ret |= !isEquals(advertising_id,did_check_advertising_id);
        ret |= !isEquals(app_version,did_check_app_ver);
        LoggerImpl.iB(Auth.TAG, "[AuthVerifier] checkDID() : "+ret);
        return ret;
    }

    /**
     * Null and "" count as equal, e.g. isEquals(null, "") is true, while the comparison is
     * otherwise exact and case-sensitive, so "KR" against "kr" is false.
     */
    private boolean isEquals(String str1, String str2){
        if(TextUtils.isEmpty(str1))
            str1 = "";
        if(TextUtils.isEmpty(str2))
            str2 = "";

        return TextUtils.equals(str1, str2);
    }


    /**
     * SESSION 관련 PROCESS
     *
     */

    //[session log][공통] start, end
    protected static final int SESSION_DEFAULT_ONE_LIMIT_TIME = 10;
    /**
     * Seconds since the epoch when the app last stopped; -1 means not yet loaded from Property,
     * which is what loadSessions checks.
     */
    private long last_stop_time = -1;
    /**
     * Seconds since the epoch of the last send; -1 means not yet loaded.
     */
    private long last_send_time = -1;

    //[session log][hive] session 저장 array, start, session_max_num, session_max_time
    private int session_max_num = 1;
    /**
     * Minimum seconds between sends; with the default 0, any whole second after the last send is
     * enough.
     */
    private int session_max_time = 0;
    /**
     * Closed sessions waiting to be sent, each an object with "start" and "length" in seconds;
     * null until loadSessions runs.
     */
    private JSONArray sessions = null;
    /**
     * The session currently open, with the same shape; its length is filled in by saveSessions.
     */
    private JSONObject last_session = null;

    /**
     * Gate for both lifecycle hooks; set only by startSession.
     */
    private boolean isSessionExecuted = false;
    /**
     * Chooses the send path in sendSessions and which DID key lastSendSessionTimeCheck requires.
     */
    private boolean isAuthV4 = false;

    /**
     * Default entry used by verifier, which sends sessions through Provision.
     */
    public Boolean startSession(){ return startSession(false);}

    public Boolean startSession(boolean isAuthV4){
        this.isAuthV4 =  isAuthV4;
        if(!Property.getInstance().isLoaded()){
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        //limit loading
        try {
            // Integer.valueOf throws NumberFormatException on a missing or non-numeric value,
            // which falls back to 1 session; likewise 0 seconds for the time limit below.
            session_max_num = Integer.valueOf(Property.getInstance().getValue("auth.session_limit_num"));
        }catch (Exception e){
            session_max_num = 1;
        }

        try {
            session_max_time = Integer.valueOf(Property.getInstance().getValue("auth.session_limit_time"));
        }catch (Exception e){
            session_max_time = 0;
        }

        LoggerImpl.dB(Auth.TAG,"SessionCheck initialize");
        // Set before onActivityStarted so that call is not ignored; calling startSession again
        // reloads the limits and repeats the start check.
        isSessionExecuted = true;
        onActivityStarted();

        return true;
    }

    /**
     * Expected on each activity start once startSession has run; loads state on the first call and
     * may send the queued sessions.
     */
    public void onActivityStarted() {
        if(isSessionExecuted) {
            LoggerImpl.dB(Auth.TAG,"SessionCheck Started");
            //  on activity started : session data 초기화
            loadSessions();

            //  전송 간격 또는 세션 개수를 넘었으면 전송
            if(lastSendSessionTimeCheck()){
                sendSessions();
            }

        }else {
            LoggerImpl.dB(Auth.TAG,"SessionCheck not Started : isExecuted false");
        }
    }

    /**
     * Expected on each activity stop; saves the open session's length and the stop time so a later
     * start can decide whether it continues.
     */
    public void onActivityStoped() {
        if(isSessionExecuted) {
            LoggerImpl.dB(Auth.TAG,"SessionCheck Stoped");
            // on activity stoped : set local prefs and set last props (session start/end)
            saveSessions();
        }else{
            LoggerImpl.dB(Auth.TAG,"SessionCheck not Stoped : isExecuted false");
        }
    }

    /**
     * First closes the open session if the app was away long enough, then returns true when the
     * send interval has passed or enough sessions are queued, but never when no DID is stored.
     */
    private boolean lastSendSessionTimeCheck(){
        boolean ret = false;
        LoggerImpl.dB(Auth.TAG,"lastSendSessionTimeCheck");
        if(last_session != null && sessions != null){
            // More than 10 seconds away starts a new session. E.g. stop at 1000 and start at 1005
            // gives 5, so the open session continues and its next length, measured from its old
            // start, includes the gap; a start at 1011 gives 11 and closes it.
            if(getCurrentTime() - last_stop_time > SESSION_DEFAULT_ONE_LIMIT_TIME){    //last접속 not session logging 인 경우
                LoggerImpl.dB(Auth.TAG,"after one session limit time ("+SESSION_DEFAULT_ONE_LIMIT_TIME+"sec)");
                sessions.put(last_session);
                last_session = new JSONObject();
                try {
                    last_session.put("start",getCurrentTime());
                    last_session.put("length",0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Resetting to -1 and storing "" ends the old stop time, so the next loadSessions
                // stores the current time instead.
                last_stop_time=-1;
                Property.getInstance().setValue("auth.session_data", sessions.toString());
                Property.getInstance().setValue("auth.session_last_session", "");
                Property.getInstance().setValue("auth.session_last_stop_time", "");
                if(!Property.getInstance().isAutosave()){
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
            }else{
                LoggerImpl.dB(Auth.TAG,"before one session limit time ("+SESSION_DEFAULT_ONE_LIMIT_TIME+"sec)");
            }
        }
        // E.g. session_max_time 3600, last send at 1000 and now 4601 gives 3601 > 3600, so a send
        // is due.
        if(getCurrentTime() - last_send_time > session_max_time){
            LoggerImpl.dB(Auth.TAG,"after interval time ("+session_max_time+"sec)");
            ret = true;
        }else{
            LoggerImpl.dB(Auth.TAG,"before interval time ("+session_max_time+"sec)");
        }

        // Reached even when the interval already matched; either condition alone is enough.
        if(sessions.length() >= session_max_num){
            LoggerImpl.dB(Auth.TAG,"sessions over : "+sessions.length()+" / "+session_max_num);
            ret = true;
        }else{
            LoggerImpl.dB(Auth.TAG,"sessions not over : "+sessions.length()+" / "+session_max_num);
        }
        // An empty DID forces false, so nothing is sent until registration has stored one.
        String checkDID = Property.getInstance().getValue(isAuthV4? "authv4.did":"auth.did");
        if(TextUtils.isEmpty(checkDID)){
            LoggerImpl.dB(Auth.TAG,"DID is Empty");
           ret = false;
        }

        return ret;
    }

    /**
     * Sends only closed sessions; the open last_session stays local until a later start closes it.
     */
    private void sendSessions(){
        LoggerImpl.dB(Auth.TAG,"sendSessions");
        if(sessions == null || sessions.length() <=0){
            LoggerImpl.dB(Auth.TAG,"non-exist session data");
            return;
        }
        // In the Provision path, the sent sessions are removed and the send time and limits are
        // updated only after a successful errno 0 response. Otherwise they stay queued and are
        // sent again on a later start.
        if(!isAuthV4){
            // Only the first sentCount entries are dropped on success, so sessions appended to the
            // same array while the request is in flight remain queued.
            final int sentCount = sessions.length();
            Provision.getInstance().sessionLog(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if(result.isSuccess()) {
                        LoggerImpl.wB(Auth.TAG,"[AuthVerifier] [sendSessions] request success : " + result.toString());
                        Provision.ResponseSessionLog session_data = new Provision.ResponseSessionLog(response.content);
                        LoggerImpl.iB(Auth.TAG,"[AuthVerifier] [sendSessions UpdataDid Data]"+session_data.toString());
                        if (session_data.errno == 0) { // success
                            JSONArray remaining = new JSONArray();
                            for (int i = sentCount; i < sessions.length(); i++) {
                                remaining.put(sessions.opt(i));
                            }
                            sessions = remaining;
                            last_send_time = getCurrentTime();
                            // Limits returned by the server replace the current ones in memory and
                            // in Property.
                            session_max_num = session_data.session_max_num;
                            session_max_time = session_data.session_max_time;
                            // An empty queue is stored as "", which loadSessions turns back into
                            // an empty array.
                            Property.getInstance().setValue("auth.session_data", sessions.length() > 0 ? sessions.toString() : "");
                            Property.getInstance().setValue("auth.session_last_send_time", String.valueOf(last_send_time));
                            Property.getInstance().setValue("auth.session_limit_num", String.valueOf(session_data.session_max_num));
                            Property.getInstance().setValue("auth.session_limit_time", String.valueOf(session_data.session_max_time));
                            if(!Property.getInstance().isAutosave()){
                                Property.getInstance().writeProperties(Configuration.getContext());
                            }
                        }
                    }
                }
            });
        }else{
            /** 서버 전송 -- AuthV4 **/
            if(sessions != null){
                // Each queued session is sent by itself through sendSessionTimespan; a
                // JSONException stops the loop, but the queue is still cleared below.
                try{
                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject object = sessions.getJSONObject(i);
                        AnalyticsImpl.getInstance().sendSessionTimespan(object.getLong("start"), object.getLong("length"));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // This path clears the queue and sets the send time right away, without waiting for
            // any delivery result.
            sessions = new JSONArray();
            last_send_time = getCurrentTime();
            Property.getInstance().setValue("auth.session_data","");
            Property.getInstance().setValue("auth.session_last_send_time", String.valueOf(last_send_time));
            if(!Property.getInstance().isAutosave()){
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }
    }

    /**
     * Each of the four fields is read from Property only while it still has its unloaded value
     * (null or -1), so after the first load the in-memory state wins.
     */
    private void loadSessions(){
        LoggerImpl.dB(Auth.TAG,"loadSessions");
        try{
            if(sessions == null){
                String session_data = Property.getInstance().getValue("auth.session_data");
                if(TextUtils.isEmpty(session_data)) {
                    sessions = new JSONArray();
                }else{
                    // Unparsable stored data lands in the catch below and starts an empty queue.
                    sessions = new JSONArray(session_data);
                }
            }
            LoggerImpl.dB(Auth.TAG,"loaded Sessions : " + sessions.toString());
        }catch (Exception e){
            LoggerImpl.dB(Auth.TAG,e.toString());
            LoggerImpl.dB(Auth.TAG,"load Sessions failed");
            sessions = new JSONArray();
        }

        try{
            // With no stored open session, a new one starts now with length 0; a corrupt stored
            // one is replaced the same way in the catch.
            if(last_session == null){
                String last_session_data = Property.getInstance().getValue("auth.session_last_session");
                if(TextUtils.isEmpty(last_session_data)) {
                    // create
                    last_session = new JSONObject();
                    last_session.put("start",getCurrentTime());
                    last_session.put("length", 0);
                }else{
                    last_session = new JSONObject(last_session_data);
                }
            }
            LoggerImpl.dB(Auth.TAG,"loaded lastSession : " + last_session.toString());
        }catch (Exception e){
            try {
                // create
                LoggerImpl.dB(Auth.TAG,"load lastSession create");
                last_session = new JSONObject();
                last_session.put("start",getCurrentTime());
                last_session.put("length", 0);
            }catch (Exception e1){
                e1.printStackTrace();
                LoggerImpl.dB(Auth.TAG,"load lastSession failed");
            }
        }

        try{
            if(last_stop_time == -1){
                String last_stop_time_data = Property.getInstance().getValue("auth.session_last_stop_time");
                // With no stored stop time, the current time is used and saved, so the gap is 0
                // and the open session is not closed on this start.
                if(TextUtils.isEmpty(last_stop_time_data)){
                    last_stop_time = getCurrentTime();
                    Property.getInstance().setValue("auth.session_last_stop_time", String.valueOf(getCurrentTime()));
                    if(!Property.getInstance().isAutosave()){
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                }else{
                    last_stop_time = Long.parseLong(last_stop_time_data);
                }
            }
            LoggerImpl.dB(Auth.TAG,"loaded lastStopTime : " + last_stop_time);
        }catch (Exception e){
            LoggerImpl.dB(Auth.TAG,"load lastStopTime failed : "+e.toString());
            last_stop_time = getCurrentTime();
            Property.getInstance().setValue("auth.session_last_stop_time", String.valueOf(getCurrentTime()));
            if(!Property.getInstance().isAutosave()){
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }

        try{
            if(last_send_time == -1){
                String last_send_time_data = Property.getInstance().getValue("auth.session_last_send_time");
                // With no stored send time, the current time is used, so the first send waits for
                // the full interval or the session count.
                if(TextUtils.isEmpty(last_send_time_data)){
                    last_send_time = getCurrentTime();
                    Property.getInstance().setValue("auth.session_last_send_time", String.valueOf(getCurrentTime()));
                    if(!Property.getInstance().isAutosave()){
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                }else{
                    last_send_time = Long.parseLong(last_send_time_data);
                }
            }
            LoggerImpl.dB(Auth.TAG,"loaded lastSendTime : " + last_send_time);
        }catch (Exception e){
            LoggerImpl.dB(Auth.TAG,"load lastSendTime failed : "+e.toString());
            last_send_time = getCurrentTime();
            Property.getInstance().setValue("auth.session_last_send_time", String.valueOf(getCurrentTime()));
            if(!Property.getInstance().isAutosave()){
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }
    }

    /**
     * Length is the stop time minus the open session's start, e.g. start 1000 and stop 1300 give
     * 300; the closed-session queue is not written here.
     */
    private void saveSessions(){
        LoggerImpl.dB(Auth.TAG,"saveSessions");
        last_stop_time = getCurrentTime();
        try{
            if(last_session != null)
                last_session.put("length",last_stop_time - last_session.getLong("start"));
            LoggerImpl.dB(Auth.TAG,"saved last session : " + last_session.toString());
            Property.getInstance().setValue("auth.session_last_session",last_session.toString());
            Property.getInstance().setValue("auth.session_last_stop_time", String.valueOf(last_stop_time));
            if(!Property.getInstance().isAutosave()){
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }catch (Exception e){
            LoggerImpl.dB(Auth.TAG,"save Sessions failed : "+e.toString());
            e.printStackTrace();
        }
    }



    /**
     * Whole seconds, matching every stored timestamp and the limits compared against them.
     */
    private long getCurrentTime(){
        return System.currentTimeMillis() / 1000;
    }


}
