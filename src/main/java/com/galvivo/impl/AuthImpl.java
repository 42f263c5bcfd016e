/*
 * Runs the older authentication flow of the SDK: initialization, terms agreement and login-type
 * detection, then guest, account and account-selection login, plus logout, terms, adult
 * confirmation and maintenance checks. initialize walks a chain of callbacks: permission check,
 * requestGetAgreement, processAgreement, then the agreement dialog or executeModules,
 * onAgreementUIFinish, processLoginType and onInitializeFinish. The chain ends in an internal
 * listener that marks the instance initialized and posts the caller's callback to the main thread.
 * Login, logout and selection share the flags isInitialized and isLoginInProgress with loginType,
 * currentAccount and recentSelectAccountUrl, and keep vids and session keys in the Property store.
 * Account login and selection first assign one of the public dialog listener fields and then start
 * HiveInternalActivity, and showLoginSelection and bindLogin only work after a login has reported
 * SELECT.
 */
package com.galvivo.impl;

import static com.galvivo.base.LoggerImpl.apiCallbackLog;
import static com.galvivo.base.LoggerImpl.dB;
import static com.galvivo.base.LoggerImpl.eB;
import static com.galvivo.base.LoggerImpl.i;
import static com.galvivo.base.LoggerImpl.iB;
import static com.galvivo.base.LoggerImpl.iR;
import static com.galvivo.base.LoggerImpl.v;
import static com.galvivo.base.LoggerImpl.w;
import static com.galvivo.base.LoggerImpl.wB;
import static com.galvivo.base.LoggerImpl.wR;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.HiveInternalActivity;
import com.galvivo.PermissionView;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.EmulatorDetector;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.AuthVerifier;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.auth.Provision;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.auth.UserAgreeDialog;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.installreferrer.ReferrerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth.
 *
 * 인증/약관/성인인증/점검 처리를 담당.
 *
 * 인스턴스 획득은 AuthImpl.getInstance()를 사용한다.
 *
 */
public class AuthImpl {

    /**
     * Holds the singleton; it is volatile so the double-checked creation in getInstance hands a
     * fully built instance to every thread that reads it.
     */
    private volatile static AuthImpl authImpl = null;
    /**
     * Context the singleton was built with; getInstance compares it by identity with
     * Configuration.getContext() and builds a new instance when they differ, so every instance
     * field below starts over at its default.
     */
    private Context context = null;

    /**
     * Wrapper that initialize places around the caller's listener; onInitializeFinish and
     * onInitializeFail call it, and while it is null they report nothing at all.
     */
    private Auth.AuthInitializeListener internalAuthInitializeListener = null;
    /**
     * Login type returned by getLoginType. It comes from the initialize result, becomes AUTO after
     * a login that stored a session key, SELECT after a conflicting account, ACCOUNT after logout
     * or an invalid session, and null after reset. requestUpdate accepts only SELECT.
     */
    private Auth.LoginType loginType = null;
    /**
     * Becomes true only when the internal initialize listener receives a successful result; login,
     * selection, logout, terms, adult confirmation and getAccountV1 refuse to run while it is
     * false.
     */
    private boolean isInitialized = false;
    /**
     * Keeps login, selection and logout from overlapping. It stays true while a Hive dialog or
     * server request of a login is pending, and every login branch clears it before reporting.
     */
    private boolean isLoginInProgress = false;
    /**
     * Set at the start of initialize and cleared on a configuration parse error or when the
     * internal listener runs, so a second initialize in between is answered with IN_PROGRESS and
     * the running chain keeps its listener.
     */
    private boolean isInProgressInitialize = false;
    /**
     * Account of the last successful login, replaced or cleared by later results; getAccountV1
     * returns it, and logout uses its uid to decide whether a Hive logout dialog must run first.
     */
    private Auth.Account currentAccount = null;
    /**
     * Selection page URL from a login whose response carried a vid but no session key;
     * showLoginSelection and bindLogin refuse to run while it is empty, and reset clears it.
     */
    private String recentSelectAccountUrl = null;
    /**
     * Static agreement version remembered whenever the dialog must be shown; onInitializeFinish
     * records it for the current country, and because that record only ever raises a stored
     * version, zero or a lower value changes nothing.
     */
    private static int checkedAgreementVersion = 0;
    /**
     * agreement_show value of the last agreement response; while it is zero
     * sendAgreementLogWithVid returns at once and sends no per-account log.
     */
    private int agreementShowValue = 0;

    /**
     * Vid whose agreement log request is pending in sendAgreementLogWithVid; the response handler
     * records it on success and then resets it to an empty string.
     */
    public static String loginedVid = "";

    /**
     * Listeners of the dialogs that HiveInternalActivity opens for this class (Hive login and
     * logout, terms, account selection). Each is set right before its activity is started, and the
     * activity reads it when it opens the dialog.
     */
    public SocialHive.ShowHiveDialogListener socialLoginHiveListener = null;
    public SocialHive.ShowHiveDialogListener socialLogoutHiveListener = null;
    public DialogInterface.OnDismissListener showTermsDialogListener = null;
    public LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener loginCenterSelectDialogListener = null;

    /**
     * Only getInstance builds instances, always passing the context current at that moment.
     */
    private AuthImpl(Context context){
        this.context = context;
    }

    /**
     * An intent that makes HiveInternalActivity open the dialog named by the action.
     */
    private static Intent internalDialogIntent(String action) {
        return new Intent(Configuration.getContext(), HiveInternalActivity.class).setAction(action);
    }

    /**
     * 싱글톤 획득 함수.
     *
     * @return    싱글톤 instance.
     */
    public static AuthImpl getInstance() {
        // The unlocked check avoids the lock in the common case, and the check is repeated under
        // the lock so two threads that both saw a stale instance build only one new one. Example:
        // after the configuration context changes, the first call here replaces the instance, so
        // isInitialized is false again and initialize has to run once more.
        if(authImpl == null || authImpl.context != Configuration.getContext()){
            synchronized(AuthImpl.class) {
                if(authImpl == null || authImpl.context != Configuration.getContext()){
                    authImpl = new AuthImpl(Configuration.getContext());
                }
            }
        }
        return authImpl;
    }

    /**
     * 권한 설정 화면 데이터를 창구 서버에 요청한다.
     *
     * @param listener 데이터 획득 callback 리스너
     */
    public void requestPermissionViewData(final PermissionView.PermissionViewDataListener listener){

        // Name of the calling API method from LoggerImpl, used only to label the callback log
        // line.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        PermissionViewImpl.getInstance().requestPermissionViewData(new PermissionView.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultAPI, PermissionView.PermissionViewData permissionViewData) {
                ResultAPI returnData = resultAPI;
                // Skip and in-progress codes, including their AuthV4 forms, are turned into
                // SUCCESS results carrying the older code, so callers of this API see one code per
                // case; every other result is passed through unchanged.
                switch( returnData.code ) {
                    case AuthSkipPermissionView:
                    case AuthV4SkipPermissionView:
                        returnData = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthSkipPermissionView);
                        break;
                    case AuthInProgressRequestPermissionViewData:
                    case AuthV4InProgress:
                        returnData = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthInProgressRequestPermissionViewData);
                        break;
                    default:
                        break;
                }

                // The permission data is appended to the log only when present, while the listener
                // receives the possibly null data as it came.
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, returnData.toString() + (permissionViewData != null ? permissionViewData.toString() : ""));
                listener.onPermissionViewData(returnData, permissionViewData);
            }
        });
    }

    /**
     * SDK 초기화하고 login상태 정보를 콜백
     * 최초, 가장 먼저 호출해야만 한다.
     * 약관 동의 및 인증 절차를 진행한다.
     *
     * @param initializelistener    Callback을 받을 listener
     * @param engagementListener Engagement 콜백을 받을 listener
     */
    public void initialize(final Auth.AuthInitializeListener initializelistener, Promotion.EngagementListener engagementListener) {
        //AuthV4 체크
        if (AuthV4Impl.getInstance().isSetup()) {
            // Once the newer auth class is set up this one refuses to start. The rejection is
            // posted to the main thread, so the listener is never called from inside initialize,
            // and no state of this instance is touched.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String message = "AuthV4 is already setup. Please use AuthV4 class.";
                    Log.e("HIVE", message);
                    if (initializelistener != null) {
                        initializelistener.onAuthInitialize(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthOnRunningV4, message), null);
                    }
                }
            });
            return;
        }

        // initialize 중복 호출 검사.
        if(isInProgressInitialize){
            // A second call while the first is still running is refused the same way, before any
            // state changes, so the running chain keeps its own internal listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String message = "AuthV4 Setup is already in progress!";
                    Log.e("HIVE", message);
                    if(initializelistener != null)
                        initializelistener.onAuthInitialize(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressInitialize, message), null);
                }
            });
            return;
        }

        // Set before any further work so that the check above catches re-entry; it is cleared
        // again on the parse failure below and by the internal listener when the chain reports.
        isInProgressInitialize = true;

        // The version banner is written once through iB and, after a successful configuration
        // parse, once more through v.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        StringBuffer versionlog = new StringBuffer();
        versionlog.append("\n=== SDK Version ===\n").append("HIVE SDK=").append(Configuration.getHiveSDKVersion());
        // The reference version line is added only when it is non-empty.
        String referenceVersion = Configuration.getReferenceSDKVersion();
        if(referenceVersion.length() > 0)
            versionlog.append("\n").append(referenceVersion);
        versionlog.append("\n=== SDK Version ===\n\n\n");
        iB("HIVE", versionlog.toString());
        // The engagement listener is handed over before anything can fail, so it is kept even when
        // initialize stops at the parse error.
        PromotionImpl.getInstance().setEngagementListener(engagementListener);

        // Reads the XML configuration file. The default Facebook permission list is applied next,
        // when none is configured, whether or not the parse succeeded.
        boolean parsing = ConfigurationImpl.getInstance().parseXmlConfigurationFile();
        if(Configuration.getFacebookPermissions() == null){
            setFacebookPermission(Arrays.asList("user_friends"));
        }
        // On a parse failure the progress flag is cleared at once, so initialize can be called
        // again, and the listener gets code -1 with AuthInvalidConfigurationXml on the main
        // thread; isInitialized stays false.
        if (!parsing) {
            isInProgressInitialize = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String msg = "parse error - check configuration xml file";
                    Log.e("HIVE", msg);
                    if(initializelistener != null)
                        initializelistener.onAuthInitialize(new ResultAPI(-1, ResultAPI.Code.AuthInvalidConfigurationXml, msg), null);
                }
            });
            return;
        }

        v(null, versionlog.toString());

        // The advertising id is only logged; a missing id writes a fixed note in its place.
        String advertising = Android.getAdvertisingId();
        StringBuffer advid = new StringBuffer();
        advid.append("\n=== Advertising ID in initialize ===\n");
        if(advertising != null)
            advid.append(advertising);
        else
            advid.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()");
        advid.append("\n=== Advertising ID ===\n\n");
        v(null, advid.toString());

        Android.isEmulator(HiveActivity.getRecentActivity());
        AnalyticsImpl.getInstance().initialize();

        // 리모트로깅 buffer clear
        HiveRemoteLoggerV2.getInstance().discardStackedLog();

        // sdcard 접근 권한 체크 (Properties write)
        Boolean isSDWrite = (Boolean) Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE);
        // The permission map yields a Boolean; null and false both leave the storage permission
        // request disabled.
        if(isSDWrite != null && isSDWrite) {
            CheckPermission.getInstance().setEnableRequestStoragePermission();
        }

        // With no configured app id, the package name of the configuration context is used as the
        // app id for the rest of the flow.
        if(TextUtils.isEmpty(Configuration.getAppId())) {
            Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
        }

        // Every result of the chain arrives here: a success sets isInitialized, any result clears
        // the progress flag, and the caller's listener is then posted to the main thread together
        // with the API log. It is assigned before the permission and agreement steps start, since
        // onInitializeFinish and onInitializeFail check it for null.
        internalAuthInitializeListener = new Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(final ResultAPI resultAPI, final Auth.AuthInitResult authInitResult) {
                if(resultAPI.isSuccess()){
                    isInitialized = true;
                }
                isInProgressInitialize = false;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                        if(initializelistener != null)
                            initializelistener.onAuthInitialize(resultAPI, authInitResult);
                    }
                });
            }
        };

        // API call log line naming the public call and the listener it received.
        final String apiLog = String.format("[API_CALL] ===  %s() ===\nlistener = %s", "Auth.initialize()", initializelistener);
        iB(Auth.TAG, apiLog);


        // Properties are loaded here when needed, because the referrer check below reads them.
        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());
        // 리퍼러 성공여부 없고 리퍼러가 있을경우
        // 리퍼러 traker에 보내야함
        if(!TextUtils.equals("true", Property.getInstance().getValue("auth.is_sent_referrer")) && !TextUtils.isEmpty(Property.getInstance().getValue("auth.referrer"))) {
            ReferrerService.SendToReferrer(Configuration.getContext());
        }

        // From Android 6.0 the runtime permission step runs until CheckPermission records it as
        // checked; on older versions, or once checked, the chain goes straight to the agreement
        // request.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CheckPermission.getInstance().isChecked(Configuration.getContext())){
            iB(Auth.TAG, "[initialize 1. Android 6.0 permission check]");
            // Callback for the end of the permission request: it marks the step as checked, so
            // later initializes skip it, and then continues with the agreement request.
            CheckPermission.OnAuthCheckPermissionListener l = new CheckPermission.OnAuthCheckPermissionListener(){
                @Override
                public void onAuthCheckPermissionListener() {
                    dB(Auth.TAG, "[Auth] onAuthCheckPermissionListener");
                    CheckPermission.getInstance().checked(Configuration.getContext());
                    requestGetAgreement();
                }
            };

            // 거부된 위험 권한이 있으면 권한 요청을 진행합니다.
            CheckPermission checkPermission = CheckPermission.getInstance();
            // The listener is registered before any request starts, so a permission result can
            // never arrive without it.
            checkPermission.setListener(l);
            // A request is made only when some permission is denied and the app declares dangerous
            // permissions; otherwise the agreement request follows at once and this run never uses
            // the listener set above, so the step is not marked checked.
            if (checkPermission.getDeniedPermissionList(Configuration.getContext()).length > 0 && Android.hasDangerousPermissions(Configuration.getContext())) {
                if(PermissionViewImpl.getInstance().getHasCalledRequestPermissionViewData()) {
                    // 권한설명창 출력 후 디스패치 되어서 들어온 경우 설명창 출력안함
                    checkPermission.requestPermissionWithoutPermissionDescription(Configuration.getContext());
                } else {
                    checkPermission.requestPermission(Configuration.getContext());
                }
            } else {
                requestGetAgreement();
            }
        }else{
            iB(Auth.TAG, "[initialize 1. Android 6.0 permission check ...PASS]");
            requestGetAgreement();
        }

        // The previous detection result is read before the new check, and an emulator log is sent
        // only when the stored name or cause changes. First detection stores and reports both. A
        // stored name with nothing detected now reports an empty cause and clears the name. The
        // same name with a different cause updates only the cause. A different name replaces both.
        // Nothing detected and nothing stored sends nothing. Example: stored "A"/"x" and detected
        // "A"/"y" gives cause "y" and one log. This runs after the agreement request has been
        // started and has no effect on the initialize result.
        final String sEmulatorName = Property.getInstance().getValue("EmulatorDetector", "");
        final String sEmulatorCause = Property.getInstance().getValue("EmulatorCause", "");
        EmulatorDetector emulatorDetector = new EmulatorDetector(HiveActivity.getRecentActivity());
        // A failure anywhere in detection, the property store or the analytics log is only
        // printed; the remaining emulator steps are skipped and initialize goes on.
        try {
            final EmulatorDetector.Emulator emulator = emulatorDetector.checkEmulator();
            // With logging enabled, a detected emulator also copies its cause to the clipboard and
            // shows its name in a toast, both posted to the main thread because they touch the UI.
            if (emulator != null && Configuration.getUseLog()) {
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Android.copyToClipboard(HiveActivity.getRecentActivity(), "EmulatorDetector", emulator.getCause());
                        Toast.makeText(HiveActivity.getRecentActivity(), emulator.getEmulatorName(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            if(sEmulatorName.isEmpty() && emulator != null) {
                String sname = emulator.getEmulatorName();
                String scause = emulator.getCause();
                Property.getInstance().setValue("EmulatorDetector", sname);
                Property.getInstance().setValue("EmulatorCause", scause);
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(sname, scause);
            } else if(!sEmulatorName.isEmpty() && emulator == null) {
                String scause = "";
                Property.getInstance().setValue("EmulatorCause", scause);
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(sEmulatorName, scause);
                Property.getInstance().setValue("EmulatorDetector", "");
            } else if(!sEmulatorName.isEmpty() && emulator != null) {
                if(sEmulatorName.equals(emulator.getEmulatorName())) {
                    if(!sEmulatorCause.equals(emulator.getCause())) {
                        String scause = emulator.getCause();
                        Property.getInstance().setValue("EmulatorCause", scause);
                        AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(sEmulatorName, scause);
                    }
                } else {
                    String sname = emulator.getEmulatorName();
                    String scause = emulator.getCause();
                    Property.getInstance().setValue("EmulatorDetector", sname);
                    Property.getInstance().setValue("EmulatorCause", scause);
                    AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(sname, scause);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step of initialize. A failed request is only logged: the response content is parsed
     * either way, so processAgreement decides the path from the parsed errno.
     */
    private void requestGetAgreement() {
        iB(Auth.TAG, "[initialize 2. RequestGetAgreement]");
        Provision.getInstance().getAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                if (!resultAPI.isSuccess()) {
                    String log = "[RequestGetAgreement] request failed : ";
                    wB(Auth.TAG, log + resultAPI.toString());
                }
                Provision.ResponseGetAgreement responseGetAgreement = new Provision.ResponseGetAgreement(response.content);
                i(Auth.TAG, "[Response GetAgreement]" + responseGetAgreement.toString());
                iR(Auth.TAG, "[Response GetAgreement]" + responseGetAgreement.toString().length());

                // auth.agreement_review_url을 저장함
                if (!TextUtils.isEmpty(responseGetAgreement.agreement_review_url)) {
                    // The review URL is kept for showTerms and written at once unless the store
                    // saves by itself.
                    if(!Property.getInstance().isLoaded())
                        Property.getInstance().loadProperties(Configuration.getContext());
                    Property.getInstance().setValue("auth.agreement_review_url", responseGetAgreement.agreement_review_url);
                    if(!Property.getInstance().isAutosave())
                        Property.getInstance().writeProperties(Configuration.getContext());
                }
                processAgreement(responseGetAgreement);
            }
        });
    }

    /**
     * True only when the stored privacy state equals "completed", which executeModules and a
     * successful agreement log write; a missing or different value makes processAgreement show the
     * dialog.
     */
    private boolean isCheckedAgreement(){

        String TEMP_State_Complete = "completed";

        dB(Auth.TAG, "isCheckedAgreement");

        // 아직 동의를 한번도 안한 사용자는 무조건 본다.
        String agreementSavedState = Property.getInstance().getValue("auth.agreement_privacy_state");
        if(agreementSavedState != null && agreementSavedState.equals(TEMP_State_Complete)){
            dB(Auth.TAG, "user already saw agreement (agreementSavedState)");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Marks the agreement log as pending and writes it before the dialog opens, so
     * onAgreementUIFinish later finds the marker different from "auth.agreement_log_completed" and
     * sends the agreement log. The dialog activity is started on the main thread with the version
     * and both URLs as extras, and this class does nothing further in the chain until
     * onAgreementUIFinish is called.
     */
    private void needAgreementShowing(final Provision.ResponseGetAgreement responseGetAgreementData) {
        Property.getInstance().setValue("auth.agreement_log_property", "auth.agreement_log_sending");
        Property.getInstance().writeProperties(Configuration.getContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Configuration.getContext(), UserAgreeDialog.class);
                intent.putExtra("agreement_version", responseGetAgreementData.agreement_version);
                intent.putExtra("url", responseGetAgreementData.agreement_url);
                intent.putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url);
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Used when only the extra consent checkbox needs an answer: the main agreement URL is blanked
     * in the response object itself and the same dialog opens with only the extra URL.
     */
    private void needSMSShowing(Provision.ResponseGetAgreement responseGetAgreementData) {
        responseGetAgreementData.agreement_url = "";
        needAgreementShowing(responseGetAgreementData);
    }

    /**
     * Reads the per-country record stored as JSON, shaped like {"US":{"version":3,"vid":["a"]}},
     * and returns that country's version, 3 here. A missing property, a missing country or any
     * parse error gives -1, which processAgreement treats as no stored version.
     */
    private int getAgreementVersionWithCountry(String country) {
        String propValue = Property.getInstance().getValue("auth.agreement_country_version_with_vid");

        // Upper-cased so lookups match keys written by setAgreementCountryAndVersionInfo, which
        // upper-cases the same way.
        country = country.toUpperCase();
        JSONObject agreement_country_version_with_vid, agreementInfo;
        try {
            if(propValue != null) {
                agreement_country_version_with_vid = new JSONObject(propValue);
                if(agreement_country_version_with_vid.has(country)) {
                    agreementInfo = agreement_country_version_with_vid.getJSONObject(country);
                    // 설정값 리턴
                    return agreementInfo.getInt("version");
                } else {
                    // 설정값 없음
                    return -1;
                }
            } else {
                // 초기값 리턴
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Puts a fresh entry with the given version and an empty vid list under the country, starting
     * from an empty object when none is passed and replacing any entry with the same key, then
     * writes the store. Returns true once written and false on any exception.
     */
    private boolean createAgreementCountryVersionInfo(JSONObject agreement_country_version_with_vid, int version, String country) {
        if(agreement_country_version_with_vid == null) {
            agreement_country_version_with_vid = new JSONObject();
        }
        JSONObject agreementInfo = new JSONObject();
        try {
            agreementInfo.put("version", version);
            agreementInfo.put("vid", new JSONArray());
            agreement_country_version_with_vid.put(country, agreementInfo);
            Property.getInstance().setValue("auth.agreement_country_version_with_vid", agreement_country_version_with_vid.toString());
            Property.getInstance().writeProperties(Configuration.getContext());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records a version for a country, only ever raising it. With
     * {"US":{"version":2,"vid":["a"]}}, version 3 gives {"US":{"version":3,"vid":[]}}, so every
     * account must send its agreement log again, while version 2 or 1 leaves the record untouched.
     * A missing property or country creates a new entry.
     */
    private void setAgreementCountryAndVersionInfo(String country, int version) {
        String propValue = Property.getInstance().getValue("auth.agreement_country_version_with_vid");

        country = country.toUpperCase();
        JSONObject agreement_country_version_with_vid, agreementInfo;
        try {
            if(propValue != null) {
                agreement_country_version_with_vid = new JSONObject(propValue);
                if(agreement_country_version_with_vid.has(country)) {
                    // The entry is rewritten only when the new version is higher; an equal or
                    // lower version changes nothing.
                    if (version > agreement_country_version_with_vid.getJSONObject(country).getInt("version")) {
                        agreement_country_version_with_vid.getJSONObject(country).remove("version");
                        agreement_country_version_with_vid.getJSONObject(country).put("version", version);
                        if(agreement_country_version_with_vid.getJSONObject(country).has("vid"))
                            agreement_country_version_with_vid.getJSONObject(country).remove("vid");
                        // A new empty vid list replaces the old one, since accounts listed for the
                        // old version have not yet agreed to the new one.
                        JSONArray vid = new JSONArray();
                        agreement_country_version_with_vid.getJSONObject(country).put("vid", vid);
                        Property.getInstance().setValue("auth.agreement_country_version_with_vid", agreement_country_version_with_vid.toString());
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                } else {
                    createAgreementCountryVersionInfo(agreement_country_version_with_vid, version, country);
                }
            } else {
                createAgreementCountryVersionInfo(null, version, country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the agreement step without a dialog; when asked, the server version is first recorded
     * for the current country.
     */
    private void ignoreAgreementShowing(Provision.ResponseGetAgreement responseGetAgreementData, boolean shouldSetCountryAndVersion) {
        if(shouldSetCountryAndVersion)
            setAgreementCountryAndVersionInfo(ConfigurationImpl.getInstance().getHiveCountry(), responseGetAgreementData.agreement_version);
        executeModules();
    }

    /**
     * Marks the privacy state completed, which makes isCheckedAgreement true on later runs, and
     * continues the chain as if the user had agreed.
     */
    private void executeModules(){
        final String TEMP_State_Complete = "completed";
        Property.getInstance().setValue("auth.agreement_privacy_state", TEMP_State_Complete);
        Property.getInstance().writeProperties(Configuration.getContext());		// agreemnet 처리 끝 모듈 관련 작업하기 전에 write 하자
        onAgreementUIFinish(true);
    }

    private void withoutLocalAgreeShow() {
        // 약관 정보를 받지 못한 경우 약관 표시 없이 다음 단계로 진행
        executeModules();
    }

    /**
     * Third step of initialize: it records agreement_show, refreshes the bundled terms file
     * choice, tells push whether any consent data exists, and then picks the path from the
     * response.
     */
    private void processAgreement(Provision.ResponseGetAgreement resposeGetAgreement) {
        iB(Auth.TAG, "[initialize 3. processAgreement]");
        agreementShowValue = resposeGetAgreement.agreement_show;
        // Runs before the response's company is stored below, so the terms meta file is chosen
        // with the company already in the configuration.
        setAgreementLocalData();
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties();
        }
        String agreementData = Property.getInstance().getValue("auth.agreement_data");
        String agreementExData = Property.getInstance().getValue("auth.agreement_ex_data");
        String agreementEverAgree = Property.getInstance().getValue("auth.agreement_agreed_ever");

        // Push is told consent exists when stored agreement data or extra data is non-empty, or
        // when agreed_ever parses as "true" ignoring case; with all three missing it gets false.
        Boolean fcmAgree = false;
        fcmAgree = fcmAgree || !TextUtils.isEmpty(agreementData);
        fcmAgree = fcmAgree || !TextUtils.isEmpty(agreementExData);
        fcmAgree = fcmAgree || Boolean.valueOf(agreementEverAgree);
        PushImpl.getInstance().verifyFullyRegisteredTokenEver(fcmAgree);

        // errno 0 means the response is usable; country, time zone, company and company index are
        // stored first, because later steps read the country for the per-country version record.
        if (resposeGetAgreement.errno == 0) {

            ConfigurationImpl.getInstance().setHiveCountry(resposeGetAgreement.hive_country);
            ConfigurationImpl.getInstance().setHiveTimeZone(resposeGetAgreement.timezone);
            ConfigurationImpl.getInstance().setCompany(resposeGetAgreement.company);
            ConfigurationImpl.getInstance().setCompanyIndex(resposeGetAgreement.company_index);

            // 약관 동의 할필요가 없을 경우
            if (resposeGetAgreement.agreement_show == 0) {
                // With no agreement required the version is forced to 0, so the record made next
                // stores 0 for the country and any later positive version counts as a raise.
                resposeGetAgreement.agreement_version = 0;

                // 문자 전송 체크박스
                if (resposeGetAgreement.agreement_ex_show == 1 && !TextUtils.isEmpty(resposeGetAgreement.agreement_ex_url)) {
                    // The extra consent dialog opens only when agreement_ex_show is 1 and an extra
                    // URL exists; otherwise the step ends here and version 0 is recorded.
                    needSMSShowing(resposeGetAgreement);
                } else {
                    ignoreAgreementShowing(resposeGetAgreement, true);
                }
            } else {
                // When agreement is required: never completed on this device shows the dialog;
                // completed with no stored version records the server version; the same version
                // passes; a different version, lower or higher, shows the dialog again. Example:
                // stored 2 and server 3 shows the dialog and remembers 3 in
                // checkedAgreementVersion.
                if (isCheckedAgreement()) {
                    // 약관에 대한 체크를 이미했옴
                    // 국가별 agreement version 체크
                    int prevcountryVersion = getAgreementVersionWithCountry(ConfigurationImpl.getInstance().getHiveCountry());
                    // -1 covers the first run after completion and an unreadable record; the
                    // server version is recorded without asking the user again.
                    if(prevcountryVersion == -1) {
                        // 초기값이 없으면 저장하고 통과
                        if (resposeGetAgreement.agreement_ex_show == 1 && !TextUtils.isEmpty(resposeGetAgreement.agreement_ex_url)) {
                            needSMSShowing(resposeGetAgreement);
                        } else {
                            // Clearing the marker makes onAgreementUIFinish send the agreement log
                            // once more; executeModules writes the store right after.
                            Property.getInstance().setValue("auth.agreement_log_property", "");
                            ignoreAgreementShowing(resposeGetAgreement, true);
                        }
                    } else if(prevcountryVersion == resposeGetAgreement.agreement_version) {
                        // 이게 true 면 이미 SMS 체크 포함해서 agreement를 확인 한 상태이다 False 면 Agree 팝업 보여줘야한다.
                        // 문자 전송 체크박스
                        if (resposeGetAgreement.agreement_ex_show == 1 && !TextUtils.isEmpty(resposeGetAgreement.agreement_ex_url)) {
                            needSMSShowing(resposeGetAgreement);
                        } else {
                            // false, since the stored version already equals the server one and
                            // nothing new needs recording.
                            ignoreAgreementShowing(resposeGetAgreement, false);
                        }
                    } else {
                        // Hive 가 받은 agreement 버전이 로컬에 저장된 버전과 다르면 무조건 Agree 팝업을 다시 띄워야함
                        checkedAgreementVersion = resposeGetAgreement.agreement_version;
                        needAgreementShowing(resposeGetAgreement);
                    }
                } else {
                    // 약관에 대한 체크를 아직 안함
                    checkedAgreementVersion = resposeGetAgreement.agreement_version;
                    // 약관 화면 보여주기
                    needAgreementShowing(resposeGetAgreement);
                }
            }
        } else {
            // agreements을 받아오지 못할 경우
            withoutLocalAgreeShow();
        }
    }

    /**
     * Fourth step, reached from executeModules with true or by a public call carrying the user's
     * answer. A refusal stops initialize with AuthAgreementFail_DoExit only when exit events are
     * enabled; otherwise it continues like an agreement, and everything after that waits for the
     * AuthVerifier callback.
     */
    public void onAgreementUIFinish(boolean isAgree){
        iB(Auth.TAG, "[initialize 4. onAgreementUIFinish]");

        // 동의안하면 종료
        if( Configuration.getExitEventEnabled() && !isAgree ) {
            onInitializeFail(new ResultAPI(ResultAPI.Code.AuthAgreementFail_DoExit, ""));
            return;
        }

        AuthVerifier.getInstance().verifier(new AuthVerifier.OnAuthVerifiedListener() {
            @Override
            public void onAuthVerifiedListener() {
                if(!Property.getInstance().isLoaded()) {
                    Property.getInstance().loadProperties(Configuration.getContext());
                }

                // The agreement log is sent unless a previous send succeeded; a failed send is
                // only logged, and login-type detection follows in every case.
                if(!TextUtils.equals("auth.agreement_log_completed", Property.getInstance().getValue("auth.agreement_log_property"))) {
                    Provision.getInstance().agreement(new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                            if (!resultAPI.isSuccess()) {
                                String log = "[Agreement] request failed : ";
                                wB(Auth.TAG, log + resultAPI.toString());
                            }
                            Provision.ResponseAgreement responseAgreement = new Provision.ResponseAgreement(response.content);

                            i(Auth.TAG, "[Response Agreement]" + responseAgreement.toString());
                            iR(Auth.TAG, "[Response Agreement]" + responseAgreement.toString().length());
                            // Only errno 0 marks both the privacy state and the log as completed,
                            // so a failed send leaves the marker open and the log is tried again
                            // on the next initialize.
                            if (responseAgreement.errno == 0) {
                                Property.getInstance().setValue("auth.agreement_privacy_state", "completed");
                                Property.getInstance().setValue("auth.agreement_log_property", "auth.agreement_log_completed");
                                Property.getInstance().writeProperties(Configuration.getContext());
                            }
                            pgsLoginProc();
                        }
                    });
                } else {
                    pgsLoginProc();
                }
            }
        });
    }

    /**
     * Fifth step; it always reports no game-services sign-in, so from here processLoginType never
     * chooses AUTO through bPGSSuccess.
     */
    private void pgsLoginProc(){
        iB(Auth.TAG, "[initialize 5. pgsLoginProc]");
        processLoginType(false, null, null);
    }

    /**
     * Sixth step. The type is chosen in order: any stored session key, the account key before the
     * guest key, gives AUTO; then bPGSSuccess gives AUTO; then a stored isAuthorized of "true"
     * gives ACCOUNT; otherwise GUEST and the server is asked. Example: an empty account key and
     * guest key "g" pick "g" and AUTO.
     */
    private void processLoginType(boolean bPGSSuccess, String playerId, String playerName){
        iB(Auth.TAG, "[initialize 6. processLoginType]");
        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        final boolean isAuthorized = Boolean.parseBoolean(Property.getInstance().getValue("auth.isAuthorized", "false"));
        final String did = Property.getInstance().getValue("auth.did");

        Auth.LoginType resLoginType = Auth.LoginType.GUEST;
        String guestSessionKey = Property.getInstance().getValue("auth.guest_session_key");
        String accountSessionKey = Property.getInstance().getValue("auth.account_session_key");
        String sessionKey = TextUtils.isEmpty(accountSessionKey) ? (TextUtils.isEmpty(guestSessionKey) ? null : guestSessionKey) : accountSessionKey;

        if(!TextUtils.isEmpty(sessionKey))
            resLoginType = Auth.LoginType.AUTO;
        else if(bPGSSuccess)
            resLoginType = Auth.LoginType.AUTO;
        else if(isAuthorized)
            resLoginType = Auth.LoginType.ACCOUNT;

        // Only the GUEST case asks the server through preLogin whether this device is already tied
        // to an account.
        if(resLoginType == Auth.LoginType.GUEST) {
            iB(Auth.TAG, "[processLoginType] request LoginCenter - preLogin");
            LoginCenter.getInstance().preLogin(new HttpClient.HttpRequestListener(){
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                    // A network failure ends initialize with -98 and a null init result, through
                    // the overload that skips the login type, promotion and push setup.
                    if(resultAPI.isFailure()){
                        onInitializeFinish(new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""), null);
                        return;
                    }

                    boolean bIsAuthorized = isAuthorized;
                    Auth.LoginType resLoginType = Auth.LoginType.GUEST;

                    LoginCenter.ResponsePreLogin response2 = new LoginCenter.ResponsePreLogin(response.content);
                    if(response2.errno == 0) {
                        // The account counts only when vid, platform and uid are all non-empty;
                        // then isAuthorized is stored and the result says ACCOUNT, otherwise it
                        // says GUEST with the earlier isAuthorized value.
                        if(!TextUtils.isEmpty(response2.vid) && !TextUtils.isEmpty(response2.platform) && !TextUtils.isEmpty(response2.uid)) {
                            Property.getInstance().setValue("auth.isAuthorized", "true");
                            if(!Property.getInstance().isAutosave())
                                Property.getInstance().writeProperties(Configuration.getContext());
                            bIsAuthorized = true;
                            resLoginType = Auth.LoginType.ACCOUNT;
                        }
                    }
                    // did comes from the store as read before the request; game-services values
                    // are passed on as received.
                    Auth.AuthInitResult authInitResult = new Auth.AuthInitResult(bIsAuthorized, resLoginType, did, bPGSSuccess, playerName, playerId);
                    onInitializeFinish(authInitResult);
                }
            });
        } else {
            // For AUTO and ACCOUNT the result is built from the stored values without any request.
            Auth.AuthInitResult authInitResult = new Auth.AuthInitResult(isAuthorized, resLoginType, did, bPGSSuccess, playerName, playerId);
            onInitializeFinish(authInitResult);
        }
    }

    /**
     * Picks the bundled terms file for this device and stores its version and name under
     * auth.agreement_local_ver and auth.agreement_local_file. The meta resource named after the
     * lower-cased company is a JSON array of rows with mcc, country, version and file; rows are
     * tried in order, each first by mobile country code and then by device country.
     */
    protected void setAgreementLocalData(){
        iB(Auth.TAG, "[setAgreementLocalData]");
        int nMcc = 0;
        String CountryEx;
        String mccExceptionCheck = Android.getMobileCountryCode(Configuration.getContext());
        try {
            // An empty or non-numeric code becomes 0, which is then compared like any other listed
            // code.
            nMcc = !TextUtils.isEmpty(mccExceptionCheck) ? Integer.parseInt(mccExceptionCheck) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            nMcc = 0;
        }

        CountryEx = Android.getCountry();

        // A missing device country becomes an empty string, which matches only an empty entry in a
        // row's country list.
        if (TextUtils.isEmpty(CountryEx))  {
            CountryEx = "";
        }

        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        StringBuilder buf = new StringBuilder();
        // Locale.US keeps the lower-casing independent of the device language.
        String fileName = "hive_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);
        final String metaId_transData = fileName;

        InputStream json;
        try {
            json = Resource.openRawResource(Configuration.getContext(), metaId_transData);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;

            // Lines are joined without separators, which the JSON parser does not need.
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            try {
                JSONArray arr = new JSONArray(buf.toString());
                for(int i=0; i< arr.length(); i++) {
                    JSONObject row = arr.getJSONObject(i);
                    JSONArray mcc = row.getJSONArray("mcc");

                    for (int j = 0; j < mcc.length(); j++) {
                        int mintMcc = mcc.getInt(j);
                        // On a match the named file must exist as a raw resource; its name loses
                        // the last five characters, so "terms_a.html" looks up "terms_a". When it
                        // exists, its version and name are stored and the method returns; when it
                        // does not, both values are reset to "0" and "" and the scan goes on.
                        if (nMcc == mintMcc) {
                            int version = row.getInt("version");
                            String fileNameExt = row.getString("file");

                            try {
                                InputStream termsFile = Resource.openRawResource(Configuration.getContext(), fileNameExt.substring(0, fileNameExt.length() - 5));
                                if(termsFile == null)
                                    throw new Exception("FileNotFoundException : "+fileNameExt);
                                termsFile.close();

                                Property.getInstance().setValue("auth.agreement_local_ver", String.valueOf(version));
                                Property.getInstance().setValue("auth.agreement_local_file", fileNameExt);
                                if(!Property.getInstance().isAutosave())
                                    Property.getInstance().writeProperties(Configuration.getContext());
                                dB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData version : "+version);
                                dB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : "+fileNameExt);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                wB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : "+e.toString());
                                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                                Property.getInstance().setValue("auth.agreement_local_file", "");
                                if(!Property.getInstance().isAutosave())
                                    Property.getInstance().writeProperties(Configuration.getContext());
                            }
                        }
                    }

                    // The device country is matched next with the same rules, compared
                    // case-insensitively under Locale.US.
                    JSONArray country = row.getJSONArray("country");
                    for (int k = 0; k < country.length(); k++) {
                        String mintCountry = country.getString(k);
                        if(TextUtils.equals(CountryEx.toUpperCase(Locale.US), mintCountry.toUpperCase(Locale.US))) {
                            int version = row.getInt("version");
                            String fileNameExt = row.getString("file");

                            try {
                                InputStream termsFile = Resource.openRawResource(Configuration.getContext(), fileNameExt.substring(0, fileNameExt.length() - 5));
                                if(termsFile == null)
                                    throw new Exception("FileNotFoundException : "+fileNameExt);
                                termsFile.close();
                                Property.getInstance().setValue("auth.agreement_local_ver", String.valueOf(version));
                                Property.getInstance().setValue("auth.agreement_local_file", fileNameExt);
                                if(!Property.getInstance().isAutosave())
                                    Property.getInstance().writeProperties(Configuration.getContext());
                                dB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData version : "+version);
                                dB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : "+fileNameExt);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                wB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : "+e.toString());
                                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                                Property.getInstance().setValue("auth.agreement_local_file", "");
                                if(!Property.getInstance().isAutosave())
                                    Property.getInstance().writeProperties(Configuration.getContext());
                            }
                        }
                    }

                    // A row with no match only logs; if no row matches at all, the values stored
                    // earlier stay as they were.
                    dB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");
                }
            } catch (JSONException e) {
                // Malformed meta JSON, a missing key in a row or any later failure resets both
                // values to "0" and "", writing them unless the store saves by itself.
                wB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : "+e.toString());
                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                Property.getInstance().setValue("auth.agreement_local_file", "");
                if(!Property.getInstance().isAutosave())
                    Property.getInstance().writeProperties(Configuration.getContext());
            } catch (Exception e) {
                wB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : "+e.toString());
                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                Property.getInstance().setValue("auth.agreement_local_file", "");
                if(!Property.getInstance().isAutosave())
                    Property.getInstance().writeProperties(Configuration.getContext());
            }
        } catch (IOException e) {
            // A failure while reading the meta resource resets the values the same way.
            wB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : "+e.toString());
            Property.getInstance().setValue("auth.agreement_local_ver", "0");
            Property.getInstance().setValue("auth.agreement_local_file", "");
            if(!Property.getInstance().isAutosave())
                Property.getInstance().writeProperties(Configuration.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            wB(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : "+e.toString());
            Property.getInstance().setValue("auth.agreement_local_ver", "0");
            Property.getInstance().setValue("auth.agreement_local_file", "");
            if(!Property.getInstance().isAutosave())
                Property.getInstance().writeProperties(Configuration.getContext());
        }
    }

    /***
     * 현재 로그인 유형 return
     * @return {GUEST, AUTO, SELECT, ACCOUNT}
     */
    public Auth.LoginType getLoginType() {
        // No initialize check is made here; the value is null before the first initialize result
        // and after reset.
        return loginType;
    }


    /**
     * 로그인
     * - GUEST : 게스트 계정으로 로그인
     * - ACCOUNT : 상태창에 표시된 플랫폼별 계정으로 로그인
     * @param loginType GUEST or ACCOUNT or AUTO
     * @param authLoginListener
     */
    public void login(final Auth.LoginType loginType, final Auth.AuthLoginListener authLoginListener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // A null listener ends the call with only an error log, since there is nowhere to report;
        // every later refusal reports through onLoginFinish on the main thread.
        if(authLoginListener == null) {
            eB(Auth.TAG, "[Login] AuthLoginListener is null");
            return;
        }
        if(!isInitialized) {
            wB(Auth.TAG, "[Login] need initialize first");
            onLoginFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[Login] need initialize first"),
                    loginType, null, null, fApiName, authLoginListener);
            return;
        }
        // These refusals all happen before isLoginInProgress is set, so they leave an already
        // running login untouched.
        if (isLoginInProgress) {
            wB(Auth.TAG, "[Login] login is already in progress");
            onLoginFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, "[Login] login is already in progress"),
                    loginType, null, null, fApiName, authLoginListener);
            return;
        }

        if(loginType == null) {
            String msg = "[Login] invalid loginType param (null)";
            wB(Auth.TAG, msg);
            onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, msg),
                    loginType, null, null, fApiName, authLoginListener);
            return;
        }

        // login 호출 상태변경
        isLoginInProgress = true;

        // From here on, every early return clears the flag again before reporting.
        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());
        // The guest vid and the two session keys decide the GUEST and AUTO cases below.
        final String guestVid = Property.getInstance().getValue("auth.guest_vid");
        Property.getInstance().getValue("auth.guest_vid_type");
        String guestSessionKey = Property.getInstance().getValue("auth.guest_session_key");
        String accountSessionKey = Property.getInstance().getValue("auth.account_session_key");

        // GUEST is refused when a guest vid is stored, AUTO is refused with no session key and
        // otherwise follows the stored guest vid, ACCOUNT always opens the Hive dialog, and any
        // other value, SELECT included, is rejected. Example: AUTO with guest vid "g" and only an
        // account key stored still takes the guest path.
        switch(loginType){
            case GUEST:
                // 게스트 로그인시에 기존 저장되어있는 정보가 있으면 error
                if( !TextUtils.isEmpty(guestVid) ) {
                    wB(Auth.TAG, "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type.");
                    isLoginInProgress = false;
                    onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."),
                            loginType, null, null, fApiName, authLoginListener);
                    return;
                }
                internalGuestLogin(fApiName, authLoginListener);
                break;

            case ACCOUNT:
                internalAccountLogin(fApiName, authLoginListener);
                break;

            case AUTO:
                // AUTO 로그인시에 기존 저장되어있는 정보가 없으면 error
                if( TextUtils.isEmpty(accountSessionKey) && TextUtils.isEmpty(guestSessionKey)) {
                    wB(Auth.TAG, "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type.");
                    isLoginInProgress = false;
                    onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamSessionKey, "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."),
                            loginType, null, null, fApiName, authLoginListener);
                    return;
                }
                // AUTO 로그인시에 기존 저장되어있는 정보가 guest면 guest 로그인
                if( !TextUtils.isEmpty(guestVid) ) {
                    internalGuestLogin(fApiName, authLoginListener);
                } else {
                    internalAccountLogin(fApiName, authLoginListener);
                }
                break;

            default:
                String msg = "[Login] invalid loginType param " + loginType;
                wB(Auth.TAG, msg);
                isLoginInProgress = false;
                onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, msg),
                        loginType, null, null, fApiName, authLoginListener);
                return;
        }
    }

    /**
     * Asks the server for a guest account. The listener is told GUEST, while loginType is set to
     * the type a later login should use.
     */
    private void internalGuestLogin(final String fApiName, final Auth.AuthLoginListener authLoginListener) {
        iB(Auth.TAG, "[Login] [internalGuestLogin]");
        LoginCenter.getInstance().guestLogin(new HttpClient.HttpRequestListener(){
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                if( resultAPI.isSuccess() ){    // network success
                    final String did = Property.getInstance().getValue("auth.did");

                    LoginCenter.ResponseGuestLogin response2 = new LoginCenter.ResponseGuestLogin(response.content);

                    // Success stores the guest vid, type v1 and session key and blanks all account
                    // values, so only one kind of session stays stored; loginType becomes AUTO for
                    // the next call.
                    if( response2.errno == 0 ) {    // get guestVid success
                        Property.getInstance().setValue("auth.guest_vid", response2.guestVid);
                        Property.getInstance().setValue("auth.guest_vid_type", "v1");
                        Property.getInstance().setValue("auth.guest_session_key", response2.guestSessionkey);
                        Property.getInstance().setValue("auth.account_vid", "");
                        Property.getInstance().setValue("auth.account_vid_type", "");
                        Property.getInstance().setValue("auth.account_session_key", "");
                        if(!Property.getInstance().isAutosave())
                            Property.getInstance().writeProperties(Configuration.getContext());

                        String msg = "[Login] [internalGuestLogin] " + response2.toString();
                        i(Auth.TAG, msg);
                        iR(Auth.TAG, "[Login] [internalGuestLogin] " + response2.toString().length());
                        loginType = Auth.LoginType.AUTO;
                        currentAccount = new Auth.Account(response2.guestVid, null, did, response2.guestSessionkey);
                        isLoginInProgress = false;
                        ResultAPI resultAPI1 = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg);
                        onLoginFinish(resultAPI1, Auth.LoginType.GUEST, currentAccount, null, fApiName, authLoginListener);

                    } else if( response2.errno == 10 ){    // invalid session
                        // errno 10 means the stored guest session is invalid: the guest values are
                        // cleared, loginType becomes ACCOUNT and the result is -9 with an account
                        // that has no session key.
                        Property.getInstance().setValue("auth.guest_vid", "");
                        Property.getInstance().setValue("auth.guest_vid_type", "");
                        Property.getInstance().setValue("auth.guest_session_key", "");
                        if(!Property.getInstance().isAutosave())
                            Property.getInstance().writeProperties(Configuration.getContext());

                        wB(Auth.TAG, "[Login] [internalGuestLogin] invalid session");
                        loginType = Auth.LoginType.ACCOUNT;
                        currentAccount = new Auth.Account(response2.guestVid, null, did, null);
                        isLoginInProgress = false;
                        ResultAPI resultAPI1 = new ResultAPI(-9, ResultAPI.Code.AuthInvalidGuestSession, "[Login] [internalGuestLogin] invalid session");
                        onLoginFinish(resultAPI1, Auth.LoginType.GUEST, currentAccount, null, fApiName, authLoginListener);

                    } else if(response2.errno == 2000) { //black list user
                        // errno 2000 means the user is blocked: the block texts go into a
                        // MaintenanceDialog whose action is EXIT when block_action is 1 and DONE
                        // otherwise, with an empty URL and remaining time -1.
                        final String logMsg = "[Login] [internalGuestLogin] black list user : " + response2.block_message;
                        wB(Auth.TAG, logMsg);
                        Auth.AuthMaintenanceActionType type = (response2.block_action == 1)? Auth.AuthMaintenanceActionType.EXIT : Auth.AuthMaintenanceActionType.DONE;
                        final Auth.AuthMaintenanceInfo authMaintenanceInfo =
                                new Auth.AuthMaintenanceInfo(response2.block_title, response2.block_message, response2.block_button, type, "", -1, response2.block_customerButton, response2.block_customerLink);

                        // Closing the dialog without a button reports AuthUserInBlacklist with the
                        // guest account through onLoginFinish; since that result is a failure, the
                        // login steps for successes are skipped.
                        MaintenanceDialog md = new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new MaintenanceDialog.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismiss 호출된 경우 - 에러 발생
                                loginType = Auth.LoginType.AUTO;
                                currentAccount = new Auth.Account(response2.guestVid, null, did, response2.guestSessionkey);
                                isLoginInProgress = false;
                                ResultAPI resultAPI2 = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, logMsg);
                                onLoginFinish(resultAPI2, Auth.LoginType.GUEST, currentAccount, null, fApiName, authLoginListener);
                            }

                            // A button reports a code chosen by its action through onLoginFail,
                            // which passes no type or accounts; the progress flag is cleared
                            // first.
                            @Override
                            public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType authMaintenanceActionType) {

                                isLoginInProgress = false;

                                ResultAPI dispatch = null;
                                // Each action has its own code, and an unknown action gets the
                                // default exit code.
                                switch(authMaintenanceActionType) {
                                    case TIMEOVER:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg);
                                        break;

                                    case OPEN_URL:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg);
                                        break;

                                    case EXIT:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg);
                                        break;

                                    case DONE:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg);
                                        break;

                                    default:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg);
                                        break;
                                }

                                onLoginFail(dispatch, fApiName, authLoginListener);
                            }
                        });
                        md.show();
                    } else {
                        // Any other errno reports an unsuccessful server response without an
                        // account.
                        String msg = "[Login] [internalGuestLogin] guest login developer error : " + response2.toString();
                        w(Auth.TAG, msg);
                        wR(Auth.TAG, "[Login] [internalGuestLogin] guest login developer error : " + response2.toString().length());
                        isLoginInProgress = false;
                        ResultAPI resultAPI2 = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, msg);
                        onLoginFinish(resultAPI2, Auth.LoginType.GUEST, null, null, fApiName, authLoginListener);
                    }
                } else {    // network error
                    // A failed request reports NETWORK with the guest network-error code and
                    // leaves the stored values as they were.
                    String msg = "[Login] [internalGuestLogin] network error : " + resultAPI.toString();
                    wB(Auth.TAG, msg);
                    isLoginInProgress = false;
                    ResultAPI resultAPI2 = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorGuestLogin, msg);
                    onLoginFinish(resultAPI2, Auth.LoginType.GUEST, null, null, fApiName, authLoginListener);
                }
            }
        });
    }

    /**
     * Account login runs in two stages: the Hive login dialog, then LoginCenter.login. The dialog
     * listener is assigned on the main thread right before the activity starts, so
     * HiveInternalActivity finds it when it opens the dialog.
     */
    private void internalAccountLogin(final String fApiName, final Auth.AuthLoginListener authLoginListener) {
        iB(Auth.TAG, "[Login] [internalAccountLogin]");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                socialLoginHiveListener = new SocialHive.ShowHiveDialogListener() {
                    @Override
                    public void onShowHiveDialog(ResultAPI resultAPI) {
                        // Only a successful dialog goes on to the server; otherwise the result is
                        // CANCELED with AuthHIVESocialLoginCancelled.
                        if(resultAPI.isSuccess()){  // Hive Login success
                            LoginCenter.getInstance().login(new HttpClient.HttpRequestListener(){
                                @Override
                                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                                    if(resultAPI.isSuccess()){
                                        final String did = Property.getInstance().getValue("auth.did");
                                        // "uid" is passed as the fallback value when no Hive uid
                                        // is stored.
                                        final String uid = Property.getInstance().getValue("social.uid", "uid");
                                        LoginCenter.ResponseLogin response2 = new LoginCenter.ResponseLogin(response.content);

                                        if( response2.errno == 0 ){    // get accountVid success
                                            // errno 0 without a session key means the Hive account
                                            // is already tied to another vid: the selection URL is
                                            // kept, loginType becomes SELECT, and the listener
                                            // gets the stored guest vid as the current account and
                                            // the server vid as the used one. The result is a
                                            // success, so onLoginFinish runs its login steps for
                                            // the guest vid.
                                            if(TextUtils.isEmpty(response2.accountSessionkey)) {
                                                // 아이디 선택창 출력
                                                recentSelectAccountUrl = response2.url;

                                                final String guestVid = Property.getInstance().getValue("auth.guest_vid");

                                                Auth.Account current = new Auth.Account(guestVid, null, did, null);
                                                Auth.Account used = new Auth.Account(response2.accountVid, uid, did, null);
                                                String msg = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = "+current.toString()+", used vid = "+used.toString();
                                                dB(Auth.TAG, msg);
                                                loginType = Auth.LoginType.SELECT;
                                                isLoginInProgress = false;
                                                ResultAPI resultAPI1 = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg);
                                                onLoginFinish(resultAPI1, Auth.LoginType.SELECT, current, used, fApiName, authLoginListener);
                                            } else {
                                                // With a session key the account replaces the guest:
                                                // guest values are blanked, the account vid, type
                                                // v1, session key and isAuthorized are stored, and
                                                // loginType becomes AUTO.
                                                Property.getInstance().setValue("auth.guest_vid", "");
                                                Property.getInstance().setValue("auth.guest_vid_type", "");
                                                Property.getInstance().setValue("auth.guest_session_key", "");
                                                Property.getInstance().setValue("auth.account_vid", response2.accountVid);
                                                Property.getInstance().setValue("auth.account_vid_type", "v1");
                                                Property.getInstance().setValue("auth.account_session_key", response2.accountSessionkey);
                                                Property.getInstance().setValue("auth.isAuthorized", "true");
                                                if(!Property.getInstance().isAutosave())
                                                    Property.getInstance().writeProperties(Configuration.getContext());

                                                String msg = "[Login] [internalAccountLogin] " + response2.toString();
                                                i(Auth.TAG, msg);
                                                iR(Auth.TAG, "[Login] [internalAccountLogin] " + response2.toString().length());
                                                loginType = Auth.LoginType.AUTO;
                                                currentAccount = new Auth.Account(response2.accountVid, uid, did, response2.accountSessionkey);
                                                isLoginInProgress = false;

                                                ResultAPI resultAPI2 = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg);
                                                onLoginFinish(resultAPI2, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, authLoginListener);
                                            }
                                        } else if (response2.errno == 10 || response2.errno == 103 ) {    // invalid session
                                            // errno 10 or 103 clears the account session and then
                                            // runs the Hive logout dialog on the main thread;
                                            // whatever the logout result, the login reports -9
                                            // AuthInvalidAccountSession and loginType becomes
                                            // ACCOUNT.
                                            Property.getInstance().setValue("auth.account_vid", "");
                                            Property.getInstance().setValue("auth.account_vid_type", "");
                                            Property.getInstance().setValue("auth.account_session_key", "");
                                            if(!Property.getInstance().isAutosave())
                                                Property.getInstance().writeProperties(Configuration.getContext());

                                            // Hive 로그아웃
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    socialLogoutHiveListener = new SocialHive.ShowHiveDialogListener() {
                                                        @Override
                                                        public void onShowHiveDialog(ResultAPI resultAPI) {
                                                            // 로그아웃 완료 확인 없이 무조건 다음 플로우로 진행
                                                            String msg = "[Login] [internalAccountLogin] invalid " + ((response2.errno == 10)? "login center" : "hive") + " session : " + response2.toString();
                                                            w(Auth.TAG, msg);
                                                            wR(Auth.TAG, "[Login] [internalAccountLogin] invalid " + ((response2.errno == 10)? "login center" : "hive") + " session : " + response2.toString().length());
                                                            loginType = Auth.LoginType.ACCOUNT;
                                                            currentAccount = null;
                                                            isLoginInProgress = false;
                                                            ResultAPI resultAPI1 = new ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, msg);
                                                            onLoginFinish(resultAPI1, Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
                                                        }
                                                    };
                                                    Configuration.getContext().startActivity(internalDialogIntent("SocialHiveLogout"));
                                                }
                                            });

                                        } else if(response2.errno == 2000) { // black list user
                                            // Blocked user, handled as in the guest path, except
                                            // that the plain dismiss carries the account vid and
                                            // uid and reports type ACCOUNT.
                                            final String logMsg = "[Login] [internalAccountLogin] black list user : " + response2.block_message;
                                            wB(Auth.TAG, logMsg);
                                            Auth.AuthMaintenanceActionType type = (response2.block_action == 1)? Auth.AuthMaintenanceActionType.EXIT : Auth.AuthMaintenanceActionType.DONE;
                                            final Auth.AuthMaintenanceInfo authMaintenanceInfo =
                                                    new Auth.AuthMaintenanceInfo(response2.block_title, response2.block_message, response2.block_button, type, "", -1, response2.block_customerButton, response2.block_customerLink);

                                            MaintenanceDialog md = new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new MaintenanceDialog.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Dismiss 호출된 경우 - 에러 발생
                                                    loginType = Auth.LoginType.AUTO;
                                                    currentAccount = new Auth.Account(response2.accountVid, uid, did, response2.accountSessionkey);
                                                    isLoginInProgress = false;
                                                    ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, logMsg);
                                                    onLoginFinish(resultAPI, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, authLoginListener);
                                                }

                                                @Override
                                                public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType authMaintenanceActionType) {
                                                    isLoginInProgress = false;

                                                    ResultAPI dispatch = null;
                                                    switch(authMaintenanceActionType) {
                                                        case TIMEOVER:
                                                            dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg);
                                                            break;

                                                        case OPEN_URL:
                                                            dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg);
                                                            break;

                                                        case EXIT:
                                                            dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg);
                                                            break;

                                                        case DONE:
                                                            dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg);
                                                            break;

                                                        default:
                                                            dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg);
                                                            break;
                                                    }

                                                    onLoginFail(dispatch, fApiName, authLoginListener);
                                                }
                                            });
                                            md.show();
                                        } else {
                                            // Any other errno reports an unsuccessful server
                                            // response, type ACCOUNT and no account.
                                            String msg = "[Login] [internalAccountLogin] login developer error : " + response2.toString();
                                            w(Auth.TAG, msg);
                                            wR(Auth.TAG, "[Login] [internalAccountLogin] login developer error : " + response2.toString().length());
                                            isLoginInProgress = false;
                                            ResultAPI resultAPI2 = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, msg);
                                            onLoginFinish(resultAPI2, Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
                                        }
                                    } else {    // network error
                                        // A failed request reports NETWORK with
                                        // AuthNetworkErrorLoginCenterLogin.
                                        String msg = "[Login] [internalAccountLogin] network error : " + resultAPI.toString();
                                        wB(Auth.TAG, msg);
                                        isLoginInProgress = false;
                                        ResultAPI resultAPI1 = new ResultAPI(ResultAPI.NETWORK, resultAPI.code, msg);
                                        ResultAPI resultAPI2 = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, msg);
                                        onLoginFinish(resultAPI2, Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
                                    }
                                }
                            });
                        } else {    // Hive login cancelled
                            String msg = "[Login] [internalAccountLogin] Hive Login canceled : " + resultAPI.toString();
                            wB(Auth.TAG, msg);
                            isLoginInProgress = false;
                            ResultAPI resultAPI1 = new ResultAPI(ResultAPI.CANCELED, resultAPI.code, msg);
                            ResultAPI resultAPI2 = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthHIVESocialLoginCancelled, msg);
                            onLoginFinish(resultAPI2, Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
                        }
                    }
                };
                Configuration.getContext().startActivity(internalDialogIntent("SocialHiveLogin"));
            }
        });
    }

    /**
     * 계정연동 계정선택 화면 출력
     *
     * @param currentVid    현재 로그인한 계정 vid
     * @param linkedVid     연동되어 있는 vid
     * @param listener  Callback을 받을 listener
     */
    public void showLoginSelection(Map<String, Object> currentVid, Map<String, Object> linkedVid, final Auth.AuthLoginListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if(listener == null) {
            eB(Auth.TAG, "[selectLogin] AuthLoginListener is null");
            return;
        }
        if(!isInitialized) {
            wB(Auth.TAG, "[selectLogin] need initialize first");
            onLoginFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[selectLogin] need initialize first"),
                    Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }
        if (isLoginInProgress) {
            wB(Auth.TAG, "[selectLogin] login is already in progress");
            onLoginFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, "[selectLogin] login is already in progress"),
                    Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        // Needs the URL saved by a conflicting login; without it the caller is told to log in
        // first.
        if (TextUtils.isEmpty(recentSelectAccountUrl)) {
            String log = "[selectLogin] select web url is empty. Please try login first";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, log),
                    Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        // A null map is rejected before any state changes.
        if(currentVid == null || linkedVid == null) {
            String log = "[selectLogin] invalid vid data (null)";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, log),
                    Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());
        // The guest vid and session key together with the Hive uid and session token must all be
        // stored; any missing one gives -9 AuthInvalidAccountSession.
        String guestVid = Property.getInstance().getValue("auth.guest_vid");
        Property.getInstance().getValue("auth.guest_vid_type");
        String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
        String hiveUid = Property.getInstance().getValue("social.uid");
        String session_token = Property.getInstance().getValue("social.session_token");

        if (TextUtils.isEmpty(guestVid) || TextUtils.isEmpty(guestSessionkey) || TextUtils.isEmpty(hiveUid) || TextUtils.isEmpty(session_token)) {
            String log = "[selectLogin] invalid account session";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, log),
                    Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        // From here the flag stays set until the selection page or the update request reports.
        isLoginInProgress = true;

        // The Hive profile supplies the user id for the linked account; a failed request or an
        // empty list leaves it null and the flow still goes on.
        SocialHiveImpl.getInstance().getMyProfile(new SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<SocialHive.ProfileHive> profileHiveList) {
                if (resultAPI.isFailure()) {
                    resultAPI = new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorShowLoginSelection, "");
                }

                String userid = null;
                if(profileHiveList != null && profileHiveList.size() > 0)
                    userid = profileHiveList.get(0).identifier;

                // The page receives JSON shaped like
                // {"ui_ver":1,"appid":...,"guest_account":{...},"official_account":{...,"userid":...}},
                // built from the two maps passed in.
                JSONObject postData = new JSONObject();
                try {
                    JSONObject guestVidInfo = (JSONObject) Android.mapToJSON(currentVid);
                    JSONObject linkedVidInfo = (JSONObject) Android.mapToJSON(linkedVid);

                    linkedVidInfo.put("userid", userid);

                    postData.put("ui_ver", 1);
                    postData.put("appid", ConfigurationImpl.getInstance().getAppId());
                    postData.put("guest_account", guestVidInfo);
                    postData.put("official_account", linkedVidInfo);
                } catch (Exception e) {
                    // A map that cannot be turned into a JSON object, a failed cast included, ends
                    // the call with AuthJsonException and clears the flag.
                    isLoginInProgress = false;
                    String msg = "[selectLogin] invalid post data";
                    wB(Auth.TAG, msg);
                    ResultAPI resultAPI1 = new ResultAPI(-1, ResultAPI.Code.AuthJsonException, msg);
                    onLoginFinish(resultAPI1, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                    return;
                }

                final String json = postData.toString();
                // Result of the selection page: an empty response means the user closed it, which
                // logs out of Hive and then reports CANCELED with type GUEST and loginType AUTO;
                // any other response is taken as the chosen vid and passed to requestUpdate.
                loginCenterSelectDialogListener = new LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener() {
                            @Override
                            public void onWebViewFinish(String response) {
                                // 선택된 vid 값 가져옴.
                                if( TextUtils.isEmpty(response) ) {
                                    //SDK 동의창 cancel
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            socialLogoutHiveListener = new SocialHive.ShowHiveDialogListener() {
                                                @Override
                                                public void onShowHiveDialog(ResultAPI resultAPI) {
                                                    String msg = "[selectLogin] webView select error (canceled)";
                                                    wB(Auth.TAG, msg);
                                                    loginType = Auth.LoginType.AUTO;
                                                    isLoginInProgress = false;
                                                    ResultAPI resultAPI1 = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, msg);
                                                    onLoginFinish(resultAPI1, Auth.LoginType.GUEST, null, null, fApiName, listener);
                                                }
                                            };
                                            Configuration.getContext().startActivity(internalDialogIntent("SocialHiveLogout"));
                                        }
                                    });
                                } else {    // 선택된 vid
                                    requestUpdate( response, listener, fApiName);
                                }
                            }
                        };
                // The URL and the post data travel as extras, and the listener above is assigned
                // before this start.
                Configuration.getContext().startActivity(internalDialogIntent("AuthLoginCenterSelectDialog")
                        .putExtra("recentSelectAccountUrl", recentSelectAccountUrl).putExtra("postData", json));
            }
        });
    }

    /**
     * 선택한 연동계정으로 계정연동 진행
     * @param authLoginListener Callback을 받을 listener
     */
    public void bindLogin(String selectedVid, Auth.AuthLoginListener authLoginListener) {
        // Same guards as showLoginSelection, except that the caller supplies the chosen vid
        // directly and no page or profile request is made.
        String fApiName = LoggerImpl.getCallMethodName(2);

        if(authLoginListener == null) {
            eB(Auth.TAG, "[" + fApiName + "] AuthLoginListener is null");
            return;
        }
        if(!isInitialized) {
            String log = "[" + fApiName + "] need initialize first";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, log), Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
            return;
        }
        if (isLoginInProgress) {
            String log = "[" + fApiName + "] login is already in progress";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, log), Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
            return;
        }
        if (TextUtils.isEmpty(recentSelectAccountUrl)) {
            String log = "[" + fApiName + "] select web url is empty. Please try login first";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, log), Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
            return;
        }

        // An empty or null vid is rejected before any request.
        if(TextUtils.isEmpty(selectedVid)) {
            String log = "[" + fApiName + "] selected vid is empty or null.";
            wB(Auth.TAG, log);
            onLoginFinish(new ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedVID, log), Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
            return;
        }

        // requestUpdate checks the listener again and also requires loginType SELECT.
        requestUpdate(selectedVid, authLoginListener, fApiName);
    }

    /**
     * Sends the chosen vid to the server. It proceeds only while loginType is SELECT, which a
     * conflicting login sets, and otherwise reports -9 AuthInvalidParamLoginType after clearing
     * the flag.
     */
    private void requestUpdate(final String selectedVid, final Auth.AuthLoginListener authLoginListener, final String fApiName) {
        if(authLoginListener == null) {
            eB(Auth.TAG, "[" + fApiName + "] AuthLoginListener is null");
            return;
        }
        if(loginType != Auth.LoginType.SELECT) {
            String msg = "[" + fApiName + "] LoginType is not SELECT. current is " + loginType.getValue();
            wB(Auth.TAG, msg);
            isLoginInProgress = false;
            onLoginFinish(new ResultAPI(-9, ResultAPI.Code.AuthInvalidParamLoginType, msg),
                    Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
            return;
        }

        LoginCenter.getInstance().update(selectedVid, new HttpClient.HttpRequestListener(){
            @Override
            public void onHttpRequest(ResultAPI loginResultAPI, HttpClient.HttpClientResponse response) {
                if(loginResultAPI.isSuccess()) {    // network success
                    final String did = Property.getInstance().getValue("auth.did");
                    final String uid = Property.getInstance().getValue("social.uid", "uid");

                    LoginCenter.ResponseUpdate response2 = new LoginCenter.ResponseUpdate(response.content);

                    // Success stores the account exactly as a normal account login does and
                    // reports ACCOUNT with loginType AUTO.
                    if( response2.errno == 0 ){    // get accountVid success --> login success
                        Property.getInstance().setValue("auth.guest_vid", "");
                        Property.getInstance().setValue("auth.guest_vid_type", "");
                        Property.getInstance().setValue("auth.guest_session_key", "");
                        Property.getInstance().setValue("auth.account_vid", response2.accountVid);
                        Property.getInstance().setValue("auth.account_vid_type", "v1");
                        Property.getInstance().setValue("auth.account_session_key", response2.accountSessionkey);
                        Property.getInstance().setValue("auth.isAuthorized", "true");
                        if(!Property.getInstance().isAutosave())
                            Property.getInstance().writeProperties(Configuration.getContext());

                        String msg = "[selectLogin] success : " + response2.toString();
                        i(Auth.TAG, msg);
                        iR(Auth.TAG, "[selectLogin] success : " + response2.toString().length());
                        loginType = Auth.LoginType.AUTO;
                        currentAccount = new Auth.Account(response2.accountVid, uid, did, response2.accountSessionkey);
                        isLoginInProgress = false;
                        ResultAPI resultAPI2 = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg);
                        onLoginFinish(resultAPI2, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, authLoginListener);

                    } else if(response2.errno == 2000) { //black list user
                        // The block fields are taken by parsing the same content again as a login
                        // response.
                        LoginCenter.ResponseLogin responseLogin = new LoginCenter.ResponseLogin(response.content);

                        final String logMsg = "[Login] [internalAccountLogin] black list user : " + responseLogin.block_message;
                        wB(Auth.TAG, logMsg);
                        Auth.AuthMaintenanceActionType type = (responseLogin.block_action == 1)? Auth.AuthMaintenanceActionType.EXIT : Auth.AuthMaintenanceActionType.DONE;
                        final Auth.AuthMaintenanceInfo authMaintenanceInfo =
                                new Auth.AuthMaintenanceInfo(responseLogin.block_title, responseLogin.block_message, responseLogin.block_button, type, "", -1,
                                                            responseLogin.block_customerButton, responseLogin.block_customerLink);

                        MaintenanceDialog md = new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new MaintenanceDialog.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismiss 호출된 경우 - 에러 발생
                                loginType = Auth.LoginType.AUTO;
                                currentAccount = new Auth.Account(responseLogin.accountVid, uid, did, responseLogin.accountSessionkey);
                                isLoginInProgress = false;

                                // The dismiss handler and the button handler both blank the
                                // account vid, type and session key through setValue; no write
                                // call follows here.
                                Property.getInstance().setValue("auth.account_vid", "");
                                Property.getInstance().setValue("auth.account_vid_type", "");
                                Property.getInstance().setValue("auth.account_session_key", "");

                                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, logMsg);
                                onLoginFinish(resultAPI, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, authLoginListener);
                            }

                            @Override
                            public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType authMaintenanceActionType) {
                                isLoginInProgress = false;

                                Property.getInstance().setValue("auth.account_vid", "");
                                Property.getInstance().setValue("auth.account_vid_type", "");
                                Property.getInstance().setValue("auth.account_session_key", "");

                                ResultAPI dispatch = null;
                                switch(authMaintenanceActionType) {
                                    case TIMEOVER:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg);
                                        break;

                                    case OPEN_URL:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg);
                                        break;

                                    case EXIT:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg);
                                        break;

                                    case DONE:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg);
                                        break;

                                    default:
                                        dispatch = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg);
                                        break;
                                }

                                onLoginFail(dispatch, fApiName, authLoginListener);
                            }
                        });
                        md.show();
                    } else {
                        // Any other errno, and the network failure below, set loginType back to
                        // AUTO, so requestUpdate cannot be tried again until another conflicting
                        // login sets SELECT.
                        String msg = "[selectLogin] UpdateUser error : " + response2.toString();
                        i(Auth.TAG, msg);
                        iR(Auth.TAG, "[selectLogin] UpdateUser error : " + response2.toString().length());
                        loginType = Auth.LoginType.AUTO;
                        isLoginInProgress = false;
                        ResultAPI dispatch = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, msg);
                        onLoginFinish(dispatch, Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
                    }
                }
                else {    // network error
                    String msg = "[selectLogin] UpdateUser network error : " + loginResultAPI.toString();
                    iB(Auth.TAG, msg);
                    loginType = Auth.LoginType.AUTO;
                    isLoginInProgress = false;
                    ResultAPI dispatch = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestUpdate, msg);
                    onLoginFinish(dispatch, Auth.LoginType.ACCOUNT, null, null, fApiName, authLoginListener);
                }
            }
        });
    }

    /**
     * 로그아웃
     *
     * @param listener Callback을 받을 listener
     */
    public void logout(final Auth.AuthLogoutListener listener) {
        iB(Auth.TAG, "[logout]");
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // A null listener only logs; refusals for a missing initialize or a running login report
        // through onLogoutFinish.
        if(listener == null) {
            eB(Auth.TAG, "[logout] AuthLogoutListener is null");
            return;
        }
        if(!isInitialized) {
            wB(Auth.TAG, "[logout] need initialize first");
            onLogoutFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[logout] need initialize first"),
                    fApiName, listener);
            return;
        }
        if (isLoginInProgress) {
            wB(Auth.TAG, "[logout] login is already in progress");
            onLogoutFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, "[logout] login is already in progress"),
                    fApiName, listener);
            return;
        }

        // The server logout result is not checked: the six guest and account values are always
        // blanked and written, and the call reports success.
        LoginCenter.getInstance().logout(new HttpClient.HttpRequestListener(){
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                if(!Property.getInstance().isLoaded())
                    Property.getInstance().loadProperties(Configuration.getContext());

                Property.getInstance().setValue("auth.guest_vid", "");
                Property.getInstance().setValue("auth.guest_vid_type", "");
                Property.getInstance().setValue("auth.guest_session_key", "");
                Property.getInstance().setValue("auth.account_vid", "");
                Property.getInstance().setValue("auth.account_vid_type", "");
                Property.getInstance().setValue("auth.account_session_key", "");

                if(!Property.getInstance().isAutosave())
                    Property.getInstance().writeProperties(Configuration.getContext());

                // Hive 로그아웃
                if( currentAccount != null && !TextUtils.isEmpty(currentAccount.uid)) {
                    // When the current account has a Hive uid the Hive logout dialog runs first
                    // and success is reported from its callback; a guest account, built with a
                    // null uid, reports at once.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            socialLogoutHiveListener = new SocialHive.ShowHiveDialogListener() {
                                @Override
                                public void onShowHiveDialog(ResultAPI resultAPI) {
                                    // In both branches the account is cleared and loginType
                                    // becomes ACCOUNT; the stored isAuthorized value is left as it
                                    // is.
                                    currentAccount = null;
                                    loginType = Auth.LoginType.ACCOUNT;
                                    ResultAPI dispatch = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[logout] success");
                                    onLogoutFinish(dispatch, fApiName, listener);
                                }
                            };
                            Configuration.getContext().startActivity(internalDialogIntent("SocialHiveLogout"));
                        }
                    });
                } else {
                    currentAccount = null;
                    loginType = Auth.LoginType.ACCOUNT;
                    ResultAPI dispatch = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[logout] success");
                    onLogoutFinish(dispatch, fApiName, listener);
                }

            }
        });
    }

    /**
     * Returns the account of the last login, or null with a log while not initialized, while a
     * login runs, or before any login.
     */
    protected Auth.Account getAccountV1() {
        if (!isInitialized) {
            eB(Auth.TAG, "[getAccount] need initialize first");
            return null;
        }
        if (isLoginInProgress) {
            wB(Auth.TAG, "[getAccount] login is already in progress");
            return null;
        }
        if(currentAccount == null) {
            wB(Auth.TAG, "[getAccount] need login first");
            return null;
        }

        iB(Auth.TAG, "[getAccount] : "+currentAccount.toString());

        return currentAccount;
    }

    /**
     * 현재 계정정보를 획득하다.
     *
     * @return 현재 계정정보.
     */
    public Auth.Account getAccount(){
        // Delegates to the newer auth class; the account kept by this class is read through
        // getAccountV1.
        return AuthV4Impl.getAccountV4();
    }

    /**
     * 초기화 여부 체크
     *
     * @return true = 초기화 됨
     */
    public boolean getIsInitialize() {
        return isInitialized;
    }

    /**
     * 이용약관 화면 표시
     *
     * @param listener
     */
    public void showTerms(Auth.AuthShowTermsListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if(listener == null) {
            eB(Auth.TAG, "[showTerms] AuthShowTermsListener is null");
            return;
        }
        if(!isInitialized) {
            wB(Auth.TAG, "[showTerms] need initialize first");
            ResultAPI resultAPI1 = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[showTerms] need initialize first");
            apiCallbackLog(Auth.TAG, fApiName, resultAPI1.toString());
            listener.onAuthShowTerms(resultAPI1);
            return;
        }

        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());
        // Review URL saved from the agreement response during initialize; an empty string is
        // passed when none is stored.
        String url = Property.getInstance().getValue("auth.agreement_review_url");

        final Intent intent = internalDialogIntent(TermsDialog.V1_TAG).putExtra(TermsDialog.REVIEW_URL, TextUtils.isEmpty(url) ? "" : url);
        // The dismiss listener is assigned before the activity starts; closing the dialog reports
        // a default ResultAPI on the main thread.
        showTermsDialogListener = new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ResultAPI resultAPI = new ResultAPI();
                        apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                        listener.onAuthShowTerms(resultAPI);
                    }
                });
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    /**
     * 성인인증
     *
     * @param listener Callback을 받을 listener
     */
    public void showAdultConfirm(final Auth.AuthAdultConfirmListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if(listener == null) {
            eB(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null");
            return;
        }
        if(!isInitialized) {
            wB(Auth.TAG, "[showAdultConfirm] need initialize first");
            ResultAPI resultAPI1 = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[showAdultConfirm] need initialize first");
            apiCallbackLog(Auth.TAG, fApiName, resultAPI1.toString());
            listener.onAuthAdultConfirm(resultAPI1);
            return;
        }

        // The dialog is built on the calling thread but shown from the main thread.
        final AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(Configuration.getContext(), new Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI resultAPI) {
                // listener 호출: failures and the user's cancel are passed on as the dialog made them
                apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                listener.onAuthAdultConfirm(resultAPI);
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adultConfirmDialog.show();
            }
        });

    }

    /**
     * 점검 체크
     *
     * @param isShowDialog  true 일때는 내부에서 점검 다이얼로그 표시
     * @param authMaintenanceListener   Callback을 받을 listener
     */
    public void checkMaintenance(final boolean isShowDialog, final Auth.AuthMaintenanceListener authMaintenanceListener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // Each outcome reaches the listener on the main thread: a network failure gives -98, a
        // non-zero errno RESPONSE_FAIL, no notice a success with null info, and a notice a success
        // with its info or, with the dialog, a code for the pressed button.
        Provision.getInstance().getNotice(new HttpClient.HttpRequestListener(){
            @Override
            public void onHttpRequest(ResultAPI resultAPI, final HttpClient.HttpClientResponse hs) {
                if( resultAPI.isSuccess() ){
                    Provision.ResponseGetNotice rgn = new Provision.ResponseGetNotice(hs.content);

                    // 성공
                    if( rgn.errno == 0 ) {
                        // 점검 타입
                        if( rgn.notice_show == 1 ) {
                            // notice_action 1 means OPEN_URL and 3 means DONE; every other value
                            // falls back to EXIT.
                            int noticeAction = rgn.notice_action;
                            Auth.AuthMaintenanceActionType type = Auth.AuthMaintenanceActionType.EXIT;
                            switch (noticeAction) {
                                case 1:
                                    type = Auth.AuthMaintenanceActionType.OPEN_URL;
                                    break;
                                case 3:
                                    type = Auth.AuthMaintenanceActionType.DONE;
                                    break;
                                default :
                                    type = Auth.AuthMaintenanceActionType.EXIT;
                                    break;
                            }
                            // The notice URL, remaining time and extra buttons go into the info
                            // object that both the dialog and the listener receive.
                            final Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(rgn.notice_title, rgn.notice_message, rgn.notice_button, type, rgn.notice_url, rgn.remaining_time, rgn.exButtons);

                            // show dialog type
                            if( isShowDialog ) {
                                // With the dialog, closing it without a button reports success
                                // with the notice, while a button reports the code for its action;
                                // an unknown action gets the default exit code.
                                MaintenanceDialog md = new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new MaintenanceDialog.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        // dispatch
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : "+ hs.content);
                                                apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                                                authMaintenanceListener.onAuthMaintenance(resultAPI, authMaintenanceInfo);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onDismissWithButtonAction(DialogInterface dialog, final Auth.AuthMaintenanceActionType buttonAction) {

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {

                                                ResultAPI resultAPI;
                                                switch(buttonAction) {
                                                    case TIMEOVER:
                                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthMaintenanceTimeover_DoExit, "");
                                                        break;

                                                    case OPEN_URL:
                                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, "");
                                                        break;

                                                    case EXIT:
                                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "");
                                                        break;

                                                    case DONE:
                                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthMaintenanceActionDone, "");
                                                        break;

                                                    default:
                                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthMaintenanceActionDefault_DoExit, "");
                                                        break;
                                                }

                                                apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                                                authMaintenanceListener.onAuthMaintenance(resultAPI, authMaintenanceInfo);
                                            }
                                        });

                                    }
                                });
                                md.show();
                            } else {
                                // Without the dialog the caller receives the notice and decides
                                // what to show.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : "+ hs.content);
                                        apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                                        authMaintenanceListener.onAuthMaintenance(resultAPI, authMaintenanceInfo);
                                    }
                                });
                            }
                        } else {    // 점검 아님
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : "+ hs.content);
                                    apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                                    authMaintenanceListener.onAuthMaintenance(resultAPI, null);
                                }
                            });
                        }
                    } else {    // errno가 0이 아닌경우
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ResultAPI resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : "+ hs.content);
                                apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString());
                                authMaintenanceListener.onAuthMaintenance(resultAPI, null);
                            }
                        });
                    }
                } else {     // 네트워크 에러
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI resultAPI2 = new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorCheckMaintenance, "");
                            apiCallbackLog(Auth.TAG, fApiName, resultAPI2.toString());
                            authMaintenanceListener.onAuthMaintenance(resultAPI2, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hive SDK 상태를 초기화 한다.
     *
     */
    public void reset() {
        // The cleanup runs in the logout callback whatever that result is, a refusal before
        // initialize included, so the property file, transaction and log-sender state and instance
        // flags are cleared in every case where logout reports. isInitialized becomes false, so
        // initialize must run again.
        logout(new Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(ResultAPI resultAPI) {
                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();
                Property.getInstance().deletePropertyFile();
                loginType = null;
                currentAccount = null;
                recentSelectAccountUrl = null;
                isLoginInProgress = false;
                isInitialized = false;
            }
        });
    }

    /**
     * Records checkedAgreementVersion for the current country, which raises only a lower stored
     * version, and hands the result to the internal listener; if initialize never set that
     * listener, nothing happens.
     */
    private void onInitializeFinish(final ResultAPI resultAPI, final Auth.AuthInitResult authInitResult) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(internalAuthInitializeListener != null) {
                    setAgreementCountryAndVersionInfo(ConfigurationImpl.getInstance().getHiveCountry(), checkedAgreementVersion);
                    internalAuthInitializeListener.onAuthInitialize(resultAPI, authInitResult);
                }
            }
        });
    }

    /**
     * Used when the user refuses the agreement while exit events are enabled; the init result is
     * null.
     */
    private void onInitializeFail(final ResultAPI resultAPI) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // listener 가 등록 된상태면 listener 호출
                if(internalAuthInitializeListener != null)
                    internalAuthInitializeListener.onAuthInitialize(resultAPI, null);
            }
        });
    }

    /**
     * Called with a built init result: it stores the result's login type, starts promotion and
     * push, restores cookies, and then reports with a default ResultAPI.
     */
    private void onInitializeFinish(Auth.AuthInitResult authInitResult) {
        loginType = authInitResult.loginType;
        // 프로모션 초기화
        PromotionImpl.getInstance().initialize();

        // 푸시 초기화
        PushImpl.getInstance().initialize(null);
        // 쿠키 복원
        HiveGraph.restoreCookie();
        onInitializeFinish(new ResultAPI(), authInitResult);
    }

    /***
     * vid 를 기반으로 로그를 보낼것인지를 구분한다
     * return true 면 로그를 보내야함
     * @return 로그 전송이 필요하면 true
     */
    public boolean isNeedToSendLogWithVid(String vid){
        JSONObject agreement_country_version_with_vid = null;
        JSONObject agreementInfo = null;
        JSONArray vidInfo = null;
        // Upper-cased with the default locale, the same way the record's keys were written.
        String country = ConfigurationImpl.getInstance().getHiveCountry().toUpperCase();
        String propValue = Property.getInstance().getValue("auth.agreement_country_version_with_vid");
        // Example with {"US":{"version":3,"vid":["a"]}} and country US: "b" gives true and "a"
        // gives false. A missing record, a missing country or bad JSON give false, so no log is
        // sent before processAgreement has recorded a version.
        if(propValue != null) {
            try {
                agreement_country_version_with_vid = new JSONObject(propValue);
                agreementInfo = agreement_country_version_with_vid.getJSONObject(country);
                vidInfo = agreementInfo.getJSONArray("vid");
                for (int i = 0; i < vidInfo.length(); i++) {
                    if (vidInfo.getString(i).equals(vid)) {
                        // 이미 agree 했던 vid 임.
                        return false;
                    }
                }
                // 현재 country version에 agree 한적 없는 vid임.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // country version 정보가 아직 없다.
        return false;
    }

    /***
     * VID 를 기반으로 로그를 보내야하는지를 설정한다
     */
    public void setAgreementVidInfo(String vid) {
        // Appends the vid to the current country's list and writes the store. Duplicates are not
        // checked here; sendAgreementLogWithVid calls it only after isNeedToSendLogWithVid
        // returned true. A missing record or country leaves everything unchanged.
        JSONObject agreement_country_version_with_vid = null;
        JSONObject agreementInfo = null;
        JSONArray vidInfo = null;
        String country = ConfigurationImpl.getInstance().getHiveCountry().toUpperCase();
        String propValue = Property.getInstance().getValue("auth.agreement_country_version_with_vid");
        if(propValue != null) {
            try {
                agreement_country_version_with_vid = new JSONObject(propValue);
                agreementInfo = agreement_country_version_with_vid.getJSONObject(country);
                vidInfo = agreementInfo.getJSONArray("vid");
                vidInfo.put(vid);
                agreementInfo.put("vid", vidInfo);
                Property.getInstance().setValue("auth.agreement_country_version_with_vid", agreement_country_version_with_vid.toString());
                Property.getInstance().writeProperties(Configuration.getContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * vid 기반으로 약관 로그를 보냄.
     */
    public void sendAgreementLogWithVid(String vid) {
        // Nothing is sent when the last agreement response required no agreement, when no
        // agreement data is stored, or when the vid is already listed for the current country
        // version.
        if(agreementShowValue == 0)
            return;
        // 약관에 대한 데이터가 확실하게 있는 상태에서만 vid 기반으로 로그를 보낸다.
        if(Property.getInstance().getValue("auth.agreement_data") == null )
            return;
        if(isNeedToSendLogWithVid(vid)) {
            // The vid is held in the static field until the response arrives, which records it on
            // errno 0 and then empties the field.
            loginedVid = vid;

            // The request is started from a new thread, so the login callback does not wait for
            // it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Provision.getInstance().agreement(new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                            if (!resultAPI.isSuccess()) {
                                String log = "[Agreement] request failed : ";
                                wB(Auth.TAG, log + resultAPI.toString());
                            }
                            Provision.ResponseAgreement responseAgreement = new Provision.ResponseAgreement(response.content);
                            i(Auth.TAG, "[Response Agreement]" + responseAgreement.toString());
                            iR(Auth.TAG, "[Response Agreement]" + responseAgreement.toString().length());
                            if (responseAgreement.errno == 0) {
                                if (responseAgreement.errno == 0) {
                                    setAgreementVidInfo(loginedVid);
                                }
                            }
                            loginedVid = "";
                        }
                    });
                }
            }).start();
        }
    }

    private void onLoginFinish(ResultAPI result, final Auth.LoginType loginType
            , final Auth.Account currentAccount, final Auth.Account usedAccount, final String fApiName, final Auth.AuthLoginListener listener){
        // On a success, the push token, the logged-in state, the agreement log and the analytics
        // user id are updated with the current account's vid; each success call in this class
        // passes a non-null current account, and the SELECT case passes the guest vid. The
        // listener is then posted to the main thread.
        if(result.isSuccess()) {
            PushImpl.getInstance().registerToken();
            PromotionImpl.getInstance().setLoggedIn(true);
            // vid 기반으로 agreement 로그 저장
            sendAgreementLogWithVid(currentAccount.vid);
            AnalyticsImpl.getInstance().setCustomUserID(currentAccount.vid);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogin(result, loginType, currentAccount, usedAccount);
            }
        });
    }

    /**
     * Used for block-dialog button actions; the listener receives only the result, with null type
     * and accounts.
     */
    private void onLoginFail(final ResultAPI result, final String fApiName, final Auth.AuthLoginListener listener){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogin(result, null, null, null);
            }
        });
    }

    /**
     * A successful logout registers the push token again, marks promotion as logged out and clears
     * the analytics user id before the listener is posted.
     */
    private void onLogoutFinish(ResultAPI result, final String fApiName, final Auth.AuthLogoutListener listener){
        if(result.isSuccess()) {
            // 로그아웃
            PushImpl.getInstance().registerToken();
            PromotionImpl.getInstance().setLoggedIn(false);
            AnalyticsImpl.getInstance().setCustomUserID(null);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogout(result);
            }
        });
    }

    /**
     * 인게이지먼트를 Show할 수 있는 상태가 되었을 때 호출함.
     * 인게이지먼트 Manual을 사용할 때 호출해야함.
     * @param isReady
     * @return 설정 성공 여부
     */
    public static boolean setEngagementReady(boolean isReady) {
        // Returns whether the promotion module accepted the flag.
        return PromotionImpl.getInstance().setEngagementReady(isReady).isSuccess();
    }

    /**
     * Auth onstart. (client에서 call 해야함.)
     *
     * @param activity  The Activity is currently being started.
     */
    public void onStart(Activity activity) {
        // Activity start and stop are only forwarded to AuthVerifier, whose verifier callback
        // onAgreementUIFinish waits for during initialize.
        AuthVerifier.getInstance().onActivityStarted();
    }

    public void onStop(Activity activity) {
        AuthVerifier.getInstance().onActivityStoped();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A null list is ignored, so an already set permission list stays in place.
     */
    public void setFacebookPermission(List<String> facebookPermission){
        if( facebookPermission != null ){
            SocialFacebookImpl.getInstance().setPermissions(facebookPermission);
        }
    }

}
