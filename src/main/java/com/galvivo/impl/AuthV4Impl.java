/*
 * Runs the version-4 account flow through one instance per application context. Setup chains
 * network requests and dialogs. After it, sign-in, connect, conflict handling, profile and support
 * pages, stored players, custom auth keys and the age gate all act on one current player. Each
 * setup step's callback starts the next, and processSignInType waits for both the agreement branch
 * and the IDP list before onSetupFinish reports to the caller. The current player lives in
 * currentPlayer and in the "authv4.player_info_json" property. The isSetup and isInProgressSign
 * flags gate most public calls, and most results reach listeners through the main-looper handler.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.HiveInternalActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.authv4.devicemanagement.DeviceManagement;
import com.galvivo.authv4.realnameverification.RealNameVerification;
import com.galvivo.authv4.webviewflow.AuthV4SocialView;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.EmulatorDetector;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Verifier;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.MembershipNetwork;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;
import com.galvivo.standalone.HiveLifecycle;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Holds the setup and sign state for one application context (see getInstance). The chained
 * network callbacks below read and write these fields on whatever threads those callbacks arrive
 * on, so ordering between steps comes from the chain itself, not from locking.
 */
public class AuthV4Impl {
    public static final int    AUTHV4_AGREEMENT_REQUEST_CODE = 28947;
    public static final String AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT";

    /**
     * Read by HiveInternalActivity for the dialog its intent action names. Only showTerms starts
     * that activity ("TermsDialogV4"); the other dialogs open on the recent activity, so their
     * fields stay null.
     */
    public AuthV4AgreementDialog.AuthV4AgreementDialogListener authV4AgreementDialogListener = null;
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener showProfileListener = null;
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener checkGDPRAgreementListener = null;
    public SocialHive.ShowHiveDialogListener showCafeListener = null;
    public SocialHive.ShowHiveDialogListener showInquiryListener = null;
    public DialogInterface.OnDismissListener showTermsDialogListener = null;

    /**
     * Static, so a listener stored through setProviderChangedListener outlives the replacement
     * instance that getInstance builds when the context changes.
     */
    protected static AuthV4.AuthV4CheckProviderListener checkProviderListener;
    /**
     * Comma-joined batches of friend ids built by getProviderFriendsList. The provider's friends
     * callback writes it, and the waiter thread reads it after the latch opens. Null means there
     * is nothing to look up, either because the list was empty or because the fetch failed.
     */
    String[] mUids;

    /**
     * The context this instance was built with. getInstance compares it by reference with
     * Configuration.getContext() and builds a fresh instance when they differ.
     */
    private Context context = null;

    /**
     * Wraps the caller's setup listener for the running setup and is replaced on every setup call
     * that passes the guards. onSetupFinish and onSetupFail call it. It sets isSetup only on
     * success, always clears isInProgressSetup, then reposts the result so the caller runs on the
     * main thread.
     */
    private AuthV4.AuthV4SetupListener internalAuthV4SetupListener = null;

    /**
     * Set from processSignInType's verdict when setup succeeds, set true by any successful sign-in
     * in onSignInFinish, and set false after a successful sign-out and by reset. Read through
     * isAutoSignIn().
     */
    private boolean isAutoSignIn = false;
    /**
     * True once a setup result succeeded. Most public APIs refuse with AuthV4NotInitialized while
     * it is false. Only reset sets it back to false.
     */
    private boolean isSetup = false;
    /**
     * Blocks a second setup while one runs. The internal setup listener clears it, as does the
     * configuration-parse failure branch directly. Every setup path therefore has to end in
     * onSetupFinish or onSetupFail so that a later setup can start.
     */
    private boolean isInProgressSetup = false;
    /**
     * Shared busy flag for sign-in, sign-out, connect, disconnect and conflict flows. A flow sets
     * it before starting asynchronous work, and every outcome of that flow must clear it.
     * onSignInFinish clears it for all sign-in results, and the connect and disconnect flows clear
     * it in each branch before reporting.
     */
    private boolean isInProgressSign = false;
    /**
     * The agreement branch and the IDP request finish in separate callbacks. processSignInType
     * goes on only once both flags are true and then resets both, so the setup result is delivered
     * once per setup.
     */
    private boolean isExecutedGetIDPList = false;
    private boolean isExecutedAgreement = false;
    
    /**
     * Provider types the server allows for this app, replaced wholesale by a successful IDP
     * response. It starts empty, and reset sets it to null, which processSignInType then reports
     * as invalid response data.
     */
    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<AuthV4.ProviderType>();
    /**
     * Null means no player is signed in.
     */
    private AuthV4.PlayerInfo currentPlayer = null;
    /**
     * The player that already owns an account the last connect or connectWithAuthKey tried to link
     * (error -11). selectConflict, resolveConflict and showConflictSelection require it, and each
     * of their resolving paths sets it back to null.
     */
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;
    /** The auth key of the last connectWithAuthKey conflict: a switch to its player signs in with it. */
    private String recentConflictAuthKey = null;

    /**
     * Posts listener calls and dialog work onto the main looper, so callers are answered on the
     * main thread whichever thread a network callback arrives on.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared when the IDP answer arrives and set again in processSignInType if GOOGLE is in the
     * provider list.
     */
    private boolean hasGoogleProvider = false;
    private boolean hasCalledRequestPermissionViewData = false;
    /**
     * Consent flags for hardware identifiers, under ten fixed keys. They are filled from the
     * agreement dialog's JavaScript values or from the stored terms scheme, and each key defaults
     * to false when the source lacks it.
     */
    public final HashMap<String, Boolean> hwIds = new HashMap<>();

    // ==============================================================================================
    //Account info for Analytics
    public static class AccountV4 extends Auth.Account {
        /**
         * "v1" or "v4" depending on which auth generation filled the snapshot; null when neither
         * is active.
         */
        public String vidType = null; // Auth Object type (v1 or v4)
        /**
         * The session token matching uid's generation: the social session for v1, the hive session
         * for v4.
         */
        public String uidSession = null;
    }

    /**
     * Builds the analytics snapshot from whichever auth generation is active. v1 wins when
     * AuthImpl is initialized, otherwise v4 once setup has succeeded, otherwise every field stays
     * null. For example, a v4 player with playerId 0 reports vid null rather than "0", and a v4
     * player without a HIVE provider entry reports uid and uidSession as null.
     */
    public static AccountV4 getAccountV4(){
        AccountV4 account = new AccountV4();
        if(AuthImpl.getInstance().getIsInitialize()) {
            account.vidType = "v1";
            Auth.Account accountV1 = AuthImpl.getInstance().getAccountV1();

            if(accountV1 != null) {
                account.vid = accountV1.vid;
                account.accessToken = accountV1.accessToken;
                account.uid = accountV1.uid;
                account.did = accountV1.did;
                account.uidSession = Property.getInstance().getValue("social.session_token");
            }else{
                account.vid = null;
                account.accessToken = null;
                account.uid = null;
                account.did = null;
                account.uidSession = null;
            }
        }else if(getInstance().isSetup()) {
            account.vidType = "v4";
            AuthV4.PlayerInfo playerInfo = getInstance().getPlayerInfo();

            if(playerInfo != null) {
                // playerId 0 is treated as "no player id", so vid is null instead of the string
                // "0".
                account.vid = (playerInfo.playerId == 0L) ? null : String.valueOf(playerInfo.playerId);
                account.accessToken = playerInfo.playerToken;
                account.did = playerInfo.did;
                // uid comes only from the HIVE provider entry, and the hive session is attached
                // only alongside it. Other linked providers never fill uid.
                if(playerInfo.providerInfoData != null){
                    AuthV4.ProviderInfo info = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE);
                    if(info != null){
                        account.uid = info.providerUserId;
                        account.uidSession = Property.getInstance().getValue("authv4.hive_session");
                    }
                }
                // An empty HIVE user id counts as none, so uid and its session are cleared
                // together and never reported half-filled.
                if(TextUtils.isEmpty(account.uid)){
                    account.uid = null;
                    account.uidSession = null;
                }
            }else{
                account.vid = null;
                account.accessToken = null;
                account.uid = null;
                account.did = null;
                account.uidSession = null;
            }
        }else{
            account.vidType = null;
            account.vid = null;
            account.accessToken = null;
            account.uid = null;
            account.did = null;
            account.uidSession = null;
        }
        return account;
    }

    private AuthV4Impl(Context context) {
        this.context = context;
    }

    /**
     * Volatile so the double-checked read below sees a fully built instance published by another
     * thread.
     */
    private static volatile AuthV4Impl authV4Impl = null;
    public static AuthV4Impl getInstance() {
        // Double-checked locking: an instance is built when none exists or when Configuration's
        // context is a different object. A context change therefore discards all in-memory state
        // held here (flags, current player, conflict data), while persisted properties stay as
        // they are.
        if (authV4Impl == null || authV4Impl.context != Configuration.getContext()) {
            synchronized (AuthV4Impl.class) {
                if (authV4Impl == null || authV4Impl.context != Configuration.getContext()) {
                    authV4Impl = new AuthV4Impl(Configuration.getContext());
                }
            }
        }
        return authV4Impl;
    }

    public boolean hasGoogleProvider(){return hasGoogleProvider;}

    /**
     * Forwards to PermissionViewImpl and folds its v1 and v4 skip and in-progress codes into the
     * v4 codes with a SUCCESS error code, so callers see one code set. Any other result passes
     * through unchanged.
     */
    public void requestPermissionViewData(final PermissionView.PermissionViewDataListener listener) {
        // The caller's method name from LoggerImpl, used only to label the callback log line.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        PermissionViewImpl.getInstance().requestPermissionViewData(new PermissionView.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI ret, PermissionView.PermissionViewData data) {
                // Example: AuthSkipPermissionView arrives and leaves as SUCCESS with
                // AuthV4SkipPermissionView; AuthInProgressRequestPermissionViewData leaves as
                // SUCCESS with AuthV4InProgress.
                switch (ret.code){
                    case AuthSkipPermissionView:
                    case AuthV4SkipPermissionView:      ret = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView);   break;
                    case AuthInProgressRequestPermissionViewData:
                    case AuthV4InProgress:              ret = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4InProgress);    break;
                    default: break;
                }
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ret.toString() + ((data != null) ? data.toString() : ""));
                // Called directly rather than posted, so the listener runs on whatever thread
                // PermissionViewImpl answers on.
                listener.onPermissionViewData(ret, data);
            }
        });
    }

    /**
     * synchronized makes the two guards and the setting of isInProgressSetup atomic against a
     * concurrent setup call. The rest of setup only starts asynchronous steps, so the lock is
     * released long before the result arrives.
     */
    public synchronized void setup(final AuthV4.AuthV4SetupListener setupListener) {
        // A running v1 auth session rules out v4 setup. The refusal is posted, so the listener
        // runs later on the main thread rather than inside this call, and isInProgressSetup is
        // left untouched.
        if (AuthImpl.getInstance().getIsInitialize()) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "Auth is already initialized. Please use Auth class.";
                    Log.e("HIVE", errorMessage);
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4OnRunningV1, errorMessage), false, null, null);
                    }
                }
            });
            return;
        }

        // A second call while setup runs is refused without disturbing the running setup or its
        // listener.
        if (isInProgressSetup) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "AuthV4 Setup is already in progress!";
                    Log.e("HIVE", errorMessage);
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, errorMessage), false, null, null);
                    }
                }
            });
            return;
        }
        // Set before any step starts. Only the internal setup listener, the configuration-parse
        // failure branch or reset clear it.
        isInProgressSetup = true;

        final String fApiName = LoggerImpl.getCallMethodName(2);

        // The SDK version banner is built once and logged twice: through iB here and through v
        // after the configuration is parsed.
        StringBuilder sbSdkVersion = new StringBuilder();
        sbSdkVersion.append("\n=== SDK Version ===\n");
        sbSdkVersion.append("HIVE SDK=").append(Configuration.getHiveSDKVersion());
        String referenceSDKVersion = Configuration.getReferenceSDKVersion();
        // The reference version line is added only when non-empty, so an empty value leaves no
        // blank line in the banner.
        if(referenceSDKVersion.length() > 0) {
            sbSdkVersion.append("\n").append(referenceSDKVersion);
        }
        sbSdkVersion.append("\n=== SDK Version ===\n\n\n");
        LoggerImpl.iB("HIVE", sbSdkVersion.toString());


        // The configuration XML is parsed before anything below reads configuration values. On
        // failure setup stops here, and the flag is cleared inside the posted runnable just before
        // the listener hears.
        if (ConfigurationImpl.getInstance().parseXmlConfigurationFile() == false) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "parse error - check configuration xml file";
                    Log.e("HIVE", errorMessage);
                    isInProgressSetup = false;
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConfigurationXml, errorMessage), false, null, null);
                    }
                }
            });
            return;
        }

        LoggerImpl.v(null, sbSdkVersion.toString());

        /**********************************************************************************************
        **
        ** Property에 AgeGate가 저장되어 있으면, 설정값에 셋한다.
        **
        **********************************************************************************************/
        String savedAgeGateU13Str = Property.getInstance().getValue("authv4.age_gate_u13");
        // A value saved earlier by the age gate is restored into the configuration before the
        // agreement flow runs. Boolean.parseBoolean yields false for anything but "true" (case
        // ignored), so an unexpected stored string turns the gate off rather than throwing.
        if (!TextUtils.isEmpty(savedAgeGateU13Str)) {
            try {
                boolean savedAgeGateU13 = Boolean.parseBoolean(savedAgeGateU13Str);
                LoggerImpl.iB(AuthV4.TAG, "Saved AgeGateU13 : " + savedAgeGateU13);
                ConfigurationImpl.getInstance().setAgeGateU13(savedAgeGateU13);
            } catch (Exception exception) {
            }
        }

        /**********************************************************************************************
        **
        ** Log Advertising ID
        **
        **********************************************************************************************/
        String strAdvertisingId = Android.getAdvertisingId();
        // The advertising id is only logged here. A null id gets a fixed note instead, so the log
        // always shows this section.
        StringBuilder sbAdId = new StringBuilder();
        sbAdId.append("\n=== Advertising ID in setup ===\n");
        if (strAdvertisingId != null) {
            sbAdId.append(strAdvertisingId);
        } else {
            sbAdId.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()");
        }
        sbAdId.append("\n=== Advertising ID ===\n\n");
        LoggerImpl.v(null, sbAdId.toString());

        /******************************************************************************
        **
        ** check emulator
        **
        ******************************************************************************/
        Android.isEmulator(HiveActivity.getRecentActivity());

        /******************************************************************************
        **
        ** Initialize Analytics
        **
        ******************************************************************************/
        AnalyticsImpl.getInstance().initialize();

        /******************************************************************************
        **
        ** validate remote logging
        **
        ******************************************************************************/
        HiveRemoteLoggerV2.getInstance().remoteLoggingValidation();

        /******************************************************************************
         **
         * enable request storge permission check
         ******************************************************************************/
        Boolean sdCard_isSetSDWrite = (Boolean) Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE);
        // Only an explicit true in the permissions map enables the storage permission request; a
        // missing entry counts as off.
        if (sdCard_isSetSDWrite != null && sdCard_isSetSDWrite == true) {
        	CheckPermission.getInstance().setEnableRequestStoragePermission();
        }

        /******************************************************************************
         **
         * setup default AppId
         ******************************************************************************/
        if(TextUtils.isEmpty(Configuration.getAppId())){
            // With no app id configured, the package name becomes the app id used by the network
            // requests that follow.
            String packageName = Android.getPackageName (Configuration.getContext());
            Configuration.setAppId(packageName);
        }

        // Built before the first step, so any step that ends setup early through onSetupFail or
        // onMaintenanceFail finds it in place.
        internalAuthV4SetupListener = new AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI ret, boolean isAutoSignIn, String did, ArrayList<AuthV4.ProviderType> idpList) {
                // Only a successful result marks setup done; a failure leaves isSetup as it was,
                // so a failed setup can be retried.
                if (ret.isSuccess()) {
                    isSetup = true;
                }

                // Cleared whatever the result, so a failed setup does not block the next one.
                isInProgressSetup = false;
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ret.toString());
                        if (setupListener != null) {
                            setupListener.onAuthV4Setup(ret, isAutoSignIn, did, idpList);
                        }
                    }
                });
            }
        };

        // Logged with the caller's listener, separately from the SDK version banner.
        final String fApiName2 = String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthV4.setup()", setupListener);
        LoggerImpl.iB(AuthV4.TAG, fApiName2);
        
        /******************************************************************************
        **
        ** Setup Step : Provision Download
        **
        ******************************************************************************/
        requestProvisionDownload();

        /******************************************************************************
        **
        ** Setup Step : permission check
        **
        ******************************************************************************/
        checkPermission();


        // The emulator verdict saved by an earlier run; empty means none was found then. It is
        // compared with the fresh check below, so analytics hears only about changes.
        String recentEmulatorDetector = Property.getInstance().getValue("EmulatorDetector", ""); //이전에 발견된 에뮬레이터 이름
        String recentEmulatorCause = Property.getInstance().getValue("EmulatorCause", ""); //이전에 발견된 에물레이터 체크항목

        // checkEmulator runs on the calling thread after the asynchronous chain has started. Any
        // exception it throws is printed and does not affect setup.
        EmulatorDetector emulatorDetector = new EmulatorDetector(HiveActivity.getRecentActivity());
        try {
            final EmulatorDetector.Emulator emulatorResult = emulatorDetector.checkEmulator();

            // With logging enabled, a detection is copied to the clipboard and its name toasted on
            // the main thread.
            if(emulatorResult != null && Configuration.getUseLog()) {
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Android.copyToClipboard(HiveActivity.getRecentActivity(), "EmulatorDetector", emulatorResult.getCause());
                        Toast.makeText(HiveActivity.getRecentActivity(), emulatorResult.getEmulatorName(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Four cases. A new detection is saved and reported. A removed detection is reported
            // with an empty cause and then cleared. The same emulator with a new cause saves and
            // reports the cause. A different emulator saves and reports both. Example: stored "X"
            // with cause A, fresh "X" with cause A reports nothing; fresh "X" with cause B reports
            // ("X", B).
            if (recentEmulatorDetector.isEmpty() && emulatorResult != null) {
                //new detected
                String emulatorName = emulatorResult.getEmulatorName();
                String cause = emulatorResult.getCause();
                Property.getInstance().setValue("EmulatorDetector", emulatorName);
                Property.getInstance().setValue("EmulatorCause", cause);
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulatorName, cause);
            } else if (!recentEmulatorDetector.isEmpty() && emulatorResult == null) {
                //detect is removed
                String emulatorName = recentEmulatorDetector;
                // The cause is cleared before the report and the name after it; the report carries
                // the old name with an empty cause.
                Property.getInstance().setValue("EmulatorCause", "");
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulatorName, "");
                Property.getInstance().setValue("EmulatorDetector", "");
            } else if (!recentEmulatorDetector.isEmpty() && emulatorResult != null) {
                // maybe detection is updated
                String emulatorName = recentEmulatorDetector;
                // Only the name decides whether this is the same emulator; a cause change on the
                // same emulator is reported without touching the stored name.
                if (emulatorName.equals(emulatorResult.getEmulatorName())) {
                    // detection cause is updated
                    if(!recentEmulatorCause.equals(emulatorResult.getCause())){
                       //Changed
                        String cause = emulatorResult.getCause();
                        Property.getInstance().setValue("EmulatorCause", cause);
                        AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulatorName, cause);
                    }
                    //Dont care
                }else {
                    //Changed
                    String emulatorNameChange = emulatorResult.getEmulatorName();
                    String causeChange = emulatorResult.getCause();
                    Property.getInstance().setValue("EmulatorDetector", emulatorNameChange);
                    Property.getInstance().setValue("EmulatorCause", causeChange);
                    AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulatorNameChange, causeChange);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Step 1, fire-and-forget: checkPermission runs right after this call without waiting for the
     * response. AuthV4Verifier decides whether a download is due, a success records true, and
     * provision integration later records false.
     */
    private void requestProvisionDownload() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 1. requestProvisionDownload]");
        if(AuthV4Verifier.checkDownload(true)) {
            AuthV4Network.getInstance().provisionDownload(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI ret, HttpClient.HttpClientResponse res) {
                    if (ret.isSuccess()) {
                        AuthV4Verifier.saveCheckDownloadResult(true);
                    }
                }
            });
        }
    }

    /**
     * Step 2: from API 23 (M) on, and only until CheckPermission records a completed check,
     * runtime permissions may be requested. Every branch continues to
     * requestProvisionBlockedCountry, either directly or from the permission listener once the
     * request is over.
     */
    private void checkPermission() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 2. Android permission check]");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CheckPermission.getInstance().isChecked(Configuration.getContext())) {
            LoggerImpl.iB(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]");

            // Marks the check as done, so later setups skip the request, then continues the chain.
            // If the permission flow never calls this listener, setup does not continue.
            CheckPermission.OnAuthCheckPermissionListener onAuthCheckPermissionListener = new CheckPermission.OnAuthCheckPermissionListener() {
                public void onAuthCheckPermissionListener() {
                    LoggerImpl.dB(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener");
                    CheckPermission.getInstance().checked(Configuration.getContext());
                    requestProvisionBlockedCountry();
                }
            };

            CheckPermission checkPermission = CheckPermission.getInstance();
            checkPermission.setListener(onAuthCheckPermissionListener);
            // The system prompt is requested only when some permission is denied and the app
            // declares dangerous permissions; otherwise setup continues at once. If
            // requestPermissionViewData was used already, the request goes through the variant
            // without the description step.
            if(checkPermission.getDeniedPermissionList(Configuration.getContext()).length > 0 && Android.hasDangerousPermissions(Configuration.getContext())) {
                if (PermissionViewImpl.getInstance().getHasCalledRequestPermissionViewData()) {
                    checkPermission.requestPermissionWithoutPermissionDescription(Configuration.getContext());
                } else {
                    checkPermission.requestPermission(Configuration.getContext());
                }
            }else{
                requestProvisionBlockedCountry();
            }    
        } else {
            LoggerImpl.iB(AuthV4.TAG, "[Setup 2. Android 6.0 permission check ...PASS]");
            requestProvisionBlockedCountry();
        }
    }

    /**
     * Step 3. Neither a transport failure nor an unsuccessful response stops setup; only
     * maintenance entries on a successful response can end it, through a button action.
     */
    private void requestProvisionBlockedCountry() {
        
        /******************************************************************************
        **
        ** [Setup 3. provision/get-blokced-country 통신]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 3. provision/get-blocked-country 통신]");
        AuthV4Network.getInstance().provisionBlockedCountry(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI ret, HttpClient.HttpClientResponse res) {
                // The response is parsed from res even when the transport failed; isSuccess then
                // tells the branches apart.
                final AuthV4Network.ResponseProvisionBlockedCountry provisionBlockedCountry
                		= new AuthV4Network.ResponseProvisionBlockedCountry(res);

                if (provisionBlockedCountry.isSuccess()) {
                    LoggerImpl.i(AuthV4.TAG, "[Response ProvisionBlockedCountry] " + provisionBlockedCountry.toString());
                	LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionBlockedCountry] ");
                } else {
                	LoggerImpl.w(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : " + provisionBlockedCountry.toString());
                	LoggerImpl.wR(AuthV4.TAG, "[requestProvisionGetAgreement] request failed");
                }
    	        
                // Called on every outcome, so the chain always moves on from here.
                processBlockedCountryMaintenance(provisionBlockedCountry);
            }
        });
    }
    
    /**
     * Maintenance entries in a successful response are shown one after another. A plain dismissal
     * of the last one continues to the agreement request, while a button action on any entry ends
     * setup through onMaintenanceFail. Without entries, or on failure, the chain continues
     * directly.
     */
    private void processBlockedCountryMaintenance(AuthV4Network.ResponseProvisionBlockedCountry provisionBlockedCountry) {
        /******************************************************************************
        **
        ** [Setup 3.1 process maintenance]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 3. process blocked country maintenance]");
        if (provisionBlockedCountry.isSuccess()) {
            if (provisionBlockedCountry.maintenanceInfoList != null && provisionBlockedCountry.maintenanceInfoList.size() > 0){
                mainLooperHandler.post(createMaintenanceRunnable(0, provisionBlockedCountry.maintenanceInfoList, new MaintenanceDialog.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        requestProvisionGetAgreement();
                    }

                    public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                        onMaintenanceFail(actionType);
                    }
                }));
            }else{
                requestProvisionGetAgreement();
            }
        }else{
            requestProvisionGetAgreement();
        }
    }

    /**
     * Step 4. Values the server returns are stored before maintenance and agreement handling read
     * them. Each is written only when present, and company_index -1 means absent, so a partial
     * response keeps earlier configuration.
     */
    private void requestProvisionGetAgreement() {
        
        /******************************************************************************
        **
        ** [Setup 4. provision/get-agreement 통신]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 4. provision/get-agreement 통신]");
        // The funnel event is sent when the request starts, not when it succeeds.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP);
        AuthV4Network.getInstance().provisionGetAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI ret, HttpClient.HttpClientResponse res) {
                final AuthV4Network.ResponseProvisionGetAgreement provisionGetAgreement = new AuthV4Network.ResponseProvisionGetAgreement(res);

                if (provisionGetAgreement.isSuccess()) {
                    LoggerImpl.i(AuthV4.TAG, "[Response ProvisionGetAgreement] " + provisionGetAgreement.toString());
                    LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionGetAgreement] " + provisionGetAgreement.toString().length());

                    // The review URL is persisted at once because showTerms reads it from
                    // properties later, possibly after a restart.
                    if (!TextUtils.isEmpty(provisionGetAgreement.reviewUrl)) {
                        Property.getInstance().setValue("authv4.agreement_review_url", provisionGetAgreement.reviewUrl);
                        Property.getInstance().writeProperties();
                    }

                    if (!TextUtils.isEmpty(provisionGetAgreement.hiveCountry)) {
                        ConfigurationImpl.getInstance().setHiveCountry(provisionGetAgreement.hiveCountry);
                    }

                    if (provisionGetAgreement.timezone != null) {
                        ConfigurationImpl.getInstance().setHiveTimeZone(provisionGetAgreement.timezone);
                    }

                    if (provisionGetAgreement.company != null) {
                        ConfigurationImpl.getInstance().setCompany(provisionGetAgreement.company);
                    }
                    
                    // -1 is the response's marker for a missing index, so only a real index
                    // overwrites the configuration.
                    if (provisionGetAgreement.company_index != -1) {
                        ConfigurationImpl.getInstance().setCompanyIndex(provisionGetAgreement.company_index);
                    }
                } else {
                    LoggerImpl.w(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : " + provisionGetAgreement.toString());
                    LoggerImpl.wR(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : ");
                }

                // Runs on every outcome; processAgreementMaintenance branches on isSuccess itself.
                processAgreementMaintenance(provisionGetAgreement);
            }
        });
    }
    
    /**
     * Same maintenance handling as step 3, except that a plain dismissal continues to
     * processAgreement with this response.
     */
    private void processAgreementMaintenance(final AuthV4Network.ResponseProvisionGetAgreement provisionGetAgreement) {
        /******************************************************************************
        **
        ** [Setup 5. process maintenance]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 5. process agreement maintenance]");
        if (provisionGetAgreement.isSuccess()) {
            if (provisionGetAgreement.maintenanceInfoList != null && provisionGetAgreement.maintenanceInfoList.size() > 0) {
                mainLooperHandler.post(createMaintenanceRunnable(0, provisionGetAgreement.maintenanceInfoList, new MaintenanceDialog.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        processAgreement(provisionGetAgreement);
                    }

                    public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                        onMaintenanceFail(actionType);
                    }
                }));
            } else {
                processAgreement(provisionGetAgreement);
            }
        } else {
            processAgreement(provisionGetAgreement);
        }
    }

    /**
     * Shows maintenanceInfoList[index]. Its dismissal posts a runnable for index+1, so entries
     * appear one at a time in list order and the outer onDismiss fires only after the last one. A
     * button action on any entry goes straight to the outer listener and skips the rest. Callers
     * pass a non-empty list. Example: three entries dismissed in turn show 0, 1 and 2, then call
     * listener.onDismiss once.
     */
    private Runnable createMaintenanceRunnable(final int index, final ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList, final MaintenanceDialog.OnDismissListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup : " + index + ". process Maintenance : create Maintenance Runnable]");
        return new Runnable() {
            public void run() {
                try {
                    // The dialog is built on the recent activity inside the posted runnable, so it
                    // runs on the main thread.
                    final MaintenanceDialog dialog = new MaintenanceDialog(HiveActivity.getRecentActivity(), maintenanceInfoList.get(index), new MaintenanceDialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // More entries follow: the next dialog is posted instead of shown
                            // inline, so the current dismissal finishes first.
                            if (maintenanceInfoList.size() > index + 1) {
                                mainLooperHandler.post(createMaintenanceRunnable(index + 1, maintenanceInfoList, listener));
                            } else {
                                listener.onDismiss(dialog);
                            }
                        }

                        @Override
                        public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                            listener.onDismissWithButtonAction(dialog, actionType);
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    LoggerImpl.wB(AuthV4.TAG, "createMaintenaceRunnable exception: " + e.toString());
                    // A dialog that cannot be built or shown counts as dismissed, with a null
                    // dialog, so setup continues instead of stalling.
                    listener.onDismiss(null);
                }
            }
        };
    }


    /**
     * Step 6: reports to push whether the user has ever agreed, then either shows the agreement
     * dialog or goes straight to onAgreementFinish, which reads the stored agreement data.
     */
    private void processAgreement(AuthV4Network.ResponseProvisionGetAgreement response) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 6. process Agreement]");
        // 약관 동의 창 호출
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP);
        // Properties are loaded on demand here because the agreement keys below are read from
        // them.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties();
        }
        // 이미 약관 동의 했다면 PushToken 등록
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        String agreedd = Property.getInstance().getValue("authv4.agreement_agreed_ever");
        // Agreed means stored agreement data exists, or the agreed-ever flag reads "true".
        Boolean isAgreed = !TextUtils.isEmpty(agreedData) | Boolean.valueOf(agreedd);
        PushImpl.getInstance().verifyFullyRegisteredTokenEver(isAgreed);
        // Both a failed request and an empty agreement list skip the dialog; onAgreementFinish()
        // then works from stored data.
        if (response.isSuccess() == false) {
            // 약관 동의 창 호출 실패 시
            onAgreementFinish();
        } else if (response.agreementList == null || response.agreementList.size() <= 0) {
            // 동의가 필요한 아이템이 없어 약관 처리가 필요 없을 시
            onAgreementFinish();
        } else {
            final ArrayList<Agreement> agreementArrayList = new ArrayList<>();
            for (Agreement a : response.agreementList) {
                // An item goes into the dialog when it is flagged to show and has a URL, or when
                // it carries a scheme even if hidden. Example: show=false with a scheme is
                // included; show=true without URL or scheme is not.
                if ((a.show && !TextUtils.isEmpty(a.url)) || !TextUtils.isEmpty(a.scheme)) {
                    agreementArrayList.add(a);
                }
            }
            // If no item qualifies, the dialog is skipped just as for an empty list.
            if (agreementArrayList.size() > 0) {
                // 약관 동의 창 호출
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AuthV4AgreementDialog dialog = new AuthV4AgreementDialog(HiveActivity.getRecentActivity(), agreementArrayList, new AuthV4AgreementDialog.AuthV4AgreementDialogListener() {
                            @Override
                            public void onAgreementFinish(ArrayList<Agreement> agreementList, String jsonValues) {
                                try {
                                    if (!TextUtils.isEmpty(jsonValues)) {
                                        JSONObject jsonObject = new JSONObject(jsonValues);
                                        LoggerImpl.iB(AuthV4.TAG, "[Setup 5-1. JS Interface] : " + "\n" + jsonObject.toString(4));
                                        // optInt gives 0 for a missing key, so only an explicit 1
                                        // turns the U13 gate on. Any other value initializes the
                                        // third-party trackers instead.
                                        if (jsonObject.optInt("age_gate_u13") == 1) {
                                            ConfigurationImpl.getInstance().setAgeGateU13(true);
                                        } else {
                                            AnalyticsImpl.getInstance().initializeTrackers();
                                        }
                                        // Each consent key defaults to false when the dialog's
                                        // values omit it.
                                        hwIds.put("androidId", jsonObject.optBoolean("androidId", false));
                                        hwIds.put("imei", jsonObject.optBoolean("imei", false));
                                        hwIds.put("advertisingId", jsonObject.optBoolean("advertisingId", false));
                                        hwIds.put("isLimitAdTracking", jsonObject.optBoolean("isLimitAdTracking", false));
                                        hwIds.put("vendorId", jsonObject.optBoolean("vendorId", false));
                                        hwIds.put("deviceToken", jsonObject.optBoolean("deviceToken", false));
                                        hwIds.put("deviceModel", jsonObject.optBoolean("deviceModel", false));
                                        hwIds.put("mdn", jsonObject.optBoolean("mdn", false));
                                        hwIds.put("mcc", jsonObject.optBoolean("mcc", false));
                                        hwIds.put("mnc", jsonObject.optBoolean("mnc", false));
                                    }
                                } catch (Exception e) {
                                    // Bad JSON from the dialog is only logged; the agreed items
                                    // are still recorded below.
                                    LoggerImpl.wB(AuthV4.TAG, "[Setup 5-1. JS Interface Exception] : " + e.toString());
                                }
                                // Runs whether or not the JSON values parsed.
                                onAgreementResult(agreementList);
                            }

                            @Override
                            public void onAgreementDeny(ResultAPI resultAPI) {
                                // Declining ends setup through onSetupFail with the dialog's
                                // result.
                                onAgreementFail(resultAPI);
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                // 동의가 필요한 아이템이 없어 show가 true인 item이 없으면 약관 처리가 필요 없을 시
                onAgreementFinish();
            }
        }
    }

    /**
     * Merges the items agreed in the dialog into the stored "authv4.agreement_agreed_data" array
     * and marks the new data as not yet sent. It then sets the agreed-ever flag and finishes with
     * the merged array in memory.
     */
    private void onAgreementResult(ArrayList<Agreement> updatedAgreementList) {
        LoggerImpl.dB(AuthV4.TAG, "[Setup 7. on agreement result & finish}");
        String previousResultArray = Property.getInstance().getValue("authv4.agreement_agreed_data");

        JSONArray previousJsonArray;
        // Stored data that does not parse restarts from an empty array, dropping the old entries.
        if (TextUtils.isEmpty(previousResultArray)) {
            previousJsonArray = new JSONArray();
        } else {
            try {
                previousJsonArray = new JSONArray(previousResultArray);
            }catch (Exception e){
                previousJsonArray = new JSONArray();
            }
        }

        try {
            if (updatedAgreementList != null) {
                Boolean isUpdated = false;
                for (Agreement newAgreement : updatedAgreementList) {

                    LoggerImpl.dB(AuthV4.TAG, "[onAgreementResult] " + newAgreement);
                    // Items with neither a type nor a scheme cannot be matched or sent, so they
                    // are skipped and do not count as an update.
                    if (TextUtils.isEmpty(newAgreement.type) && TextUtils.isEmpty(newAgreement.scheme)) {
                        continue;
                    }
                    // Each entry records the app version, carrier data, device language and game
                    // language at the time of agreement, alongside the item's own type, scheme and
                    // country.
                    JSONObject newAgreedInfoJson = new JSONObject();
                    newAgreedInfoJson.put("type", AuthV4Network.checkNull(newAgreement.type));
                    newAgreedInfoJson.put("scheme", AuthV4Network.checkNull(newAgreement.scheme));
                    newAgreedInfoJson.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(Configuration.getContext())));
                    newAgreedInfoJson.put("mcc", AuthV4Network.checkNull(Android.getMobileCountryCode(Configuration.getContext())));
                    newAgreedInfoJson.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(Configuration.getContext())));
                    newAgreedInfoJson.put("country", AuthV4Network.checkNull(newAgreement.country));
                    newAgreedInfoJson.put("language", AuthV4Network.checkNull(Android.getLanguage()));
                    newAgreedInfoJson.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

                    Boolean isUpdatedPreviousAgreement = false;
                    // The first stored entry with the same type is replaced; for terms, the first
                    // one with the same country.
                    for (int i = 0; i < previousJsonArray.length(); i++) {
                        JSONObject previousAgreedInfoJson = previousJsonArray.optJSONObject(i);
                        if (previousAgreedInfoJson != null && TextUtils.equals(previousAgreedInfoJson.optString("type"), newAgreement.type)) {
                            // Terms are kept per country. A matching country replaces that entry;
                            // other countries are skipped, and with no match the entry is appended
                            // below, so one entry per country accumulates. Other types are replaced
                            // in place.
                            if (TextUtils.equals("terms", newAgreement.type)) {
                                if (TextUtils.equals(previousAgreedInfoJson.optString("country"), newAgreement.country)) {
                                    previousJsonArray.put(i, newAgreedInfoJson);
                                } else {
                                    continue;
                                }
                            } else {
                                previousJsonArray.put(i, newAgreedInfoJson);
                            }
                            isUpdatedPreviousAgreement = true;
                            break;
                        }
                    }
                    // add new json agreed info to previousJsonArray
                    if (!isUpdatedPreviousAgreement) {
                        previousJsonArray.put(newAgreedInfoJson);
                    }

                    // Set once any item has been merged; it gates the write below.
                    isUpdated = true;
                }
                // Written only when something was merged. The three sent-status keys are reset, so
                // the new data counts as unsent both before login and for every player.
                if (previousJsonArray.length() > 0 && isUpdated) {
                    Property.getInstance().setValue("authv4.agreement_agreed_data", previousJsonArray.toString());

                    // reset agreement sent status
                    Property.getInstance().setValue("authv4.agreement_sent_player_list", "");
                    Property.getInstance().setValue("authv4.agreement_is_sent", "false");
                    Property.getInstance().setValue("authv4.agreement_is_sent_before_login", "false");

                    Property.getInstance().writeProperties();
                    LoggerImpl.iB(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.");
                } else {
                    LoggerImpl.wB(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO");
                }
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: " + e.toString());
        }

        // The agreed-ever flag is set even when merging failed or nothing was merged.
        Property.getInstance().setValue("authv4.agreement_agreed_ever", "true");
        // Without autosave the flag needs its own write; the branch above writes only when
        // something was merged.
        if (Property.getInstance().isAutosave() == false) {
            Property.getInstance().writeProperties();
        }

        // Passes the merged array directly, so the terms lookup sees this dialog's entries even if
        // the write above failed.
        onAgreementFinish(previousJsonArray);
    }

    /**
     * Used where no dialog ran: the stored array is read, and missing or unparseable data becomes
     * an empty array. An empty array has no terms entry, so step 8 skips to provision integration.
     */
    private void onAgreementFinish() {
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray jsonArray = null;
        if (TextUtils.isEmpty(agreedData)) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(agreedData);
            } catch (Exception e) {
                jsonArray = new JSONArray();
            }
        }
        onAgreementFinish(jsonArray);
    }

    /**
     * Step 8: finds the stored terms entry for the current country and decodes the agreement JSON
     * from its scheme's "agreement" query parameter. From the JSON's "item" it applies push
     * consent, the U13 gate and hardware-id consent. Any failure is logged, and setup continues to
     * provision integration either way.
     */
    private void onAgreementFinish(JSONArray privacySchemeArray) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 8. save privacy list (age_gate_u13) & initialize 3rd party tracker]");
        // save privacy list and Initialize 3rd party trackers
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP);

        String countryCode = ConfigurationImpl.getInstance().getHiveCountry();

        JSONObject termJson = null;
        String targetScheme = null;
        // The first terms entry for the current country wins; entries for other countries are
        // ignored.
        for (int i = 0; i < privacySchemeArray.length(); i++) {
            JSONObject json = privacySchemeArray.optJSONObject(i);
            if (json != null && TextUtils.equals(json.optString("type"), "terms")
                    && TextUtils.equals(json.optString("country"), countryCode)) {
                termJson = json;
                targetScheme = termJson.optString("scheme");
                break;
            }
        }

        try {
            // With no matching terms entry, hwIds stay as the agreement dialog left them and
            // trackers are not initialized here.
            if (!TextUtils.isEmpty(targetScheme)) {
                Uri uri = Uri.parse(targetScheme);
                // A scheme without an "agreement" parameter makes getQueryParameter return null,
                // so getBytes throws and the catch below logs it.
                String agreement = new String(Base64.decode(uri.getQueryParameter("agreement").getBytes(), Base64.CRLF));
                JSONObject agreementJson = new JSONObject(agreement);

                LoggerImpl.iB(AuthV4.TAG, "[Setup 8-1. Agreement Scheme (" + countryCode + ") ] : " + "\n" + agreementJson.toString(4) + "\n");

                // A missing "item" object leaves item null; the calls below then throw into the
                // catch, after the scheme was logged.
                JSONObject item = agreementJson.optJSONObject("item");
                PushImpl.getInstance().handlePushAgreedStatusFromUserAgreementItem(item);

                // As in the dialog path, only 1 turns the gate on; otherwise trackers start.
                if (item.optInt("age_gate_u13") == 1) {
                    ConfigurationImpl.getInstance().setAgeGateU13(true);
                } else {
                    AnalyticsImpl.getInstance().initializeTrackers();
                }

                // privacy_list supplies the same ten consent keys, each false when absent.
                JSONObject agreementList = item.optJSONObject("privacy_list");
                hwIds.put("androidId", agreementList.optBoolean("androidId", false));
                hwIds.put("imei", agreementList.optBoolean("imei", false));
                hwIds.put("advertisingId", agreementList.optBoolean("advertisingId", false));
                hwIds.put("isLimitAdTracking", agreementList.optBoolean("isLimitAdTracking", false));
                hwIds.put("vendorId", agreementList.optBoolean("vendorId", false));
                hwIds.put("deviceToken", agreementList.optBoolean("deviceToken", false));
                hwIds.put("deviceModel", agreementList.optBoolean("deviceModel", false));
                hwIds.put("mdn", agreementList.optBoolean("mdn", false));
                hwIds.put("mcc", agreementList.optBoolean("mcc", false));
                hwIds.put("mnc", agreementList.optBoolean("mnc", false));
                LoggerImpl.d(AuthV4.TAG, "Setup 8-2. save privacy list : " + "\n" + hwIds.toString());
                LoggerImpl.dR(AuthV4.TAG, "Setup 8-2. save privacy list : " + "\n" + String.valueOf(hwIds.toString().length()));
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "[Setup 8. onAgreementFinish exception]" + "\n" + "    " + "Target Scheme : " + targetScheme + "\n" + "    " + e.toString() + "\n");
        }

        // System UI visibility is reapplied only when the recent activity, its window and its
        // decor view all exist.
        if (HiveActivity.getRecentActivity() != null && HiveActivity.getRecentActivity().getWindow() != null && HiveActivity.getRecentActivity().getWindow().getDecorView() != null) {
            Android.setSystemUiVisibility(HiveActivity.getRecentActivity().getWindow().getDecorView());
        } else {
            LoggerImpl.iB(AuthV4.TAG, "setSystemUiVisibility is not call.");
        }
        // Step 9 always follows, whatever happened above.
        requestProvisionIntegration(); // network request
    }

    /**
     * Step 9. Integration stores the device id that processSignInType requires, along with the
     * mirror domain, country and time zone. A transport failure skips the maintenance step and
     * goes straight to the IDP list.
     */
    private void requestProvisionIntegration() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 9. request Provision Integration]");
        AuthV4Network.getInstance().provisionIntegration(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                // Marks the agreement branch done for the gate in processSignInType, before the IDP
                // request below starts, so its answer always finds the gate open.
                isExecutedAgreement = true;
                if (resultAPI.isSuccess()) {
                    AuthV4Network.ResponseProvisionIntegration responseObject = new AuthV4Network.ResponseProvisionIntegration(response);
                    if (responseObject.isSuccess()) {
                        LoggerImpl.i(AuthV4.TAG, "[Response ProvisionIntegration] " + responseObject.toString());
                        LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionIntegration] " + String.valueOf(responseObject.toString().length()));
                        // The did is written only when non-empty, so an empty answer keeps an
                        // earlier did, and processSignInType fails setup only when none was ever
                        // stored.
                        if (!TextUtils.isEmpty(responseObject.did)) {
                            Property.getInstance().setValue("authv4.did", responseObject.did);
                        }

                        if (responseObject.mirrorDomain != null) {
                            Property.getInstance().setValue("authv4.mirror_server_domain", responseObject.mirrorDomain.toString());
                        }

                        if (!TextUtils.isEmpty(responseObject.hiveCountry)) {
                            ConfigurationImpl.getInstance().setHiveCountry(responseObject.hiveCountry);
                        }

                        if (responseObject.timezone != null) {
                            ConfigurationImpl.getInstance().setHiveTimeZone(responseObject.timezone);
                        }

                        // After a successful integration the download check is cleared and the
                        // agreement is marked as sent before login.
                        AuthV4Verifier.saveCheckDownloadResult(false);
                        Property.getInstance().setValue("authv4.agreement_is_sent_before_login", "true");

                        Property.getInstance().writeProperties();
                    }

                    // Reached for any transport success, including an unsuccessful response; the
                    // next method then skips maintenance.
                    processProvisionIntegrationMaintenance(responseObject);
                } else {
                    requestGetIDPList();
                }
            }
        });
    }

    private void processProvisionIntegrationMaintenance(AuthV4Network.ResponseProvisionIntegration response) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 10. Provision Integration Maintenance]");

        // Maintenance is shown only for a successful response with entries; anything else goes
        // straight to step 11.
        if (response.isSuccess() == false || response.maintenanceInfoList == null || response.maintenanceInfoList.size() <= 0) {
            requestGetIDPList(); // network request
        } else {
            mainLooperHandler.post(createMaintenanceRunnable(0, response.maintenanceInfoList, new MaintenanceDialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestGetIDPList(); // network request
                }

                @Override
                public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                    onMaintenanceFail(actionType);
                }
            }));
        }
    }

    private void onAgreementFail(ResultAPI result) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 7. Agreement Fail, Skip all processes remained]");
        onSetupFail(result);
    }

    /**
     * Maps the maintenance button action to a result code and ends setup with it. DONE also ends
     * setup here; the internal listener sets isSetup only if that result counts as success.
     */
    private void onMaintenanceFail(Auth.AuthMaintenanceActionType actionType) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 5 or 10. Maintenance Fail, Skip all processes remained]");
        ResultAPI resultAPI = null;
        switch (actionType) {
            case TIMEOVER:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "");
                break;
            case OPEN_URL:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "");
                break;
            case EXIT:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "");
                break;
            case DONE:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "");
                break;
            default:
                resultAPI = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "");
                break;
        }
        onSetupFail(resultAPI);
    }

    /**
     * Step 11. A successful response replaces the app provider list. On an unsuccessful response
     * or a transport failure the list stays as it was, and the failure becomes processSignInType's
     * input. Returns true whatever happens.
     */
    private boolean requestGetIDPList() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 11. request Get IDP List]");
        AuthV4Network.getInstance().idp(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                // Cleared before the answer is evaluated; processSignInType sets it again from the
                // list.
                hasGoogleProvider = false;
                ResultAPI result = new ResultAPI();
                if (resultAPI.isSuccess()) {
                    AuthV4Network.ResponseIDP responseObject = new AuthV4Network.ResponseIDP(response);
                    if (responseObject.isSuccess()) {
                        appProviderTypeList = responseObject.providerTypeList;
                    } else {
                        result = responseObject.result;
                    }
                } else {
                    result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
                }

                // Marks this branch done; processSignInType goes on only if the agreement branch
                // finished first, which the integration callback guarantees.
                isExecutedGetIDPList = true;
                processSignInType(result);
            }
        });
        return true;
    }

    /**
     * synchronized, so the check and reset of the two gate flags happen as one step if both
     * callbacks arrive together.
     */
    private synchronized void processSignInType(ResultAPI result) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 12. processSignInType]");
        if (isExecutedGetIDPList == false || isExecutedAgreement == false) {
            LoggerImpl.wB(AuthV4.TAG, "processSignInType - In Progress thread" + "\n" + "isExecutedGetIDPList: " + isExecutedGetIDPList + "\n" + "isExecutedAgreement: " + isExecutedAgreement);
            return;
        }

        // Both flags are reset before any work, so each setup's callbacks must set them anew.
        isExecutedGetIDPList = false;
        isExecutedAgreement = false;

        ResultAPI resultAPI = new ResultAPI();
        // The did stored by provision integration; an empty one fails setup below.
        String did = Property.getInstance().getValue("authv4.did");
        if (TextUtils.isEmpty(did)) {
            resultAPI = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidParamDid, "did is null");
        }

        // a failed IDP result is kept; otherwise the did check decides
        if (result.isSuccess()) {
            // Example: IDP succeeded but the list is null (after reset), giving invalid response
            // data even with a did. IDP succeeded, list present, did empty: AuthV4InvalidParamDid.
            // IDP failed: its failure stays, whatever the did.
            if (appProviderTypeList == null) {
                result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidResponseData, "provider type list is null");
            } else {
                result = resultAPI;
            }
        }

        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // A stored player that deserializes means auto sign-in, unless auto sign-in was turned
        // off. Otherwise the stored value is cleared and written, so stale data is not read again.
        Boolean isAutoSignIn = playerInfo != null && isAutoLoginEnabled();
        if (isAutoSignIn == false) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
        }

        // GOOGLE in the list sets the flag that hasGoogleProvider() reports; reset clears the list
        // but not this flag.
        if (appProviderTypeList != null && appProviderTypeList.contains(AuthV4.ProviderType.GOOGLE)) {
            hasGoogleProvider = true;
        }

        // Reports even failures, so the setup listener always hears and isInProgressSetup is
        // cleared.
        onSetupFinish(result, isAutoSignIn, did, appProviderTypeList);
    }


    /**
     * Chooses the bundled terms file for the device's country. It reads the company's metadata raw
     * resource and takes the first entry whose country list contains the country, ignoring case
     * with Locale.US. It checks that the entry's raw file exists, then stores its version and file
     * name. A failure stores version "0" and an empty file.
     */
    protected void setAgreementLocalData () {
        LoggerImpl.iB(AuthV4.TAG, "[setAgreementLocalData]");

        String country = ConfigurationImpl.getInstance().getHiveCountry();
        // "UNKNOWN" counts as missing, so the device country takes over.
        if (TextUtils.isEmpty(country) || TextUtils.equals(country, "UNKNOWN")) {
            country = Android.getCountry();
        }
        // Still empty means no country, and no metadata entry matches.
        if(TextUtils.isEmpty(country)){
            country = "";
        }

        // Loaded on demand because the values below are written into properties.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        StringBuilder jsonData = new StringBuilder();
        String line = null;
        InputStream is = null;
        BufferedReader reader = null;
        // Lowercased with Locale.US so the resource name does not depend on the device locale.
        String rawName = "hivev4_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);
        try {
            is = Resource.openRawResource(Configuration.getContext(), rawName);
            reader = new BufferedReader(new InputStreamReader(is));
            // The whole resource is joined without line breaks, which JSON parsing does not need.
            while (( line = reader.readLine()) != null) {
                jsonData.append(line);
            }
            reader.close();

            try {
                JSONArray jsonCountryMetaDataArray = new JSONArray(jsonData.toString());
                for (int i = 0; i < jsonCountryMetaDataArray.length(); i++) {
                    JSONObject countryMetaData = jsonCountryMetaDataArray.getJSONObject(i);
                    JSONArray countryArray = countryMetaData.getJSONArray("country");
                    for (int j = 0; j < countryArray.length(); j++) {
                        // Both sides are upper-cased with Locale.US, so "kr" and "KR" match.
                        if (TextUtils.equals(country.toUpperCase(Locale.US), countryArray.getString(j).toUpperCase(Locale.US))) {
                            final int version = countryMetaData.getInt("version");
                            final String fileName = countryMetaData.getString("file");
                            try {
                                // The raw resource name is the file name without its last five
                                // characters. Example: "terms_ab.json" gives "terms_ab". A file
                                // name therefore needs a five-character extension such as ".json".
                                final String rawLanguageName = fileName.substring(0, fileName.length()-5);
                                InputStream inRawFile = Resource.openRawResource(Configuration.getContext(), rawLanguageName);
                                // A missing raw file becomes an exception, so the failure branch
                                // below records version 0.
                                if (inRawFile == null) {
                                    throw new Exception("FileNotFoundException : " + fileName);
                                }
                                inRawFile.close();

                                // The first match whose raw file exists wins, and the method
                                // returns at once.
                                Property.getInstance().setValue("authv4.agreement_local_ver", String.valueOf(version));
                                Property.getInstance().setValue("authv4.agreement_local_file", fileName);
                                if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());

                                LoggerImpl.dB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                LoggerImpl.dB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());
                                // A match whose file is missing resets the values, and the loops
                                // go on looking at later countries and entries.
                                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                                Property.getInstance().setValue("authv4.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
                            }
                        }
                    }
                    // Logged after each metadata entry without a usable match, not once for the
                    // whole list.
                    LoggerImpl.dB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");
                }
            } catch (JSONException je) {
                // Every failure branch stores the same reset values: version "0" and an empty file
                // name.
                LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : " + je.toString());
                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                Property.getInstance().setValue("authv4.agreement_local_file", "");
                if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
            } catch (Exception e) {
                LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : " + e.toString());
                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                Property.getInstance().setValue("authv4.agreement_local_file", "");
                if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
            }
        } catch (IOException ie) {
            LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : " + ie.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            LoggerImpl.wB(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if(!Property.getInstance().isAutosave()) Property.getInstance().writeProperties(Configuration.getContext());
        }
    }

    // [start] APIs
    // [start] sign
    public synchronized void signIn (final AuthV4.ProviderType fProviderType, final AuthV4.AuthV4SignInListener listener) {
        // Checks the request, then dispatches by provider type. GUEST signs in a new guest, AUTO
        // resumes the stored player, and any other type goes through that provider's login.
        // Refusals are reported through onSignInFinish.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null");
            return;
        }

        if (!this.isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Need AuthV4 setup first");
            this.onSignInFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
                    , null, fApiName, listener);
            return;
        }

        if (this.isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Sign is already in progress");
            this.onSignInFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[SignIn] Sign is already in progress")
                    , null, fApiName, listener);
            return;
        }

        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // AUTO needs a stored player and every other type needs none. Example: a stored player
        // plus GUEST is refused with AuthV4SessionExist; no stored player plus AUTO is refused
        // with AuthV4SessionNotExist.
        if ((playerInfo != null) && (fProviderType != AuthV4.ProviderType.AUTO)) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first.")
                    , null, fApiName, listener);
            return;
        }
        if ((playerInfo == null) && (fProviderType == AuthV4.ProviderType.AUTO)) {
            LoggerImpl.wB(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider.")
                    , null, fApiName, listener);
            return;
        }

        // Set only after every check has passed; onSignInFinish clears it when the chosen path
        // reports.
        this.isInProgressSign = true;
        switch (fProviderType) {
            case GUEST: {
                this.internalSignInGuest(fApiName, listener);
                break;
            }
            case AUTO: {
                this.internalSignInPlayer(fApiName, listener);
                break;
            }
            default: {
                this.signInProvider(fApiName, fProviderType, listener);
                break;
            }
        }
    }

    /**
     * On success the new player is persisted, becomes current and is reported. Error -12 shows the
     * response's blacklist dialog and reports its result with no player. Any other failure clears
     * the current player before reporting.
     */
    private void internalSignInGuest (final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalSignInGuest");

        AuthV4Network.getInstance().authSignIn(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                AuthV4Network.ResponseAuthSignIn responseAuthSignIn = new AuthV4Network.ResponseAuthSignIn(response);
                if (responseAuthSignIn.isSuccess()) {
                    final String playerInfoJson = responseAuthSignIn.playerInfo.serialize();

                    // Persisted before currentPlayer changes, so a restart after this point
                    // resumes the player through AUTO.
                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                    Property.getInstance().writeProperties();

                    currentPlayer = responseAuthSignIn.playerInfo;
                    onSignInFinish(new ResultAPI(), currentPlayer, fApiName, listener);
                } else if (responseAuthSignIn.result.errorCode == -12) {
                    responseAuthSignIn.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(final ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            onSignInFinish(resultCallback, null, fApiName, listener);
                        }
                    });
                } else {
                    currentPlayer = null;
                    onSignInFinish(responseAuthSignIn.result, currentPlayer, fApiName, listener);
                }
            }
        });
    }

    /**
     * Resumes the stored session on the server. Outcomes match the guest path, except that the
     * blacklist result carries currentPlayer as it stands.
     */
    private void internalSignInPlayer (final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalSignInPlayer");

        AuthV4Network.getInstance().authSignInPlayer(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                AuthV4Network.ResponseAuthSignInPlayer responseAuthSignIn = new AuthV4Network.ResponseAuthSignInPlayer(response);
                if (responseAuthSignIn.isSuccess()) {
                    final String playerInfoJson = responseAuthSignIn.playerInfo.serialize();

                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                    Property.getInstance().writeProperties();

                    currentPlayer = responseAuthSignIn.playerInfo;
                    onSignInFinish(new ResultAPI(), currentPlayer, fApiName, listener);
                } else if (responseAuthSignIn.result.errorCode == -12) {
                    responseAuthSignIn.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            onSignInFinish(resultCallback, currentPlayer, fApiName, listener);
                        }
                    });
                } else {
                    currentPlayer = null;
                    onSignInFinish(responseAuthSignIn.result, currentPlayer, fApiName, listener);
                }
            }
        });
    }

    /**
     * Checks that neither a stored nor an in-memory player exists, finds the provider client and
     * runs its login. Only a login that yields a non-empty provider user id goes on to the server
     * sign-in.
     */
    private void signInProvider (final String fApiName, final AuthV4.ProviderType fProviderType, final AuthV4.AuthV4SignInListener listener) {
        final ProviderImpl provider;

        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // Checks both the stored and in-memory player, since either alone means a session exists.
        if ((playerInfo != null) || (currentPlayer != null)) {
            LoggerImpl.wB(AuthV4.TAG, "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.");
            this.onSignInFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist, "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.")
                    , null, fApiName, listener);
            return;
        }

        // No client exists for this provider type, so it is unsupported.
        provider = ProviderImpl.getInstance(fProviderType);
        if (provider == null) {
            String message = "[signIn] this provider type is invalid. : " + fProviderType;
            LoggerImpl.wB(AuthV4.TAG, message);
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4NotSupportedProviderType, message)
                    , null, fApiName, listener);
            return;
        }
        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                if (result.isSuccess()) {
                    // A successful login without a user id cannot be sent to the server, so it is
                    // reported as a response failure.
                    if (TextUtils.isEmpty(provider.getUserId())) {
                        onSignInFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "idp user id is empty.")
                                , null, fApiName, listener);
                        return;
                    }

                    internalSignInProvider(provider, fApiName, listener);
                } else {
                    onSignInFinish(result, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * On success the player is persisted first, then the provider profile is uploaded. Only when
     * the upload answers does currentPlayer change and the result go out, whatever the upload
     * result was. The failure branches also take the response's player as current before
     * reporting.
     */
    private void internalSignInProvider (final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalSignInProvider");

        AuthV4Network.getInstance().authSignInIDP(provider, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                final AuthV4Network.ResponseAuthSignInIDP responseAuthSignInIDP = new AuthV4Network.ResponseAuthSignInIDP(response);
                if (responseAuthSignInIDP.isSuccess()) {
                    String playerInfoJson = responseAuthSignInIDP.playerInfo.serialize();

                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                    Property.getInstance().writeProperties();

                    provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                        @Override
                        public void onProviderUploadProfileListener(ResultAPI result) {
                            currentPlayer = responseAuthSignInIDP.playerInfo;
                            onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                        }
                    });
                } else if (responseAuthSignInIDP.result.errorCode == -12) {
                    responseAuthSignInIDP.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            currentPlayer = responseAuthSignInIDP.playerInfo;
                            onSignInFinish(resultCallback, currentPlayer, fApiName, listener);
                        }
                    });
                } else {
                    currentPlayer = responseAuthSignInIDP.playerInfo;
                    onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                }
            }
        });
    }

    /**
     * Clears the session locally before logging out the providers, so no stored player remains
     * even if a provider logout fails. The listener always receives a success result once all
     * providers have answered.
     */
    public synchronized void signOut (final AuthV4.AuthV4SignOutListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null");
            return;
        }

        if (!this.isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[signOut] Need AuthV4 setup first");
            this.onSignOutFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first")
                    , fApiName, listener);
            return;
        }

        // A running sign operation refuses the sign-out instead of clearing state under it.
        if (this.isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[signOut] Sign is already in progress");
            this.onSignOutFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[signOut] Sign is already in progress")
                    , fApiName, listener);
            return;
        }

        this.isInProgressSign = true;

        // Memory and the stored JSON are cleared together, so no path can resume the old player.
        currentPlayer = null;
        Property.getInstance().setValue("authv4.player_info_json", "");
        Property.getInstance().writeProperties();

        ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI result) {
                // Cleared before onSignOutFinish, whose success branch re-registers push and
                // resets promotion and analytics.
                isInProgressSign = false;
                onSignOutFinish(new ResultAPI(), fApiName, listener);
            }
        });
    }
    // [end] sign

    // [start] connect
    public synchronized void connect (final AuthV4.ProviderType fProviderType, final AuthV4.AuthV4ConnectListener listener) {
        // Links one more provider account to the signed-in player. After the checks, the
        // provider's login runs first, and internalConnect asks the server to link the account.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.");
            return;
        }
        if (!this.isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] Need AuthV4 setup first.");
            this.onConnectFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[connect] Need AuthV4 setup first.")
                    , null, fApiName, listener);
            return;
        }
        if (fProviderType == null) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] ProviderType is null.");
            this.onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[connect] ProviderType is null.")
                    , null, fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] Sign is already in progress.");
            this.onConnectFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[connect] Sign is already in progress.")
                    , null, fApiName, listener);
            return;
        }
        // Connecting needs a current player; a stored but not yet resumed session does not count.
        if (currentPlayer == null) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] Need sign in first.");
            this.onConnectFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first.")
                    , null, fApiName, listener);
            return;
        }

        // A null providerInfoData counts as nothing linked, so that check passes.
        if ((currentPlayer.providerInfoData != null) && (currentPlayer.providerInfoData.get(fProviderType) != null)) {
            LoggerImpl.wB(AuthV4.TAG, "[connect] this provider type is already connected, disconnect first.");
            this.onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyConnected, "[connect] this provider type is already connected, disconnect first.")
                    , null, fApiName, listener);
            return;
        }

        final ProviderImpl provider;
        provider = ProviderImpl.getInstance(fProviderType);
        if (provider == null) {
            String message = "[connect] this provider type is invalid. : " + fProviderType;
            LoggerImpl.wB(AuthV4.TAG, message);

            // The flag was not set yet, so this only repeats its current value before reporting.
            this.isInProgressSign = false;
            this.onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, message)
                    , null, fApiName, listener);
            return;
        }

        // Set only after every check has passed; each outcome below, or in internalConnect, clears
        // it.
        this.isInProgressSign = true;
        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                if (result.isSuccess()) {
                    internalConnect(provider, fApiName, listener);
                } else {
                    isInProgressSign = false;
                    // The login failure is copied into a fresh result with the same error code,
                    // code and message.
                    ResultAPI resultAPI = new ResultAPI(result.errorCode, result.code, result.getMessage());
                    onConnectFinish(resultAPI, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * Asks the server to link the logged-in provider account. Success updates and persists the
     * player, uploads the profile and reports. Error -12 runs the blacklist dialog. Error -11
     * stores the owning player for conflict resolution. Every branch clears isInProgressSign
     * before reporting.
     */
    private void internalConnect (final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "internalConnect");

        AuthV4Network.getInstance().authConnect(provider, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                final AuthV4Network.ResponseAuthConnect responseAuthConnect = new AuthV4Network.ResponseAuthConnect(response);
                if (responseAuthConnect.isSuccess()) {
                    // A copy of the provider's account is added to the current player (a later
                    // login of the provider leaves it as it is), and the updated player JSON is
                    // persisted before the profile upload.
                    AuthV4.ProviderInfo own = provider.getMyProviderInfo(), providerInfo = new AuthV4.ProviderInfo();
                    providerInfo.providerType = own.providerType;
                    providerInfo.providerUserId = own.providerUserId;
                    providerInfo.providerAppId = own.providerAppId;
                    providerInfo.providerEmail = own.providerEmail;
                    // Stored under the provider's own type, which connect has already checked is
                    // not linked yet.
                    currentPlayer.providerInfoData.put(provider.getMyType(), providerInfo);
                    // Persisted before the profile upload, so the link survives even if the upload
                    // never answers.
                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                    Property.getInstance().writeProperties();

                    provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                        @Override
                        public void onProviderUploadProfileListener(ResultAPI result) {
                            isInProgressSign = false;
                            // Reports the server's result together with its conflict player, as
                            // the response carries it.
                            onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                        }
                    });
                } else if (responseAuthConnect.result.errorCode == -12) {
                    responseAuthConnect.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI resultCallback, ArrayList<AuthV4.AuthV4MaintenanceInfo> fMaintenanceInfo) {
                            isInProgressSign = false;
                            onConnectFinish(resultCallback, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                        }
                    });
                } else if (responseAuthConnect.result.errorCode == -11) {
                    // Conflict - return
                    recentConflictPlayerInfo = responseAuthConnect.conflictPlayerInfo;

                    // The conflict player is stored before reporting, so the caller can call
                    // selectConflict or showConflictSelection from inside its listener.
                    isInProgressSign = false;
                    onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                } else {
                    isInProgressSign = false;
                    onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                }
            }
        });
    }
    // [end] connect

    // [end] APIs


    /*
     * Disconnect Service for ProviderType
     */
    public synchronized void disconnect(final AuthV4.ProviderType providerType, final AuthV4.AuthV4DisconnectListener listener) {
		// Unlinks a built-in provider: first on the server, then locally with persistence, then
		// through the provider's own logout, and only then reports. Refusals return before
		// isInProgressSign is set.
		final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
        	LoggerImpl.eB(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.");
			return;
		}

		if (!this.isSetup) {
			String errLog = "[disconnect] Need AuthV4 setup first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, errLog), fApiName, listener);
			return;
		}

        if (providerType == null) {
			String errLog = "[disconnect] ProviderType is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog), fApiName, listener);
			return;
        }

        if (this.isInProgressSign) {
        	String errLog = "[disconnect] Sign is already in progress.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
            onDisconnectFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, errLog), fApiName, listener);
            return;
        }

        if (this.currentPlayer == null) {
        	String errLog = "[disconnect] Need sign in first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog), fApiName, listener);
			return;
		}

        // A provider that is not linked is refused before any network call.
        if (this.currentPlayer.providerInfoData == null || this.currentPlayer.providerInfoData.get(providerType) == null) {
        	String errLog = "[disconnect] this provider type is already disconnected, connect first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onDisconnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, errLog), fApiName, listener);
			return;
		}

        // Set after all checks; each outcome below clears it before reporting.
        this.isInProgressSign = true;

        // The user and app ids come from the stored provider entry, the same one the checks above
        // found.
        AuthV4Network.getInstance().authDisconnect(providerType, currentPlayer.providerInfoData.get(providerType).providerUserId, this.currentPlayer.providerInfoData.get(providerType).providerAppId, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResult) {
                final AuthV4Network.ResponseAuthDisconnect response = new AuthV4Network.ResponseAuthDisconnect(httpResult);
                if (response.isSuccess()) {
                    currentPlayer.providerInfoData.remove(providerType);
                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                    Property.getInstance().writeProperties();

                    ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);
                    if (providerImpl == null) {
                    	String errLog = "[disconnect] this provider type is invalid. : " + providerType;
						LoggerImpl.wB(AuthV4.TAG, errLog);
						isInProgressSign = false;
						ResultAPI result2 = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog);
						onDisconnectFinish(result2, fApiName, listener);
						return;
					}

					// The caller gets the server's disconnect result; the provider logout result
					// is not reported.
					providerImpl.logout(new ProviderImpl.ProviderLogoutListener() {
						@Override
						public void onProviderLogoutListener(ResultAPI result) {
							isInProgressSign = false;
							onDisconnectFinish(response.result, fApiName, listener);
						}
					});
                } else {
                    // -12 runs the blacklist dialog, and its result replaces the server's.
                    if (response.result.errorCode == -12) {
                        response.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> list) {
                            	isInProgressSign = false;
                            	onDisconnectFinish(result, fApiName, listener);
                            }
                        });
                    } else {
                    	isInProgressSign = false;
                    	onDisconnectFinish(response.result, fApiName, listener);
                    }
                }
            }
        });
	}

	/*
	 * Resolve Error Conflict
	 */
	public void selectConflict(final long selectedPlayerId, final AuthV4.AuthV4SignInListener listener) {
		// Resolves the last connect conflict by player id. Picking the current player's id binds
		// the conflicting account to it, and any other id switches to the conflicting account's
		// player. Example: current 100, conflict 200; 100 binds, while 200 (or any other value)
		// switches.
		String apiName = LoggerImpl.getCallMethodName(2);
        
        if (listener == null) {
        	String errLog = "[selectConflict] AuthV4SignInListener is null.";
            LoggerImpl.eB(AuthV4.TAG, errLog);
            return;
        }

		if (!this.isSetup) {
			String errLog = "[selectConflict] Need AuthV4 setup first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onSignInFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, errLog), null, apiName, listener);
			return;
		}

        if (this.isInProgressSign) {
        	String errLog = "[selectConflict] Sign is already in progress.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
            onSignInFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, errLog), null, apiName, listener);
            return;
        }

        if (this.currentPlayer == null) {
			String errLog = "[selectConflict] Need sign in first.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
			onSignInFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog), null, apiName, listener);
            return;
		}

		// Needs a recorded conflict player with at least one account.
		if (this.recentConflictPlayerInfo == null || recentConflictAccounts().isEmpty()) {
			String errLog = "[selectConflict] Conflict PlayerInfo is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog );
			onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog), null, apiName, listener);
			return;
		}

		AuthV4.ProviderInfo selectProviderInfo = null;
		// The first non-null account from recentConflictAccounts is the one moved or signed into;
		// built-in providers come before custom ones.
		for(AuthV4.ProviderInfo providerInfo : recentConflictAccounts()) {
			if(providerInfo != null) {
				selectProviderInfo = providerInfo;
				break;
			}
		}

		if(selectProviderInfo == null) {
			String errLog = "[selectConflict] Conflict ProviderInfo is null. ";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog), null, apiName, listener);
			return;
		}

		// Set before either branch; the bind path clears it through onSignInFinish, the switch
		// path clears it itself before signing in again.
		this.isInProgressSign = true;
		if(this.currentPlayer.playerId == selectedPlayerId) {
			// Bind
			internalSelectConflictBind(selectProviderInfo, apiName, listener);
		} else {
			// Switch
			internalSelectConflictSwitch(selectProviderInfo, apiName, listener);
		}
	}

	/**
	 * Moves the conflicting account onto the current player on the server, naming the conflicting
	 * player's id, then records it locally. Built-in providers go into providerInfoData, custom
	 * providers by name into customProviderInfoData. The conflict is cleared only on success.
	 */
	private void internalSelectConflictBind(final AuthV4.ProviderInfo conflictProviderInfo, final String apiName, final AuthV4.AuthV4SignInListener listener) {
    	LoggerImpl.iB(AuthV4.TAG, "internalSelectConflictBind");
		AuthV4Network.getInstance().authSelectIDP(
				conflictProviderInfo.getProviderName(),
				conflictProviderInfo.providerUserId,
				this.recentConflictPlayerInfo.playerId,
				new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResult) {
				// A transport failure gives a generic network error with no player; onSignInFinish
				// clears the busy flag.
				if (result.isFailure()) {
					ResultAPI lastResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
					onSignInFinish(lastResult, null, apiName, listener);
					return;
				}

				final AuthV4Network.ResponseAuthSelectIDP response = new AuthV4Network.ResponseAuthSelectIDP(httpResult);
				if (response.isSuccess()) {
					// A null providerType marks a custom provider, which is kept by name.
					if (conflictProviderInfo.providerType != null) {
						currentPlayer.providerInfoData.put(conflictProviderInfo.providerType, conflictProviderInfo);
					} else {
						currentPlayer.customProviderInfoData.put(conflictProviderInfo.providerName, conflictProviderInfo);
					}
					Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
					Property.getInstance().writeProperties();
					// Cleared only after the player is persisted, so a failure keeps the conflict
					// available for another attempt.
					recentConflictPlayerInfo = null;

					// A custom provider has no ProviderImpl, so there is no profile to upload and
					// the result goes out at once.
					ProviderImpl provider = conflictProviderInfo.providerType == null ? null : ProviderImpl.getInstance(conflictProviderInfo.providerType);
					if (provider != null) {
						provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
							@Override
							public void onProviderUploadProfileListener(ResultAPI resultAPI) {
								onSignInFinish(response.result, currentPlayer, apiName, listener);
							}
						});
					} else {
						onSignInFinish(response.result, currentPlayer, apiName, listener);
					}
				} else {
					// black list
					if (response.result.errorCode == -12) {
						response.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
							@Override
							public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> list) {
								onSignInFinish(result, null, apiName, listener);
							}
						});
					} else {
						// Other failures report the current player as it stands.
						onSignInFinish(response.result, currentPlayer, apiName, listener);
					}
				}
			}
		});
	}

	/**
	 * Switches to the conflicting player. Every provider linked to the current player, except the
	 * conflicting one's type, is logged out without waiting for the answers. The local session is
	 * then dropped, and the conflicting account signs in again: by provider type, or with the
	 * saved auth key for a custom provider.
	 */
	private void internalSelectConflictSwitch(final AuthV4.ProviderInfo conflictProviderInfo, final String apiName, final AuthV4.AuthV4SignInListener listener) {
		LoggerImpl.iB(AuthV4.TAG, "internalSelectConflictSwitch");
		Set<AuthV4.ProviderType> keys = this.currentPlayer.providerInfoData.keySet();
		for (AuthV4.ProviderType existProviderType : keys) {
			// The conflicting provider stays logged in because the sign-in below reuses it.
			if (existProviderType == conflictProviderInfo.providerType) {
				continue;
			}

			ProviderImpl provider = ProviderImpl.getInstance(existProviderType);
			// An unsupported linked provider stops the switch before the session is dropped.
			if (provider == null) {
				String errLog = "[internalSelectConflictSwitch] this provider type is invalid. : " + existProviderType;
				LoggerImpl.wB(AuthV4.TAG, errLog);
				onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog), null, apiName, listener);
				return;
			}

			provider.logout(new ProviderImpl.ProviderLogoutListener() {
				@Override
				public void onProviderLogoutListener(ResultAPI resultAPI) {

				}
			});
		}

		// The session is cleared before signing in, because signIn and signInWithAuthKey refuse
		// while a stored or current player exists.
		this.currentPlayer = null;
		Property.getInstance().setValue("authv4.player_info_json", "");
		Property.getInstance().writeProperties();
		recentConflictPlayerInfo = null;
		// Cleared last, because the sign-in calls below refuse while it is set.
		this.isInProgressSign = false;
		if (conflictProviderInfo.providerType == null) {
			signInWithAuthKey(recentConflictAuthKey, listener);
		} else {
			signIn(conflictProviderInfo.providerType, listener);
		}
	}

	/*
	 * Resolve Error Conflict
	 */
	public void resolveConflict(final AuthV4.AuthV4ResolveConflictListener listener) {
		// Abandons the conflict. It logs the conflicting account's provider out (custom providers
		// have none), clears the conflict and reports success whatever the logout answered. The
		// current player stays signed in, and every answer is posted to the main thread.
		LoggerImpl.iB(AuthV4.TAG, "resolveConflict");
		LoggerImpl.getCallMethodName(2);
        
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.");
            return;
        }

		if (!this.isSetup) {
			String errLog = "[resolveConflict] Need AuthV4 setup first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

        if (this.isInProgressSign) {
			String errLog = "[resolveConflict] Sign is already in progress.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
            return;
        }

        if (this.currentPlayer == null) {
			String errLog = "[resolveConflict] Need sign in first.";
            LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
            return;
		}

		if (this.recentConflictPlayerInfo == null || recentConflictAccounts().isEmpty()) {
			String errLog = "[resolveConflict] Conflict PlayerInfo is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

		AuthV4.ProviderInfo conflictProviderInfo = null;
		for(AuthV4.ProviderInfo providerInfo : recentConflictAccounts()) {
			if(providerInfo != null) {
				conflictProviderInfo = providerInfo;
				break;
			}
		}

		if(conflictProviderInfo == null) {
			String errLog = "[resolveConflict] Conflict ProviderInfo is null. ";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

		// A null type means a custom-provider account, handled by logoutConflictProvider without a
		// client.
		final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;

		this.isInProgressSign = true;
		// Only a built-in type without a client is an error; a custom provider goes on with a null
		// client.
		ProviderImpl providerImpl = conflictProviderType == null ? null : ProviderImpl.getInstance(conflictProviderType);
		if (providerImpl == null && conflictProviderType != null) {
			final String errLog = "[resolveConflict] this provider type is invalid. : " + conflictProviderType;
			LoggerImpl.wB(AuthV4.TAG, errLog);
			this.isInProgressSign = false;
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errLog);
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onAuthV4ResolveConflict(result);
				}
			});
			return;
		}

		logoutConflictProvider(providerImpl, new ProviderImpl.ProviderLogoutListener() {
			@Override
			public void onProviderLogoutListener(ResultAPI result) {
				LoggerImpl.wB(AuthV4.TAG, "[resolveConflict] " + conflictProviderType + " logout: " + result);
				// The conflict is cleared after the logout, so a second resolveConflict made
				// meanwhile finds isInProgressSign set instead.
				recentConflictPlayerInfo = null;
				isInProgressSign = false;

				final String log = "[resolveConflict] " + conflictProviderType + " Success";
				LoggerImpl.wB(AuthV4.TAG, log);
				final ResultAPI success = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, log);
				Android.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onAuthV4ResolveConflict(success);
					}
				});
			}
		});
	}
	
	/** The conflict player's accounts: its providers', then its custom providers' (connectWithAuthKey). */
	private List<AuthV4.ProviderInfo> recentConflictAccounts() {
		// Callers check recentConflictPlayerInfo first. The list can hold null values, which every
		// caller skips.
		List<AuthV4.ProviderInfo> accounts = new ArrayList<>(recentConflictPlayerInfo.providerInfoData.values());
		accounts.addAll(recentConflictPlayerInfo.customProviderInfoData.values());
		return accounts;
	}

	/** Logs the conflict account's provider out; a custom provider's account has none and is done at once. */
	private static void logoutConflictProvider(ProviderImpl provider, ProviderImpl.ProviderLogoutListener listener) {
		if (provider != null) {
			provider.logout(listener);
		} else {
			listener.onProviderLogoutListener(new ResultAPI());
		}
	}

	public boolean isAutoSignIn() { return this.isAutoSignIn; }

	/**
	 * The in-memory player. The stored JSON can hold a player while this is null (before an AUTO
	 * sign-in), which is why the sign-in paths check both.
	 */
	public AuthV4.PlayerInfo getPlayerInfo() { return this.currentPlayer; }

	public boolean isSetup() { return this.isSetup; }

	/**
	 * Fetches profiles for the given ids. If the current player's id is among them, its name and
	 * image are refreshed and persisted before the listener hears. Example: ids [5, 9] with
	 * current player 9 updates player 9 and returns both profiles.
	 */
	public void getProfile(final ArrayList<Long> playerIds, final AuthV4.AuthV4GetProfileListener listener) {
		final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
			String errLog = "[getProfile] AuthV4GetProfileListener is null";
			LoggerImpl.eB(AuthV4.TAG, errLog);
            return;
        }

		if (!this.isSetup) {
			String errLog = "[getProfile] Need AuthV4 setup first";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, errLog);
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					listener.onAuthV4GetProfile(result, null);
				}
			});
			return;
		}

		if (this.currentPlayer == null) {
			String errLog = "[connect] Need sign in first.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			// Called directly rather than posted, so this one refusal runs on the caller's thread.
			listener.onAuthV4GetProfile(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errLog), null);
			return;
		}

        if (playerIds == null) {
            String errLog = "[getProfile] player id list is null.";
			LoggerImpl.wB(AuthV4.TAG, errLog);
			final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidPlayeridList, errLog);
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					listener.onAuthV4GetProfile(result, null);
				}
			});
			return;
        }
		
		// An empty list is passed to the server as is; only null is refused above.
		ProfileNetwork.getInstance().getPlayer(playerIds, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResult) {
				if (result.isFailure()) {
					mainLooperHandler.post(new Runnable() {
						@Override
						public void run() {
							ResultAPI lastResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
							LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, lastResult.toString());
							listener.onAuthV4GetProfile(lastResult, null);
						}
					});
					return;
				}

				final ProfileNetwork.ResponseGetPlayer response = new ProfileNetwork.ResponseGetPlayer(httpResult);
				if (response.isSuccess() == false) {
					mainLooperHandler.post(new Runnable() {
						@Override
						public void run() {
							LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, response.result.toString());
							listener.onAuthV4GetProfile(response.result, null);
						}
					});
					return;
				}

				// The first profile with the current player's id updates it; the others are only
				// returned.
				if (AuthV4Impl.this.currentPlayer != null && response.isSuccess() && response.profileInfoList != null) {
					for (AuthV4.ProfileInfo profileInfo : response.profileInfoList) {
						if (AuthV4Impl.this.currentPlayer.playerId == profileInfo.playerId) {
							AuthV4Impl.this.currentPlayer.playerName = profileInfo.playerName;
							AuthV4Impl.this.currentPlayer.playerImageUrl = profileInfo.playerImageUrl;
							String userInfoJson = AuthV4Impl.this.currentPlayer.serialize();
							Property.getInstance().setValue("authv4.player_info_json", userInfoJson);
							Property.getInstance().writeProperties();
							break;
						}
					}
				}

				// The listener receives the full list, including the current player's profile.
				mainLooperHandler.post(new Runnable() {
					@Override
					public void run() {
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, response.result.toString());
						listener.onAuthV4GetProfile(response.result, response.profileInfoList);
					}
				});
			}
		});
	}




    /**
     * Shows the server's provider-picker page in a web dialog, posting device details and the
     * stored agreement data. The page answers with a scheme whose "idp" query parameter names the
     * provider, and signIn runs with it. An empty scheme means the dialog was closed.
     */
    public void showSignIn(final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] Need AuthV4 setup first");
            this.onSignInFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                    "[showSignIn] Need AuthV4 setup first"), null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] Sign is already in progress");
            this.onSignInFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                    "[showSignIn] Sign is already in progress"), null, fApiName, listener);
            return;
        }

        // Refused if either the stored or the in-memory player exists, as in signInProvider.
        if (AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json")) != null ||
                currentPlayer != null) {
            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.");
            this.onSignInFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist,
                            "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."), null,
                    fApiName, listener);
            return;
        }

        // Held while the page is open, so other sign calls are refused until the user chooses.
        this.isInProgressSign = true;

        final String did = Property.getInstance().getValue("authv4.did");
        JSONObjectCI postData = new JSONObjectCI();
        JSONArray agreementData = null;
        // Unparseable agreement data is only logged, and the request goes on with a null
        // agreement.
        String agreedDataJson = Property.getInstance().getValue("authv4.agreement_agreed_data");

        try {
            if (!TextUtils.isEmpty(agreedDataJson)) {
                agreementData = new JSONArray(agreedDataJson);
            }
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        try {
            postData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            postData.put("did", AuthV4Network.checkNull(did));
            postData.put("sdk_version", AuthV4Network.checkNull("4.11.5.2"));
            postData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            postData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            postData.put("os", "A");
            postData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            postData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            postData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

            // With no usable agreement data, an explicit JSON null is posted instead of leaving
            // the key out.
            if (agreementData != null) {
                postData.put("agreement", agreementData);
            } else {
                postData.put("agreement", JSONObject.NULL);
            }
        } catch (Exception e) {
            String msg = "[showSignIn] invalid post data. " + e.toString();
            LoggerImpl.wB(AuthV4.TAG, msg);
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, msg),
                    null, fApiName, listener);
            return;
        }



        final AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/idp",
                postData.toString(), "hive", "signin", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String scheme) {
                        LoggerImpl.dB(AuthV4.TAG, "showSignIn scheme: " + scheme);

                        // An empty scheme is a cancel; onSignInFinish clears the busy flag.
                        if (TextUtils.isEmpty(scheme)) {
                            LoggerImpl.wB(AuthV4.TAG, "[showSignIn] webView select error (canceled)");
                            ResultAPI result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog,
                                    "[showSignIn] webView select error (canceled)");
                            onSignInFinish(result, null, fApiName, listener);
                            return;
                        }

                        try {
                            Uri webViewResultUri = Uri.parse(scheme);
                            // An unknown or missing "idp" value gives a null type, which is thrown
                            // and reported as an unsupported provider.
                            AuthV4.ProviderType providerType = AuthV4.ProviderType.getProviderType(webViewResultUri.getQueryParameter("idp"));

                            LoggerImpl.dB(AuthV4.TAG, "showSignIn providerType: " + providerType);

                            if (providerType == null) {
                                throw new Exception("provider type is null");
                            }

                            // Cleared right before signIn, which would otherwise refuse with
                            // AuthV4InProgress.
                            isInProgressSign = false;

                            signIn(providerType, listener);
                        } catch (Exception e) {
                            String msg = "[showSignIn] webView scheme parse error: " + scheme
                                    + " Exception: " + e.toString();

                            LoggerImpl.wB(AuthV4.TAG, msg);

                            ResultAPI result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4NotSupportedProviderType, msg);
                            onSignInFinish(result, null, fApiName, listener);
                        }
                    }

                    @Override
                    public void onReceivedError(int errorCode, String description, String failingUrl) {
                        String msg = "[showSignIn] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl;
                        LoggerImpl.d(AuthV4.TAG, msg);
                        LoggerImpl.dR(AuthV4.TAG, "[showSignIn] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl.length());

                        // A page load error is reported as a network-class failure with the
                        // failing URL in the message.
                        ResultAPI result = new ResultAPI(ResultAPI.NETWORK,
                                ResultAPI.Code.AuthV4WebviewDialogError, msg);

                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        onSignInFinish(result, null, fApiName, listener);
                    }
                });

        dialog.show();
    }

    /**
     * Shows the server's conflict page using the caller's display data. Each map is matched to a
     * player by its "player_id", so the order of the two arguments does not matter. The matches
     * choose the page: both gives "bs", only current gives "bind", only conflicting gives
     * "switch", and neither is an error. Example: current 100, conflict 200, first map id 200,
     * second null gives "switch".
     */
    public void showConflictSelection(Map<String, Object> currentPlayerData, Map<String, Object> conflictPlayerData, final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Need AuthV4 setup first");
            this.onSignInFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                    "[showConflictSelection] Need AuthV4 setup first"), null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Sign is already in progress");
            this.onSignInFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                    "[showConflictSelection] Sign is already in progress"), null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Need sign in first.");
            this.onSignInFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn,
                    "[showConflictSelection] Need sign in first."), null, fApiName, listener);
            return;
        }

        // Needs the player recorded by a -11 connect result.
        if (recentConflictPlayerInfo == null) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Conflict PlayerInfo is null.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict PlayerInfo is null."), null, fApiName, listener);
            return;
        }

        // Both maps missing is refused early; one missing is allowed and picks bind or switch
        // below.
        if (currentPlayerData == null && conflictPlayerData == null ) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] currentPlayerData, conflictPlayerData is null.");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] currentPlayerData, conflictPlayerData is null."), null, fApiName, listener);
            return;
        }

        // first non-null provider of the conflicting player
        AuthV4.ProviderInfo conflictProviderInfo = null;
        // Which entry counts as the first non-null one follows the iteration order of
        // providerInfoData, then customProviderInfoData; only its provider type is used, for the
        // logout on cancel.
        for(AuthV4.ProviderInfo providerInfo : recentConflictAccounts()) {
            if (providerInfo != null) {
                conflictProviderInfo = providerInfo;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Conflict ProviderInfo is null. ");
            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict ProviderInfo is null. "), null, fApiName, listener);
            return;
        }

        // Kept for the logout when the page is cancelled; null means a custom provider, which
        // needs no logout.
        final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;

        // Held while the page is open; each outcome clears it through onSignInFinish, or before
        // selectConflict.
        this.isInProgressSign = true;

        final String did = Property.getInstance().getValue("authv4.did");

        JSONObjectCI postData = new JSONObjectCI();


        JSONObject currentPlayerInfo = null;
        JSONObject conflictPlayerInfo = null;

        try {
            if (currentPlayerData != null) {
                // player_id may be any Number (a JSON map holds an Integer for a small id). A
                // missing key or a non-number throws; both land in the catch below as
                // AuthV4JsonException.
                long playerId = ((Number) currentPlayerData.get("player_id")).longValue();

                if (currentPlayer.playerId == playerId) {
                    currentPlayerInfo = (JSONObject) Android.mapToJSON(currentPlayerData);
                } else {
                    // A map whose id matches neither player is dropped, which can leave both sides
                    // empty and fail below.
                    if (recentConflictPlayerInfo.playerId == playerId)
                        conflictPlayerInfo = (JSONObject) Android.mapToJSON(currentPlayerData);
                }
            }

            if (conflictPlayerData != null) {
                long playerId = ((Number) conflictPlayerData.get("player_id")).longValue();
                if (currentPlayer.playerId == playerId) {
                    currentPlayerInfo = (JSONObject) Android.mapToJSON(conflictPlayerData);
                } else {
                    if (recentConflictPlayerInfo.playerId == playerId)
                        conflictPlayerInfo = (JSONObject) Android.mapToJSON(conflictPlayerData);
                }
            }

            postData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            postData.put("did", AuthV4Network.checkNull(did));
            postData.put("sdk_version", AuthV4Network.checkNull("4.11.5.2"));
            postData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            postData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            postData.put("os", "A");
            postData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            postData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            postData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));


            if (currentPlayerInfo != null && conflictPlayerInfo != null) {
                postData.put("view_id", AuthV4Network.checkNull("bs"));
            }
            else if (currentPlayerInfo != null && conflictPlayerInfo == null) {
                postData.put("view_id", AuthV4Network.checkNull("bind"));
            }
            else if (currentPlayerInfo == null && conflictPlayerInfo != null) {
                postData.put("view_id", AuthV4Network.checkNull("switch"));
            }
            else {
                throw new Exception("currentPlayerData and conflictPlayerData are invaild.");
            }

            // The current player's data goes first, then the conflicting player's.
            JSONArray dataArray = new JSONArray();

            if (currentPlayerInfo != null)
                dataArray.put(currentPlayerInfo);

            if (conflictPlayerInfo != null)
                dataArray.put(conflictPlayerInfo);

            postData.put("data", dataArray);

        } catch (Exception e) {
            // All data errors, including a missing or non-numeric player_id, are reported as
            // AuthV4JsonException.
            String msg = "[selectLogin] invalid post data: " + e.toString();

            LoggerImpl.wB(AuthV4.TAG, msg);

            this.onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, msg), null, fApiName, listener);

            return;
        }

        final AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/selectidp",
                postData.toString(), "hive", "selectidp", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String scheme) {
                        LoggerImpl.dB(AuthV4.TAG, "selectLogin scheme: " + scheme);

                        // Closing the page counts as declining: the conflicting provider is logged
                        // out, the conflict is cleared and a cancel is reported.
                        if (TextUtils.isEmpty(scheme)) {
                            //로그아웃
                            ProviderImpl provider = conflictProviderType == null ? null : ProviderImpl.getInstance(conflictProviderType);

                            // A built-in type without a client cannot be logged out, so an error
                            // is reported and the conflict is kept.
                            if (provider == null && conflictProviderType != null) {
                                String msg = "[selectLogin] this provider type is invalid. : " +
                                        String.valueOf(conflictProviderType);

                                LoggerImpl.wB(AuthV4.TAG, msg);

                                ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, msg);
                                onSignInFinish(result, null, fApiName, listener);
                                return;
                            }

                            logoutConflictProvider(provider, new ProviderImpl.ProviderLogoutListener() {
                                @Override
                                public void onProviderLogoutListener(ResultAPI logoutResult) {
                                    LoggerImpl.wB(AuthV4.TAG, String.valueOf(conflictProviderType) + " logout: " + logoutResult);

                                    recentConflictPlayerInfo = null;

                                    LoggerImpl.wB(AuthV4.TAG, "[selectLogin] webView select error (canceled)");
                                    ResultAPI result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog,
                                            "[selectLogin] webView select error (canceled)");
                                    onSignInFinish(result, null, fApiName, listener);
                                }
                            });
                            return;
                        }

                        try {
                            Uri webViewResultUri = Uri.parse(scheme);

                            String action = webViewResultUri.getQueryParameter("action");

                            // "success" carries the chosen player id for selectConflict to bind or
                            // switch. A missing or non-numeric "playerid" makes parseLong throw,
                            // which is reported as an invalid selection.
                            if (TextUtils.equals(action, "success")) {
                                String playerIdStr = webViewResultUri.getQueryParameter("playerid");

                                // Cleared just before selectConflict, which refuses while it is
                                // set.
                                isInProgressSign = false;
                                selectConflict(Long.parseLong(playerIdStr), listener);
                            }
                            else if (TextUtils.equals(action, "cancel")) {
                                //로그아웃
                                ProviderImpl provider = conflictProviderType == null ? null : ProviderImpl.getInstance(conflictProviderType);

                                if (provider == null && conflictProviderType != null) {
                                    String msg = "[selectLogin] this provider type is invalid. : " +
                                            String.valueOf(conflictProviderType);

                                    LoggerImpl.wB(AuthV4.TAG, msg);

                                    ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, msg);
                                    onSignInFinish(result, null, fApiName, listener);
                                    return;
                                }

                                logoutConflictProvider(provider, new ProviderImpl.ProviderLogoutListener() {
                                    @Override
                                    public void onProviderLogoutListener(ResultAPI logoutResult) {
                                        LoggerImpl.wB(AuthV4.TAG, String.valueOf(conflictProviderType) + " logout: " + logoutResult);

                                        recentConflictPlayerInfo = null;

                                        LoggerImpl.wB(AuthV4.TAG, "[selectLogin] webView scheme canceled");
                                        ResultAPI result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog,
                                                "[selectLogin] webView scheme canceled");
                                        onSignInFinish(result, null, fApiName, listener);
                                    }
                                });
                                return;
                            }
                            else {
                                // Any action other than success or cancel is an invalid selection,
                                // and the conflict is kept.
                                String msg = "[selectLogin] webView scheme (action) parse error: " + action;
                                LoggerImpl.wB(AuthV4.TAG, msg);

                                ResultAPI result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidSigninSelection, msg);
                                onSignInFinish(result, null, fApiName, listener);
                            }
                        } catch (Exception e) {
                            String msg = "[selectLogin] webView scheme parse error: " + scheme ;

                            LoggerImpl.wB(AuthV4.TAG, msg);

                            ResultAPI result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidSigninSelection, msg);
                            onSignInFinish(result, null, fApiName, listener);
                        }
                    }

                    @Override
                    public void onReceivedError(int errorCode, String description, String failingUrl) {
                        String msg = "[selectLogin] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl;
                        LoggerImpl.d(AuthV4.TAG, msg);
                        LoggerImpl.dR(AuthV4.TAG, "[selectLogin] webView Error : errorCode : " + errorCode
                                + " decsription : " + description + " failingURL : " + failingUrl.length());

                        ResultAPI result = new ResultAPI(ResultAPI.NETWORK,
                                ResultAPI.Code.AuthV4WebviewDialogError, msg);

                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        onSignInFinish(result, null, fApiName, listener);
                    }
                });

        dialog.show();
    }

    /**
     * Opens the profile page for playerId in a web dialog. When a HIVE account is linked and no
     * hive session is stored, a session is fetched first. isMe is true only when that fetch stored
     * a new session, and it makes the page close trigger a getProfile refresh.
     */
    public void showProfile(final long playerId, final AuthV4.AuthV4ShowProfileListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            LoggerImpl.wB(AuthV4.TAG, "[showProfile] Need AuthV4 setup first");
            final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                    "[showProfile] Need AuthV4 setup first");

            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
            return;
        }

        // Ids of 0 or below are refused before any network call.
        if (playerId <= 0) {
            String msg = "[AuthV4] invalid player id - " + playerId;

            LoggerImpl.wB(AuthV4.TAG, msg);

            final ResultAPI result = new ResultAPI(-1,
                    ResultAPI.Code.AuthV4InvalidParamPlayerID, msg);

            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
            return;
        }


        // Showing any profile requires a signed-in player, whose token is posted to the page.
        if (currentPlayer != null) {
            AuthV4.ProviderInfo hiveProviderInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);

            String hiveSession = Property.getInstance().getValue("authv4.hive_session");

            // A session is fetched only when a HIVE account is linked and none is stored;
            // otherwise the page opens at once.
            if ( hiveProviderInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                        if (result.isFailure()) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final ResultAPI result = new ResultAPI(ResultAPI.NETWORK,
                                            ResultAPI.Code.AuthV4NetworkError, "");
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                    listener.onAuthV4ShowProfile(result);
                                }
                            });
                            return;
                        }

                        MembershipNetwork.ResponseGetSession sessionResult =
                                new MembershipNetwork.ResponseGetSession(response);

                        // An unsuccessful session answer still opens the page, with isMe false and
                        // no session stored.
                        if (sessionResult.isSuccess() && !TextUtils.isEmpty(sessionResult.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", sessionResult.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", sessionResult.member);
                            Property.getInstance().writeProperties();

                            internalShowProfile(fApiName, playerId, true, listener);
                        }
                        else {
                            internalShowProfile(fApiName, playerId, false, listener);
                        }
                    }
                });
            }
            else {
                internalShowProfile(fApiName, playerId, false, listener);
            }
        }
        else {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.wB(AuthV4.TAG, "[showConflictSelection] Need sign in first.");
                    final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn,
                            "[showConflictSelection] Need sign in first.");
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
        }

    }


	/**
	 * Builds the page request inside a posted runnable, so currentPlayer is read on the main
	 * thread and must still be signed in when the runnable runs.
	 */
	private void internalShowProfile(final String fApiName, long playerId, final boolean isMe, final AuthV4.AuthV4ShowProfileListener listener) {
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				String did = Property.getInstance().getValue("authv4.did");
				// Without a HIVE account the user id is posted as checkNull(null).
				AuthV4.ProviderInfo pi = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
				String userId = null;
				if(pi != null)
					userId = pi.providerUserId;
				String sessionKey = Property.getInstance().getValue("authv4.hive_session");
				JSONObject postData = new JSONObjectCI();
				try {
					postData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
					postData.put("did", AuthV4Network.checkNull(did));
					postData.put("sdk_version", AuthV4Network.checkNull("4.11.5.2"));
					postData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
					postData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
					postData.put("os", "A");
					postData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
					postData.put("country", AuthV4Network.checkNull(Android.getCountry()));
					postData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
					// The player id and token are the signed-in player's, whichever profile the
					// URL shows.
					postData.put("player_id", currentPlayer.playerId);
					postData.put("authorization", AuthV4Network.checkNull(currentPlayer.playerToken));
					postData.put("user_id", AuthV4Network.checkNull(userId));
					postData.put("session_key", AuthV4Network.checkNull(sessionKey));
					postData.put("is_ingame", "Y");
				} catch (Exception e) {
					String message = "[showProfile] invalid post data. " + e.toString();
					LoggerImpl.wB(AuthV4.TAG, message);
					final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message);
					mainLooperHandler.post(new Runnable() {
						@Override
						public void run() {
							LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
							listener.onAuthV4ShowProfile(result);
						}
					});
					return;
				}
				String post = postData.toString();
				// The viewed player's id is appended to the profile URL; the close button is the
				// circle style.
				AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(), UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_WEB) + "/v4/view/profile/information/" + playerId, post, "", "", AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE, new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
					@Override
					public void onWebViewFinish(String message) {
						String apilog = "[showProfile] webView finish: " + message;
						LoggerImpl.dB(AuthV4.TAG, apilog);
						// When the page closes after a fresh session, the player's profile is
						// refetched so name and image changes reach currentPlayer. The refetch
						// result is only logged, and success is reported either way.
						if(isMe) {
							ArrayList<Long> playerIds = new ArrayList<Long>();
							playerIds.add(playerId);
							getProfile(playerIds, new AuthV4.AuthV4GetProfileListener() {
								@Override
								public void onAuthV4GetProfile(ResultAPI result, ArrayList<AuthV4.ProfileInfo> profileInfoData) {
									LoggerImpl.dB(AuthV4.TAG, "[showProfile] getProfile me: " + result.toString());
									final ResultAPI finalResult = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, apilog);
									mainLooperHandler.post(new Runnable() {
										@Override
										public void run() {
											LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
											listener.onAuthV4ShowProfile(finalResult);
										}
									});
								}
							});
						} else {
							final ResultAPI finalResult = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, apilog);
							mainLooperHandler.post(new Runnable() {
								@Override
								public void run() {
									LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
									listener.onAuthV4ShowProfile(finalResult);
								}
							});
						}
					}

					@Override
					public void onReceivedError(int errorCode, String description, String url) {
						String apilog = "[showProfile] webView Error : errorCode : "+errorCode+" decsription : "+description+" failingURL : "+url;
						LoggerImpl.d(AuthV4.TAG, apilog);
						LoggerImpl.dR(AuthV4.TAG, "[showProfile] webView Error : errorCode : "+errorCode+" decsription : "+description+" failingURL : "+url.length());
						// A page load error is the only failure the page itself reports; closing
						// the page counts as success.
						final ResultAPI result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, apilog);
						mainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
								listener.onAuthV4ShowProfile(result);
							}
						});
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * <pre>
	 * cafe page open. 
	 * </pre>
	 * 
	 * @param listener AuthV4ShowCafeListener. 
	 */
	public void showCafe(AuthV4.AuthV4ShowCafeListener listener) {
		// Opens the cafe page. When a HIVE account is linked and no member session is stored, a
		// session is fetched first. A transport failure reports a network error, while an
		// unsuccessful answer still opens the page without a session.
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showCafe] AuthV4ShowCafeListener is null");
			return;
		}
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showCafe] Need AuthV4 setup first.");
			final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showCafe] Need AuthV4 setup first.");
			final AuthV4.AuthV4ShowCafeListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4ShowCafe(result);
				}
			});
			return;
		}

		AuthV4.ProviderInfo pi = null;
		if(currentPlayer != null)
			pi = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
		// The member session, not the hive session, decides whether a fetch is needed.
		String session = Property.getInstance().getValue("authv4.hive_member_session");
		if(pi != null && TextUtils.isEmpty(session)) {
			final AuthV4.AuthV4ShowCafeListener finalListener = listener;
			MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
					if(result.isFailure()) {
						mainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								ResultAPI failResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
								LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, failResult.toString());
								listener.onAuthV4ShowCafe(failResult);
							}
						});
						return;
					}

					MembershipNetwork.ResponseGetSession sessionData = new MembershipNetwork.ResponseGetSession(response);
					if(sessionData.isSuccess() && !TextUtils.isEmpty(sessionData.hiveSession)) {
						Property.getInstance().setValue("authv4.hive_session", sessionData.hiveSession);
						Property.getInstance().setValue("authv4.hive_member_session", sessionData.member);
						Property.getInstance().writeProperties();
					}
					internalShowCafe(fApiName, finalListener);
				}
			});
		} else {
			internalShowCafe(fApiName, listener);
		}
	}

	/**
	 * The member session, when present, goes into the header as "peppermint" along with vid_type
	 * "v4", and HiveGraph.restoreCookie receives that header map. The dialog's own result is not
	 * passed on; the listener always gets success when the page closes.
	 */
	private void internalShowCafe(final String fApiName, final AuthV4.AuthV4ShowCafeListener listener) {
		// Get support url information. 
		String urlString = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);
		// The cafe page is the SOCIAL_WEB_CN base URL plus "/cafe".
		final String url = urlString + "/cafe";
		final String session = Property.getInstance().getValue("authv4.hive_member_session");
		HashMap<String, String> header = new HashMap<String, String>();
		if(!TextUtils.isEmpty(session)) {
			header.put("peppermint", session);
		}
		header.put("vid_type", "v4");
		HiveGraph.restoreCookie(header);
		Android.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final SocialDialog webView = new SocialDialog(url, true, new SocialHive.ShowHiveDialogListener() {
					@Override
					public void onShowHiveDialog(ResultAPI result) {
						ResultAPI apiResult = new ResultAPI();
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, apiResult.toString());
						listener.onAuthV4ShowCafe(apiResult);
					}
				});
				webView.show();
			}
		});
	}

	/**
	 * <pre>
	 * inquiry page open. 
	 * </pre>
	 * 
	 * @param listener AuthV4ShowInquiryListener. 
	 */
	public void showInquiry(AuthV4.AuthV4ShowInquiryListener listener) {
		// Same flow as showCafe, but it opens the customer-center page.
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null");
			return;
		}
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.");
			final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first.");
			final AuthV4.AuthV4ShowInquiryListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4ShowInquiry(result);
				}
			});
			return;
		}

		AuthV4.ProviderInfo pi = null;
		if(currentPlayer != null)
			pi = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
		String session = Property.getInstance().getValue("authv4.hive_member_session");
		if(pi != null && TextUtils.isEmpty(session)) {
			final AuthV4.AuthV4ShowInquiryListener finalListener = listener;
			MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
					if(result.isFailure()) {
						mainLooperHandler.post(new Runnable() {
							@Override
							public void run() {
								ResultAPI failResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
								LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, failResult.toString());
								listener.onAuthV4ShowInquiry(failResult);
							}
						});
						return;
					}

					MembershipNetwork.ResponseGetSession sessionData = new MembershipNetwork.ResponseGetSession(response);
					if(sessionData.isSuccess() && !TextUtils.isEmpty(sessionData.hiveSession)) {
						Property.getInstance().setValue("authv4.hive_session", sessionData.hiveSession);
						Property.getInstance().setValue("authv4.hive_member_session", sessionData.member);
						Property.getInstance().writeProperties();
					}
					internalShowInquiry(fApiName, finalListener);
				}
			});
		} else {
			internalShowInquiry(fApiName, listener);
		}
	}

	private void internalShowInquiry(final String fApiName, final AuthV4.AuthV4ShowInquiryListener listener) {
		// Get support url information.
		final String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.CUSTOMER_CENTER);
		// The session is read again here, so a session fetched just before is included.
		final String session = Property.getInstance().getValue("authv4.hive_member_session");
		HashMap<String, String> header = new HashMap<String, String>();
		if(!TextUtils.isEmpty(session)) {
			header.put("peppermint", session);
		}
		header.put("vid_type", "v4");
		HiveGraph.restoreCookie(header);
		Android.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final SocialDialog webView = new SocialDialog(url, true, new SocialHive.ShowHiveDialogListener() {
					@Override
					public void onShowHiveDialog(ResultAPI result) {
						ResultAPI apiResult = new ResultAPI();
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, apiResult.toString());
						listener.onAuthV4ShowInquiry(apiResult);
					}
				});
				webView.show();
			}
		});
	}

	/**
	 * <pre>
	 * show terms dialog
	 * </pre>
	 * 
	 * @param listener AuthV4ShowTermsListener. 
	 */
	public void showTerms(AuthV4.AuthV4ShowTermsListener listener) {
		// Opens the terms dialog hosted by HiveInternalActivity with the stored review URL;
		// dismissing it reports success. Only setup is checked, so no sign-in is needed.
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null");
			return;
		}
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.");
			final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.");
			final AuthV4.AuthV4ShowTermsListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4ShowTerms(result);
				}
			});
			return;
		}

		String reviewUrl = Property.getInstance().getValue("authv4.agreement_review_url");
		LoggerImpl.dB(AuthV4.TAG, "[showTerms] reviewUrl: " + reviewUrl);
		// TermsDialog is a DialogFragment, so HiveInternalActivity hosts it (action "TermsDialogV4",
		// which passes a missing or empty review URL on as "") and gives it this listener.
		final Intent intent = new Intent(HiveActivity.getRecentActivity(), HiveInternalActivity.class);
		intent.setAction("TermsDialogV4");
		intent.putExtra("reviewUrl", reviewUrl);
		final AuthV4.AuthV4ShowTermsListener finalListener = listener;
		// A second call replaces the first call's dismiss listener, so only the latest caller is
		// answered.
		showTermsDialogListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mainLooperHandler.post(new Runnable() {
					@Override
					public void run() {
						ResultAPI result = new ResultAPI();
						LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
						finalListener.onAuthV4ShowTerms(result);
					}
				});
			}
		};
		// The dismiss listener is set before the activity is started, so no dismissal can happen
		// without it.
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				HiveActivity.getRecentActivity().startActivity(intent);
			}
		});
	}
	
	/**
	 * <pre>
	 * show adult confirm dialog. 
	 * </pre>
	 * 
	 * @param listener AuthV4AdultConfirmListener. 
	 */
	public void showAdultConfirm(AuthV4.AuthV4AdultConfirmListener listener) {
		// Needs setup, no running sign operation and a signed-in player. The dialog is built on
		// the calling thread with Configuration's context and shown on the main thread. Its result
		// goes to the listener directly, not posted.
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null");
			return;
		}

		// check initialize. 
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[showAdultConfirm] need setup first");
			final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first");
			final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4AdultConfirm(result);
				}
			});
			return;
		}

		// check "in progress sign in". 
		if (isInProgressSign == true) {
			LoggerImpl.wB(AuthV4.TAG, "[selectConflict] Sign is already in progress.");
			final ResultAPI result = new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[selectConflict] Sign is already in progress.");
			final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4AdultConfirm(result);
				}
			});
			return;
		}

		// need sign in first
		if (currentPlayer == null) {
			LoggerImpl.wB(AuthV4.TAG, "[selectConflict] Need sign in first.");
			final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first.");
			final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
					finalListener.onAuthV4AdultConfirm(result);
				}
			});
			return;
		}
		
		AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(Configuration.getContext(), currentPlayer, new Auth.AuthAdultConfirmListener() {
			@Override
			public void onAuthAdultConfirm(ResultAPI result) {
				LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
				final ResultAPI finalResult = result;
				final AuthV4.AuthV4AdultConfirmListener finalListener = listener;
				// Called on whatever thread the dialog answers on; this API does not post it.
				finalListener.onAuthV4AdultConfirm(finalResult);
			}
		});
		final AdultConfirmDialog finalDialog = adultConfirmDialog;
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				finalDialog.show();
			}
		});
	}
	
	/**
	 * <pre>
	 * Check whether the player is logged in to the specific provider. 
	 * </pre>
	 * 
	 * @param type provider type
	 * @param listener AuthV4CheckProviderListener. 
	 */
	public void checkProvider(AuthV4.ProviderType type, AuthV4.AuthV4CheckProviderListener listener) {
		// Logs in to the provider to learn which account the device holds, without changing the
		// player or any session state. A failed login is reported as
		// AuthV4ResponseFailCheckProvider with the login's message. Both outcomes pass along the
		// provider info the client holds after the attempt.
		final String fApiName = LoggerImpl.getCallMethodName(2);
		if (listener == null) {
			LoggerImpl.eB(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.");
			return;
		}

		// check initialize. 
		if (isSetup == false) {
			LoggerImpl.wB(AuthV4.TAG, "[checkProvider] Need AuthV4 setup first.");
			onCheckProviderFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first."), null, fApiName, listener);
			return;
		}
		
		// check input parameter
		if (type == null) {
			LoggerImpl.wB(AuthV4.TAG, "[checkProvider] ProviderType is null.");
			onCheckProviderFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null."), null, fApiName, listener);
			return;
		}

		// check valid provider type. 
		final ProviderImpl provider = ProviderImpl.getInstance(type);
		if (provider == null) {
			String message = "[checkProvider] this provider type is invalid. : " + type;
			LoggerImpl.wB(AuthV4.TAG, message);
			onCheckProviderFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4NotSupportedProviderType, message), null, fApiName, listener);
			return;
		}
		
		// login to provider.
		provider.login(new ProviderImpl.ProviderLoginListener() {
			@Override
			public void onProviderLoginListener(ResultAPI result) {
				if(result.isFailure()) {
					onCheckProviderFinish(new ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.getMessage()), provider.getMyProviderInfo(), fApiName, listener);
				} else {
					onCheckProviderFinish(result, provider.getMyProviderInfo(), fApiName, listener);
				}
			}
	    });
	}



    /**
     * Asks the server for current maintenance. With isShow and entries, the entries are shown in
     * turn, and the listener hears after the last is dismissed or at the first button action,
     * whose type becomes the result code. Otherwise the server's result and list are posted at
     * once.
     */
    public void checkMaintenance(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener){
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.");
            return;
        }
        if (isSetup == false) {
            LoggerImpl.wB(AuthV4.TAG, "[checkMaintenance] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Maintenance(result, null);
                }
            });
            return;
        }

        AuthV4Network.getInstance().provisionMaintenance(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // The funnel event is sent for every answer, including transport failures.
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP);
                if(result.isFailure()){
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final ResultAPI result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
                            listener.onAuthV4Maintenance(result, null);
                        }
                    });
                    return;
                }
                final AuthV4Network.ResponseProvisionMaintenance responseProvisionMaintenance = new AuthV4Network.ResponseProvisionMaintenance(response);
                if(responseProvisionMaintenance.isSuccess()){
                    // Entries are shown only when asked and present; an empty list is reported
                    // without a dialog.
                    if(isShow && (responseProvisionMaintenance.maintenanceInfoList != null && responseProvisionMaintenance.maintenanceInfoList.size() > 0)) {
                        MaintenanceDialog.OnDismissListener onDismissListener = new MaintenanceDialog.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                                        listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                                    }
                                });
                            }

                            @Override
                            public void onDismissWithButtonAction(DialogInterface dialog, final Auth.AuthMaintenanceActionType buttonAction) {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ResultAPI result;
                                        // The same action-to-code mapping as onMaintenanceFail,
                                        // but here it is only reported, not used to end setup.
                                        switch (buttonAction) {
                                            case OPEN_URL:
                                                result = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "");
                                                break;
                                            case EXIT:
                                                result = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "");
                                                break;
                                            case DONE:
                                                result = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "");
                                                break;
                                            case TIMEOVER:
                                                result = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "");
                                                break;
                                            default:
                                                result = new ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "");
                                                break;
                                        }
                                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                        listener.onAuthV4Maintenance(result, responseProvisionMaintenance.maintenanceInfoList);
                                    }
                                });
                            }
                        };
                        mainLooperHandler.post(createMaintenanceRunnable(0, responseProvisionMaintenance.maintenanceInfoList, onDismissListener));
                    }else{
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                                listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                            }
                        });
                    }
                }else{
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                            listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                        }
                    });
                }
            }
        });
    }
    /**
     * With isShow, the response's blacklist dialog runs first and its result is reported; without
     * it, the server's result is reported. Either way the list holds the blacklist entry when the
     * response has one and is empty otherwise.
     */
    public void checkBlacklist(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener){
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null");
            return;
        }
        if (isSetup == false) {
            LoggerImpl.wB(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first");
            final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Maintenance(result, null);
                }
            });
            return;
        }
        AuthV4Network.getInstance().blacklist(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                if(result.isFailure()){
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final ResultAPI result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "");
                            listener.onAuthV4Maintenance(result, null);
                        }
                    });
                    return;
                }
                final AuthV4Network.ResponseBlacklist responseBlacklist = new AuthV4Network.ResponseBlacklist(response);
                if(isShow) {
                    responseBlacklist.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(final ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList = new ArrayList<>();
                                    if(responseBlacklist.blacklistInfo != null)
                                        maintenanceInfoList.add(responseBlacklist.blacklistInfo);
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, responseBlacklist.result.toString());
                                    listener.onAuthV4Maintenance(result, maintenanceInfoList);
                                }
                            });
                        }
                    });
                }else{
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList = new ArrayList<>();
                            if(responseBlacklist.blacklistInfo != null)
                                maintenanceInfoList.add(responseBlacklist.blacklistInfo);
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, responseBlacklist.result.toString());
                            listener.onAuthV4Maintenance(responseBlacklist.result, maintenanceInfoList);
                        }
                    });
                }
            }
        });
    }
    /**
     * After a successful sign-in of a HIVE-linked player, asks the server for the GDPR policy.
     * When a policy page applies, it is shown with the provider user id posted. closeListener runs
     * on each outcome (transport failure, no policy, page finished or page error), which is what
     * lets the sign-in result reach the caller.
     */
    private void checkGDPRAgreement(final SimpleCallback closeListener) {
        AuthV4Network.getInstance().getPolicy(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                if (result.isFailure()) {
                    closeListener.onClose();
                    return;
                }
                final AuthV4Network.ResponseGetPolicy responsePolicy = new AuthV4Network.ResponseGetPolicy(response);
                // A policy page is shown only when the response succeeds, flags a policy and has a
                // URL.
                if (responsePolicy.isSuccess() == true && responsePolicy.isPolicy == true && !TextUtils.isEmpty(responsePolicy.url)) {
                    JSONObject postData = new JSONObjectCI();
                    try {
                        postData.put("uid", AuthV4Network.checkNull(responsePolicy.idpUserId));
                    } catch (Exception e) {
                        String logMessage = "[signIn] invalid post data. " + e.toString();
                        LoggerImpl.wB(AuthV4.TAG, logMessage);
                        closeListener.onClose();
                    }
                    String jsonPostData = postData.toString();
                    AuthV4WebViewDialog webDialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(), responsePolicy.url, jsonPostData, null, null, AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE, new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                        @Override
                        public void onWebViewFinish(String scheme) {
                            LoggerImpl.dB(AuthV4.TAG, "signIn scheme: " + scheme);
                            closeListener.onClose();
                        }

                        @Override
                        public void onReceivedError(int errorCode, String decsription, String failingURL) {
                            String logMessage = "[signIn] webView Error : errorCode : " + errorCode + " decsription : " + decsription + " failingURL : " + failingURL;
                            LoggerImpl.d(AuthV4.TAG, logMessage);
                            LoggerImpl.dR(AuthV4.TAG, "[singIn] webView Error : errorCode : " + errorCode + " decsription : " + decsription + " failingURL : " + failingURL.length());
                            closeListener.onClose();
                        }
                    });
                    webDialog.show();
                } else {
                    closeListener.onClose();
                }
            }
        }, "GDPR");
    }
    /**
     * A null listener is refused and the stored one is kept.
     */
    public void setProviderChangedListener(final AuthV4.AuthV4CheckProviderListener listener){
        if(listener == null){
            LoggerImpl.eB(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null");
            return;
        }
        checkProviderListener = listener;
    }

    /**
     * Signs out, then wipes persisted state (IAP transaction info, the IAP log sender, the whole
     * property file) and returns the setup and sign flags, the provider list, the player and the
     * conflict to their start. Setup must run again afterwards.
     */
    public void reset(){
        signOut(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                // If signOut refused (not set up or busy), the providers are logged out here
                // anyway, without waiting.
                if (result.isFailure())
                    ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(ResultAPI result) {

                        }
                    });
                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();
                // The property file is deleted after the sign-out already cleared the stored
                // player.
                Property.getInstance().deletePropertyFile();
                isAutoSignIn = false;
                isSetup = false;
                isInProgressSetup = false;
                isInProgressSign = false;
                isExecutedGetIDPList = false;
                isExecutedAgreement = false;
                appProviderTypeList = null;
                currentPlayer = null;
                recentConflictPlayerInfo = null;
            }
        });
    }

    /**
     * Maps friends' provider ids to player ids, for FACEBOOK and VK only. The client's friend ids
     * are split into batches of up to 100. A background thread waits for the client, requests each
     * batch in turn and merges the answers. The final result is delivered on that thread, not
     * posted.
     */
    public void getProviderFriendsList(final AuthV4.ProviderType providerType, final AuthV4.AuthV4ProviderFriendsListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.");
            return;
        }
        if (isSetup == false) {
            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onGetProviderFriendsList(result, providerType, null);
                }
            });
            return;
        }
        if (providerType == null) {
            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] ProviderType is null.");

            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[getProviderFriendsList] ProviderType is null.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onGetProviderFriendsList(result, providerType, null);
                }
            });
            return;
        }

        // Friends are looked up for the signed-in player only.
        if (currentPlayer == null) {
            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.");
            final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[getProviderFriendsList] Need sign in first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onGetProviderFriendsList(result, providerType, null);
                }
            });
            return;
        }

        // Opens once the client's friends callback has run, success or failure.
        final CountDownLatch getProviderFriendsListLatch = new CountDownLatch(1);

        ProviderImpl providerClient = ProviderImpl.getInstance(providerType);

        switch (providerType) {
            case FACEBOOK:
            case VK:
                // Without the provider's SDK there is no client to ask.
                if (providerClient == null) {
                    // Reported directly, without the posting the refusals above use.
                    listener.onGetProviderFriendsList(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] provider is not available."), providerType, null);
                    break;
                }
                providerClient.getFriends(new ProviderImpl.ProviderFriendsListener() {
                    @Override
                    public void onProviderFriendsListener(ResultAPI result, List<String> friends) {
                        if(result.isSuccess()){
                            LoggerImpl.wB(AuthV4.TAG, "Result Success........... + " + friends.size());

                            // Index of the batch being filled; it advances only when more ids
                            // follow.
                            int addUids =0;
                            mUids = null;

                            if(friends.size()>0){
                                // Splits the ids into comma-joined batches of at most 100. For 250
                                // friends the array gets (250+99)/100 = 3 slots, holding 100, 100
                                // and 50 ids, with no trailing comma in any batch.
                                mUids = new String[((friends.size()+99)/100)];
                                StringBuffer sbuf = new StringBuffer();
                                for (int i = 0; i < friends.size();) {
                                    sbuf.append(friends.get(i++));
                                    int div = (i%100);
                                    if (div != 0 && i!=friends.size())
                                        sbuf.append(",");
                                    // 100개 단위 처리
                                    if (div==0 || i==friends.size()) {
                                        // The batch is stored when it reaches 100 ids or the list
                                        // ends. Example: 250 ids fill slots 0, 1 and 2 with 100,
                                        // 100 and 50 ids.
                                        mUids[addUids] = sbuf.toString();
                                        LoggerImpl.wB(AuthV4.TAG, " complete uids "+addUids + " = "+mUids[addUids]);
                                        if (i!=friends.size()) {
                                            addUids++; sbuf = new StringBuffer();
                                        }
                                    }
                                }

                            }else{
                                // Zero friends are answered here with an empty map; mUids stays
                                // null, so the waiter thread stops without a request.
                                LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.");

                                final ResultAPI result2 = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[getProviderFriendsList] provider getFriend Friend : 0.");
                                listener.onGetProviderFriendsList(result2, providerType, new HashMap<String, Long>());
                            }
                            getProviderFriendsListLatch.countDown();
                        }else{
                            // Cleared before the latch opens, so the waiter sees no batches and
                            // returns.
                            mUids = null;
                            getProviderFriendsListLatch.countDown();
                            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail." );

                            final ResultAPI result2 = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailGetFriendList, "[getProviderFriendsList] provider getFriend Fail.");
                            listener.onGetProviderFriendsList(result2, providerType, null);
                        }

                    }

                });
                // Waits off the calling thread, so neither the caller nor the provider callback
                // blocks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoggerImpl.wB(AuthV4.TAG, " Wait Get Profiles.." );
                            getProviderFriendsListLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (mUids == null) {
                            LoggerImpl.wB(AuthV4.TAG, " Get Profile mUids : NULL");
                            return;
                        }

                        final HashMap<String, Long> resultUIDtoPID = new HashMap<String, Long>();
                        final CountDownLatch playerGetIdpUidLatch = new CountDownLatch(mUids.length);
                        // loopLatch is a static field on ResponseProviderFriendsList. Each batch
                        // waits on it before the next request starts, so batches go out one after
                        // another.
                        AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);
                        for (int i =0; i < mUids.length; i++) {
                            LoggerImpl.wB(AuthV4.TAG, " RUN Intenal playerGetIdpUid " + i);


                            // Each batch is one comma-joined string from mUids.
                            AuthV4Network.getInstance().playerGetIdpUid(providerType, mUids[i], new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                                    LoggerImpl.wB(AuthV4.TAG, " playerGetIdpUid Done will countdown latch");


                                    AuthV4Network.ResponseProviderFriendsList responseProviderFriendsList = new AuthV4Network.ResponseProviderFriendsList(response);
                                    // Maps are merged with putAll, so a provider id returned twice
                                    // keeps the later batch's player id.
                                    if(responseProviderFriendsList.mapIdpFromProviderUid != null){
                                        resultUIDtoPID.putAll(responseProviderFriendsList.mapIdpFromProviderUid);
                                    }
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, responseProviderFriendsList.result.toString());
                                    playerGetIdpUidLatch.countDown();
                                    AuthV4Network.ResponseProviderFriendsList.loopLatch.countDown();

                                }
                            });


                            try {
                                AuthV4Network.ResponseProviderFriendsList.loopLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if(i<mUids.length) {
                                AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);
                            }
                        }

                        try {
                            LoggerImpl.wB(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ");
                            playerGetIdpUidLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Reports success with the merged map even if some batch responses failed;
                        // such batches add nothing.
                        listener.onGetProviderFriendsList(new ResultAPI(), providerType, resultUIDtoPID);

                    }

                }).start();
                break;
            default:
                LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail." );

                listener.onGetProviderFriendsList(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail."), providerType, null);
                break;
        }
    }



    //===========================================
    // Custom providers (auth key), tokens, stored players, identity and age
    //===========================================

    /**
     * Signs in with a key the game's own server issued for a custom provider. The key is first
     * resolved to that provider's name and user id (/token/get-uid), then signed in like a
     * provider account with the key as its token. The provider lands in customProviderInfoData.
     */
    public synchronized void signInWithAuthKey(final String authKey, final AuthV4.AuthV4SignInListener listener) {
        // Each outcome passes through onSignInFinish, which clears isInProgressSign.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[signInWithAuthKey] AuthV4SignInListener is null");
            return;
        }
        if (!this.isSetup) {
            onSignInFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first"), null, fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            onSignInFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress"), null, fApiName, listener);
            return;
        }
        // Refused while either a stored or an in-memory player exists, as in the other sign-in
        // paths.
        if (AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json")) != null || currentPlayer != null) {
            onSignInFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist, "[signInWithAuthKey] Already sign in or Exist remain session. please SignOut first."), null, fApiName, listener);
            return;
        }

        // Held across both requests: key resolution first, then the sign-in.
        this.isInProgressSign = true;
        AuthV4Network.getInstance().tokenGetUid(authKey, (result, response) -> {
            final AuthV4Network.ResponseTokenGetUid responseUid = new AuthV4Network.ResponseTokenGetUid(response);
            // A key the server cannot resolve is reported with its failure and no player.
            if (!responseUid.isSuccess()) {
                onSignInFinish(responseUid.result, null, fApiName, listener);
                return;
            }
            // The resolved provider name and user id, with the key as its token, are signed in
            // like a provider account.
            AuthV4Network.getInstance().authSignInIDP(responseUid.idpId, responseUid.idpUserId, authKey, (signInResult, signInResponse) -> {
                final AuthV4Network.ResponseAuthSignInIDP responseSignIn = new AuthV4Network.ResponseAuthSignInIDP(signInResponse);
                if (responseSignIn.isSuccess()) {
                    // Persisted before currentPlayer changes, as in the other sign-in paths.
                    Property.getInstance().setValue("authv4.player_info_json", responseSignIn.playerInfo.serialize());
                    Property.getInstance().writeProperties();
                    currentPlayer = responseSignIn.playerInfo;
                    onSignInFinish(responseSignIn.result, currentPlayer, fApiName, listener);
                } else if (responseSignIn.result.errorCode == -12) {
                    // -12 runs the blacklist dialog, and its result is reported with no player.
                    responseSignIn.showBlacklistDialog((resultCallback, list) -> onSignInFinish(resultCallback, null, fApiName, listener));
                } else {
                    onSignInFinish(responseSignIn.result, null, fApiName, listener);
                }
            });
        });
    }

    /**
     * Links the custom provider an auth key stands for to the signed-in player. As with connect, a
     * provider account owned by another player is answered with -11 and that player.
     */
    public synchronized void connectWithAuthKey(final String authKey, final AuthV4.AuthV4ConnectListener listener) {
        // Resolves the key, checks that the player is still signed in and the provider is not
        // linked yet, and then links the account on the server.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[connectWithAuthKey] AuthV4ConnectListener is null.");
            return;
        }
        if (!this.isSetup) {
            onConnectFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[connectWithAuthKey] Need AuthV4 setup first."), null, fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            onConnectFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[connectWithAuthKey] Sign is already in progress."), null, fApiName, listener);
            return;
        }
        if (currentPlayer == null) {
            onConnectFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connectWithAuthKey] Need sign in first."), null, fApiName, listener);
            return;
        }

        // Cleared on each outcome below before the listener hears.
        this.isInProgressSign = true;
        AuthV4Network.getInstance().tokenGetUid(authKey, (result, response) -> {
            final AuthV4Network.ResponseTokenGetUid responseUid = new AuthV4Network.ResponseTokenGetUid(response);
            // The player may have signed out while the key was resolving; that is reported as
            // AuthV4NeedSignIn.
            if (!responseUid.isSuccess() || currentPlayer == null) {
                isInProgressSign = false;
                onConnectFinish(responseUid.isSuccess() ? new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connectWithAuthKey] Need sign in first.") : responseUid.result, null, fApiName, listener);
                return;
            }
            // Custom providers are keyed by name, so a second key for the same provider name is
            // refused.
            if (currentPlayer.customProviderInfoData.get(responseUid.idpId) != null) {
                isInProgressSign = false;
                onConnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyConnected, "[connectWithAuthKey] this provider is already connected, disconnect first."), null, fApiName, listener);
                return;
            }
            AuthV4Network.getInstance().authConnect(responseUid.idpId, responseUid.idpUserId, authKey, (connectResult, connectResponse) -> {
                final AuthV4Network.ResponseAuthConnect responseConnect = new AuthV4Network.ResponseAuthConnect(connectResponse);
                // Cleared before the outcome is handled, including before the blacklist dialog.
                isInProgressSign = false;
                if (responseConnect.isSuccess()) {
                    // Custom providers record only name and user id; no app id or email.
                    AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                    providerInfo.providerName = responseUid.idpId;
                    providerInfo.providerUserId = responseUid.idpUserId;
                    currentPlayer.customProviderInfoData.put(providerInfo.providerName, providerInfo);
                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                    Property.getInstance().writeProperties();
                } else if (responseConnect.result.errorCode == -11) {
                    // The conflict player and this key are kept together, so a switch in
                    // selectConflict can sign in with the same key.
                    recentConflictPlayerInfo = responseConnect.conflictPlayerInfo;
                    recentConflictAuthKey = authKey;
                } else if (responseConnect.result.errorCode == -12) {
                    // Reported from the dialog's callback; the return skips the direct report
                    // below.
                    responseConnect.showBlacklistDialog((resultCallback, list) -> onConnectFinish(resultCallback, responseConnect.conflictPlayerInfo, fApiName, listener));
                    return;
                }
                onConnectFinish(responseConnect.result, responseConnect.conflictPlayerInfo, fApiName, listener);
            });
        });
    }

    /**
     * Unlinks a custom provider by its name in customProviderInfoData.
     */
    public synchronized void disconnectWithName(final String providerName, final AuthV4.AuthV4DisconnectListener listener) {
        // Only custom providers held in customProviderInfoData by name can be unlinked here.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[disconnectWithName] AuthV4DisconnectListener is null.");
            return;
        }
        if (!this.isSetup) {
            onDisconnectFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[disconnectWithName] Need AuthV4 setup first."), fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            onDisconnectFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[disconnectWithName] Sign is already in progress."), fApiName, listener);
            return;
        }
        if (currentPlayer == null) {
            onDisconnectFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[disconnectWithName] Need sign in first."), fApiName, listener);
            return;
        }
        final AuthV4.ProviderInfo providerInfo = currentPlayer.customProviderInfoData.get(providerName);
        if (providerInfo == null) {
            onDisconnectFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, "[disconnectWithName] this provider is already disconnected, connect first."), fApiName, listener);
            return;
        }

        this.isInProgressSign = true;
        // A custom provider has no app id, so null is sent.
        AuthV4Network.getInstance().authDisconnect(providerName, providerInfo.providerUserId, null, (result, httpResult) -> {
            final AuthV4Network.ResponseAuthDisconnect response = new AuthV4Network.ResponseAuthDisconnect(httpResult);
            isInProgressSign = false;
            // Removed locally only if the server agrees and a player is still signed in.
            if (response.isSuccess() && currentPlayer != null) {
                currentPlayer.customProviderInfoData.remove(providerName);
                Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                Property.getInstance().writeProperties();
            } else if (response.result.errorCode == -12) {
                // -12 runs the blacklist dialog, and its result is reported instead.
                response.showBlacklistDialog((resultCallback, list) -> onDisconnectFinish(resultCallback, fApiName, listener));
                return;
            }
            onDisconnectFinish(response.result, fApiName, listener);
        });
    }

    /**
     * Deletes the signed-in player on the server (/player/delete), then clears it here as signOut
     * does, its stored copy included.
     */
    public synchronized void playerDelete(final AuthV4.AuthV4SignOutListener listener) {
        // Needs setup, no running sign operation and a signed-in player.
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[playerDelete] AuthV4SignOutListener is null");
            return;
        }
        if (!this.isSetup) {
            onSignOutFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[playerDelete] Need AuthV4 setup first"), fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            onSignOutFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[playerDelete] Sign is already in progress"), fApiName, listener);
            return;
        }
        if (currentPlayer == null) {
            onSignOutFinish(new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[playerDelete] Need sign in first."), fApiName, listener);
            return;
        }

        this.isInProgressSign = true;
        // The id is captured now, since currentPlayer is cleared before it is needed below.
        final long playerId = currentPlayer.playerId;
        AuthV4Network.getInstance().playerDelete((result, httpResult) -> {
            final AuthV4Network.Response response = new AuthV4Network.Response(httpResult);
            // On failure nothing local changes and the player stays signed in.
            if (!response.isSuccess()) {
                isInProgressSign = false;
                onSignOutFinish(response.result, fApiName, listener);
                return;
            }
            // The stored-player entry goes too, so a deleted player cannot be signed in from the
            // stored list.
            JSONObject storedPlayers = getStoredPlayers();
            storedPlayers.remove(String.valueOf(playerId));
            Property.getInstance().setValue("authv4.stored_player_list", storedPlayers.toString());
            currentPlayer = null;
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            // Cleared only after every provider has logged out; the listener then receives
            // success.
            ProviderImpl.allLogout(logoutResult -> {
                isInProgressSign = false;
                onSignOutFinish(new ResultAPI(), fApiName, listener);
            });
        });
    }

    /**
     * Fetches a fresh access token for the signed-in player (/token/get-token) and keeps it in
     * PlayerInfo.accessToken.
     */
    public void refreshAccessToken(final AuthV4.AuthV4RefreshAccessTokenListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[refreshAccessToken] listener is null");
            return;
        }
        // Checks setup first, then sign-in; null means both passed.
        ResultAPI status = !isSetup ? new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[refreshAccessToken] Need AuthV4 setup first")
                : (currentPlayer == null) ? new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[refreshAccessToken] Need sign in first.") : null;
        if (status != null) {
            postResult(fApiName, status, () -> listener.onAuthV4RefreshAccessToken(status, null));
            return;
        }
        AuthV4Network.getInstance().tokenGetToken((result, httpResult) -> {
            final AuthV4Network.ResponseTokenGetToken response = new AuthV4Network.ResponseTokenGetToken(httpResult);
            // The new token is kept and persisted only while a player is still signed in; the
            // caller gets the token either way.
            if (response.isSuccess() && currentPlayer != null) {
                currentPlayer.accessToken = response.accessToken;
                Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                Property.getInstance().writeProperties();
            }
            postResult(fApiName, response.result, () -> listener.onAuthV4RefreshAccessToken(response.result, response.accessToken));
        });
    }

    /**
     * Stored players: "authv4.stored_player_list" holds a JSON object from each stored player id to
     * that player's serialized PlayerInfo, so a stored player can sign in again with its token.
     */
    private JSONObject getStoredPlayers() {
        try {
            // A missing value defaults to "{}", and unparseable data becomes an empty object, so
            // callers always get an object.
            return new JSONObject(Property.getInstance().getValue("authv4.stored_player_list", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void storeCurrentPlayerId(final AuthV4.AuthV4StorePlayerIdListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[storeCurrentPlayerId] listener is null");
            return;
        }
        // Checks setup first, then sign-in, and starts from success when both pass.
        ResultAPI result = !isSetup ? new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[storeCurrentPlayerId] Need AuthV4 setup first")
                : (currentPlayer == null) ? new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[storeCurrentPlayerId] Need sign in first.") : new ResultAPI();
        if (result.isSuccess()) {
            try {
                JSONObject storedPlayers = getStoredPlayers();
                // The key is the decimal player id, so storing the same player again replaces its
                // earlier snapshot.
                storedPlayers.put(String.valueOf(currentPlayer.playerId), currentPlayer.serialize());
                Property.getInstance().setValue("authv4.stored_player_list", storedPlayers.toString());
                Property.getInstance().writeProperties();
            } catch (JSONException e) {
                result = new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, "[storeCurrentPlayerId] " + e.toString());
            }
        }
        final ResultAPI fResult = result;
        postResult(fApiName, fResult, () -> listener.onAuthV4StorePlayerId(fResult));
    }

    public void getStoredPlayerIdList(final AuthV4.AuthV4PlayerIdListListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[getStoredPlayerIdList] listener is null");
            return;
        }
        if (!isSetup) {
            final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[getStoredPlayerIdList] Need AuthV4 setup first");
            postResult(fApiName, result, () -> listener.onAuthV4GetPlayerIdList(result, null));
            return;
        }
        // The order follows the JSONObject's key iteration, not the order of storing.
        final ArrayList<Long> playerIdList = new ArrayList<>();
        java.util.Iterator<String> keys = getStoredPlayers().keys();
        while (keys.hasNext()) {
            // Keys are decimal player ids written by storeCurrentPlayerId.
            playerIdList.add(Long.parseLong(keys.next()));
        }
        final ResultAPI result = new ResultAPI();
        postResult(fApiName, result, () -> listener.onAuthV4GetPlayerIdList(result, playerIdList));
    }

    public void deleteStoredPlayerId(final long playerId, final AuthV4.AuthV4DeletePlayerIdListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[deleteStoredPlayerId] listener is null");
            return;
        }
        // Read before the checks, because the membership check below uses it.
        JSONObject storedPlayers = getStoredPlayers();
        // An id that is not stored is an error rather than a silent success.
        final ResultAPI result = !isSetup ? new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[deleteStoredPlayerId] Need AuthV4 setup first")
                : !storedPlayers.has(String.valueOf(playerId)) ? new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParamPlayerID, "[deleteStoredPlayerId] not stored: " + playerId) : new ResultAPI();
        if (result.isSuccess()) {
            storedPlayers.remove(String.valueOf(playerId));
            Property.getInstance().setValue("authv4.stored_player_list", storedPlayers.toString());
            Property.getInstance().writeProperties();
        }
        postResult(fApiName, result, () -> listener.onAuthV4DeletePlayerId(result));
    }

    /**
     * Makes the stored player the saved session and signs it in as AUTO does. useAutoSignIn then
     * decides whether the next setup signs it in again (setAutoLoginEnabled).
     */
    public synchronized void signInWithStoredPlayerId(final long playerId, final boolean useAutoSignIn, final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[signInWithStoredPlayerId] AuthV4SignInListener is null");
            return;
        }
        if (!this.isSetup) {
            onSignInFinish(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[signInWithStoredPlayerId] Need AuthV4 setup first"), null, fApiName, listener);
            return;
        }
        if (this.isInProgressSign) {
            onSignInFinish(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[signInWithStoredPlayerId] Sign is already in progress"), null, fApiName, listener);
            return;
        }
        // Refused while a session exists; the stored player is not signed in on top of it.
        if (AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json")) != null || currentPlayer != null) {
            onSignInFinish(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist, "[signInWithStoredPlayerId] Already sign in or Exist remain session. please SignOut first."), null, fApiName, listener);
            return;
        }
        // A missing id or a stored value that does not deserialize into a player is refused below.
        String storedPlayer = getStoredPlayers().optString(String.valueOf(playerId));
        if (AuthV4.PlayerInfo.deserialize(storedPlayer) == null) {
            onSignInFinish(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParamPlayerID, "[signInWithStoredPlayerId] not stored: " + playerId), null, fApiName, listener);
            return;
        }
        // The stored snapshot becomes the saved session first, because signIn(AUTO) requires one.
        Property.getInstance().setValue("authv4.player_info_json", storedPlayer);
        // Stored before signing in, so it holds even if the sign-in fails.
        Property.getInstance().setValue("authv4.auto_login_enabled", String.valueOf(useAutoSignIn));
        Property.getInstance().writeProperties();
        // The AUTO path resumes the player on the server and persists the refreshed snapshot.
        signIn(AuthV4.ProviderType.AUTO, listener);
    }

    /**
     * Auto sign-in is on unless setAutoLoginEnabled(false) was stored. While it is off, setup does
     * not keep the saved session.
     */
    private boolean isAutoLoginEnabled() {
        // A missing value counts as "true"; only a stored "false" (case ignored) turns auto
        // sign-in off.
        return Boolean.parseBoolean(Property.getInstance().getValue("authv4.auto_login_enabled", "true"));
    }

    public void setAutoLoginEnabled(final boolean enabled, final AuthV4.AuthV4SetAutoLoginEnabledListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[setAutoLoginEnabled] listener is null");
            return;
        }
        // Stored without a setup check; processSignInType reads it at the next setup.
        Property.getInstance().setValue("authv4.auto_login_enabled", String.valueOf(enabled));
        Property.getInstance().writeProperties();
        final ResultAPI result = new ResultAPI();
        // Read back after writing, so the listener sees the value as it will be parsed later.
        final boolean isEnabled = isAutoLoginEnabled();
        postResult(fApiName, result, () -> listener.onAuthV4SetAutoLoginEnabled(result, isEnabled));
    }

    /**
     * Runs the device-management screens (authv4.devicemanagement) for the signed-in player.
     */
    public void showDeviceManagement(final AuthV4.AuthV4ShowDeviceManagementListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showDeviceManagement] listener is null");
            return;
        }
        // Needs setup and a signed-in player; null means both passed.
        ResultAPI status = !isSetup ? new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showDeviceManagement] Need AuthV4 setup first")
                : (currentPlayer == null) ? new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[showDeviceManagement] Need sign in first.") : null;
        if (status != null) {
            postResult(fApiName, status, () -> listener.onAuthV4ShowDeviceManagement(status));
            return;
        }
        DeviceManagement.INSTANCE.show(HiveActivity.getRecentActivity(), result -> {
            postResult(fApiName, result, () -> listener.onAuthV4ShowDeviceManagement(result));
            // The Kotlin callback must return Unit; the result is posted separately.
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs the real-name verification screens; once they succeed, the verified identity is read
     * from the membership server (/api/token/get-id).
     */
    public void showIdentityVerification(final AuthV4.AuthV4ShowIdentityVerificationListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showIdentityVerification] listener is null");
            return;
        }
        // Needs setup and a signed-in player.
        ResultAPI status = !isSetup ? new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[showIdentityVerification] Need AuthV4 setup first")
                : (currentPlayer == null) ? new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[showIdentityVerification] Need sign in first.") : null;
        if (status != null) {
            postResult(fApiName, status, () -> listener.onAuthV4ShowIdentityVerification(status, null));
            return;
        }
        RealNameVerification.INSTANCE.verify(HiveActivity.getRecentActivity(), HiveLifecycle.getAccount(), result -> {
            // A failed or cancelled verification is reported with no identity, and no server call
            // is made.
            if (result.isFailure()) {
                postResult(fApiName, result, () -> listener.onAuthV4ShowIdentityVerification(result, null));
            } else {
                // After a successful verification, the identity is read from the server and
                // reported with that request's result.
                MembershipNetwork.getInstance().getId((idResult, httpResult) -> {
                    final MembershipNetwork.ResponseGetId response = new MembershipNetwork.ResponseGetId(httpResult);
                    postResult(fApiName, response.result, () -> listener.onAuthV4ShowIdentityVerification(response.result, response.identity));
                });
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The hashed DI of the player's verified identity, from the membership server; null while the
     * player has none.
     */
    public void getHashedDi(final AuthV4.AuthV4GetHashedDiListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[getHashedDi] listener is null");
            return;
        }
        ResultAPI status = !isSetup ? new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[getHashedDi] Need AuthV4 setup first")
                : (currentPlayer == null) ? new ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[getHashedDi] Need sign in first.") : null;
        if (status != null) {
            postResult(fApiName, status, () -> listener.onAuthV4GetHashedDi(status, null));
            return;
        }
        MembershipNetwork.getInstance().getId((result, httpResult) -> {
            final MembershipNetwork.ResponseGetId response = new MembershipNetwork.ResponseGetId(httpResult);
            // With no identity in the response, the hashed DI is null while the result can still
            // be success.
            final String hashedDi = (response.identity != null) ? response.identity.hashedDi : null;
            postResult(fApiName, response.result, () -> listener.onAuthV4GetHashedDi(response.result, hashedDi));
        });
    }

    /**
     * The age gate: the user picks a date of birth, kept as "authv4.date_of_birth" (yyyy-MM-dd).
     * Under 13 turns the U13 age gate on, as the server's age_gate_u13 policy does. Without the
     * close button the date must be given.
     */
    public void checkAgeGate(final boolean useCloseButton, final AuthV4.AuthV4CheckAgeGateListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[checkAgeGate] listener is null");
            return;
        }
        // The picker must be built on the main thread, so the whole gate is posted.
        mainLooperHandler.post(() -> showAgeGate(useCloseButton, (result, dateOfBirth) -> {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
            listener.onAuthV4CheckAgeGate(result, dateOfBirth);
        }));
    }

    /**
     * The picker opens at today's date. Choosing a date saves it with its U13 flag and reports
     * success; the negative button reports a cancel with no date. setCancelable(false) blocks back
     * and outside taps, so only those buttons end it.
     */
    private void showAgeGate(boolean useCloseButton, final AuthV4.AuthV4CheckAgeGateListener listener) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(HiveActivity.getRecentActivity(), (view, year, month, day) -> {
            // The picker's month is 0-based, hence +1. Example: month 0, day 5 ends the string in
            // "-01-05".
            String dateOfBirth = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            // Under 13 exactly when the band is 0-12.
            boolean isUnder13 = ageRangeOf(dateOfBirth).upperBound == 12;
            // The date and its flag are stored together, so setup restores the same gate that
            // getAgeRange reports.
            Property.getInstance().setValue("authv4.date_of_birth", dateOfBirth);
            Property.getInstance().setValue("authv4.age_gate_u13", String.valueOf(isUnder13));
            Property.getInstance().writeProperties();
            // Applied to the configuration at once as well as stored.
            ConfigurationImpl.getInstance().setAgeGateU13(isUnder13);
            listener.onAuthV4CheckAgeGate(new ResultAPI(), dateOfBirth);
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, HiveActivity.getRecentActivity().getString(android.R.string.cancel), (d, which) ->
                listener.onAuthV4CheckAgeGate(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[checkAgeGate] closed"), null));
        dialog.show();
        // Hidden only after show(), because the dialog's buttons exist only once it is shown.
        if (!useCloseButton) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * The age band of a yyyy-MM-dd date of birth: 0-12, 13-15, 16-17 or 18 and over (upper -1).
     */
    private static AuthV4.AgeRange ageRangeOf(String dateOfBirth) {
        String[] ymd = dateOfBirth.split("-");
        Calendar today = Calendar.getInstance();
        // Age is the difference in years, less one when this year's birthday is still ahead.
        int age = today.get(Calendar.YEAR) - Integer.parseInt(ymd[0]);
        // Month and day as one number, MMDD. Example: the 10th of June gives 610.
        int monthDay = (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
        // Example: birthday 615, today 610, year difference 13 gives age 12 and the 0-12 band.
        if (monthDay < Integer.parseInt(ymd[1]) * 100 + Integer.parseInt(ymd[2])) {
            age--;
        }
        // The adult band has no upper limit, shown as -1.
        return (age < 13) ? new AuthV4.AgeRange(0, 12) : (age < 16) ? new AuthV4.AgeRange(13, 15)
                : (age < 18) ? new AuthV4.AgeRange(16, 17) : new AuthV4.AgeRange(18, -1);
    }

    /**
     * The age range of the date of birth given at the age gate; with none stored yet, the age gate
     * asks for it first.
     */
    public void getAgeRange(final AuthV4.AuthV4AgeRangeListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[getAgeRange] listener is null");
            return;
        }
        final String dateOfBirth = Property.getInstance().getValue("authv4.date_of_birth");
        // A stored date is answered at once without showing the gate.
        if (!TextUtils.isEmpty(dateOfBirth)) {
            final ResultAPI result = new ResultAPI();
            postResult(fApiName, result, () -> listener.onAuthV4AgeRange(result, ageRangeOf(dateOfBirth)));
            return;
        }
        // Without a stored date the gate is shown with no close button, so a date must be given.
        mainLooperHandler.post(() -> showAgeGate(false, (result, newDateOfBirth) -> {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
            // A null date yields a null range.
            listener.onAuthV4AgeRange(result, (newDateOfBirth != null) ? ageRangeOf(newDateOfBirth) : null);
        }));
    }

    /**
     * Shows the game's description and asks whether the age range may be updated. Agreeing opens
     * the age gate; declining answers -6 with the current range (null when none is stored).
     */
    public void showAgeRangeUpdatePermission(final String description, final AuthV4.AuthV4AgeRangeListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showAgeRangeUpdatePermission] listener is null");
            return;
        }
        // The prompt is not cancelable, so only the two buttons answer.
        mainLooperHandler.post(() -> new AlertDialog.Builder(HiveActivity.getRecentActivity())
                .setMessage(description)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> showAgeGate(true, (result, dateOfBirth) -> {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    // On success the newly chosen date gives the range; on a cancel the stored
                    // date, if any, does.
                    String current = result.isSuccess() ? dateOfBirth : Property.getInstance().getValue("authv4.date_of_birth");
                    listener.onAuthV4AgeRange(result, TextUtils.isEmpty(current) ? null : ageRangeOf(current));
                }))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    ResultAPI result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[showAgeRangeUpdatePermission] declined");
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    // Declining leaves the stored date unchanged and reports its range.
                    String current = Property.getInstance().getValue("authv4.date_of_birth");
                    listener.onAuthV4AgeRange(result, TextUtils.isEmpty(current) ? null : ageRangeOf(current));
                })
                .show());
    }

    public void showMyInquiry(final AuthV4.AuthV4ShowMyInquiryListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null");
            return;
        }
        // A null additionalInfo selects the view constructor without extra info.
        showSocialView(fApiName, AuthV4SocialView.DialogType.MYINQUIRY, null, result -> listener.onAuthV4ShowMyInquiry(result));
    }

    public void showChatbotInquiry(final String additionalInfo, final AuthV4.AuthV4ShowChatbotInquiryListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null");
            return;
        }
        // A null additionalInfo becomes "", so the chatbot always uses the constructor that takes
        // extra info.
        showSocialView(fApiName, AuthV4SocialView.DialogType.CHATBOT, (additionalInfo != null) ? additionalInfo : "", result -> listener.onAuthV4ShowChatbotInquiry(result));
    }

    /**
     * Opens the customer-center page (AuthV4SocialView) in a HiveUiActivity. Closing it finishes
     * that activity and reports the view's result.
     */
    private void showSocialView(final String fApiName, final AuthV4SocialView.DialogType type, final String additionalInfo, final AuthV4SocialView.DismissListener listener) {
        // Only setup is checked; no sign-in is needed.
        if (!isSetup) {
            final ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[" + type.getValue() + "] Need AuthV4 setup first.");
            postResult(fApiName, result, () -> listener.onDismiss(result));
            return;
        }
        HiveUiActivity.Companion.launch(HiveActivity.getRecentActivity(), null, new OnActivityLifecycle() {
            // Created in onCreate; onBackPressed relies on onCreate having run first.
            private AuthV4SocialView view;

            @Override
            public void onCreate(Activity activity, Bundle savedInstanceState) {
                // Finishing the host activity comes first, then the result is posted.
                AuthV4SocialView.DismissListener onDismiss = result -> {
                    activity.finish();
                    postResult(fApiName, result, () -> listener.onDismiss(result));
                };
                view = (additionalInfo != null) ? new AuthV4SocialView(activity, type, additionalInfo, onDismiss) : new AuthV4SocialView(activity, type, onDismiss);
                view.show();
            }

            @Override
            public boolean onBackPressed() {
                // Back presses go to the view, which decides whether to consume them.
                return view.onBackPressed();
            }
        });
    }

    /**
     * Posts a result to the main looper and logs it under the API name, as the other APIs do.
     */
    private void postResult(final String fApiName, final ResultAPI result, final Runnable callback) {
        // Logged inside the posted runnable, just before the callback, as the other APIs do.
        mainLooperHandler.post(() -> {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
            callback.run();
        });
    }


    //===========================================
    // Internal Methods
    //===========================================

    /**
     * Finishes setup: initializes Promotion / Push / Facebook and notifies the setup listener.
     */
    private void onSetupFinish(final ResultAPI resultAPI, final boolean isAutoSignIn, final String did, final ArrayList<AuthV4.ProviderType> providerTypeList) {
        // Setup's last step: on success it applies the auto sign-in verdict and starts promotion,
        // push, cookies and tracking settings. The result then goes to the internal listener,
        // whatever its outcome.
        LoggerImpl.iB(AuthV4.TAG, "[Setup 12. onSetupFinish] - " + "\n" +
                "isAutoSignIn: " + isAutoSignIn + "\n" +
                "did: " + did + "\n" +
                "providerList: " + ((providerTypeList != null) ? providerTypeList.toString() : null));

        if (resultAPI.isSuccess()) {
            // Only a successful setup updates the flag; a failure leaves the previous value.
            this.isAutoSignIn = isAutoSignIn;

            PromotionImpl.getInstance().initialize();

            // Push is not initialized when the U13 gate covers device tokens.
            if(!ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
                PushImpl.getInstance().initialize(null);
            }
            HiveGraph.restoreCookie();
            // Under the U13 gate analytics is told so; otherwise automatic Facebook app-event
            // logging and advertiser-id collection are switched on if off.
            if (ConfigurationImpl.getInstance().getAgeGateU13()) {
                AnalyticsImpl.getInstance().setAgeGateU13();
            }else {
                if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true);
                }

                if (!FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true);
                }
            }
        }

        // Posted, so the internal listener and the caller's listener run on the main thread, after
        // this method returns.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {

                if (internalAuthV4SetupListener != null) {
                    internalAuthV4SetupListener.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList);
                }
            }
        });
    }

    /**
     * Notifies the setup listener of a failed setup.
     */
    private void onSetupFail(final ResultAPI resultApi) {
        // Setup stops here; isSetup stays as it was and the internal listener clears
        // isInProgressSetup.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                if (internalAuthV4SetupListener != null) {
                    internalAuthV4SetupListener.onAuthV4Setup(resultApi, false, null, null);
                }
            }
        });
    }

    /**
     * Called when member authorization sign in.
     */
    private void onSignInFinish(final ResultAPI result, final AuthV4.PlayerInfo playerInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        // Common end of every sign-in path. On success it sends the agreement data and records the
        // player as sent, fetches a hive session if needed and refreshes the profile. It then sets
        // up push, promotion and the analytics user id, and reports, after the GDPR check when a
        // HIVE account is linked. AuthV4NeedSignIn or AuthV4InvalidSession signs out first; other
        // results are posted as they are.
        LoggerImpl.i(AuthV4.TAG, "onSignInFinish - " + "\n" + "result: " + result + "\n" + "playerInfo: " + playerInfo);
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - "+ "\n" + "result: " + result
                + "\n" + "playerInfo: " + ((playerInfo != null) ? playerInfo.playerId : ""));

        // Cleared before any branch, for refusals too, so the next sign call can start.
        isInProgressSign = false;

        if (result.isSuccess()) {
            // A successful sign-in makes the next setup treat the stored session as an auto
            // sign-in candidate.
            isAutoSignIn = true;
            
            // 성공 시 약관 동의 List 전송
            AuthV4Network.getInstance().provisionSet(true, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                    if(resultAPI.isSuccess()) {
                        AuthV4Network.ResponseProvisionSet resProvision = new AuthV4Network.ResponseProvisionSet(response);
                        if(resProvision.isSuccess()) {
                            // 전송 성공 시 Property에 Player ID 저장

                            JSONObject obj;
                            String previous = Property.getInstance().getValue("authv4.agreement_sent_player_list");

                            try {
                                if(TextUtils.isEmpty(previous)) {
                                    obj = new JSONObject();
                                } else {
                                    obj = new JSONObject(previous);
                                }
                                // Player ids are keys with empty values. A parse failure replaces
                                // the set with an empty object.
                                obj.put(String.valueOf(playerInfo.playerId), "");
                            } catch(Exception e) {
                                obj = new JSONObject();
                            }

                            // Marks the agreement data as sent after login, undoing the reset in
                            // onAgreementResult.
                            Property.getInstance().setValue("authv4.agreement_is_sent", "true");
                            Property.getInstance().setValue("authv4.agreement_sent_player_list", obj.toString());
                            Property.getInstance().writeProperties();
                        }
                    }
                }
            });

            final AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
            final String hiveSession = Property.getInstance().getValue("authv4.hive_session");

            // Fetched in the background; the sign-in report below does not wait for it.
            if(providerInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                        if(resultAPI.isFailure()) {
                            // A session fetch failure is only logged: the sign-in result is
                            // reported once, below, and the session is fetched again when a
                            // page needs it.
                            LoggerImpl.wB(AuthV4.TAG, "[onSignInFinish] get-session failed: " + resultAPI);
                            return;
                        }

                        MembershipNetwork.ResponseGetSession session = new MembershipNetwork.ResponseGetSession(response);
                        if(session.isSuccess() && !TextUtils.isEmpty(session.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", session.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", session.member);
                            Property.getInstance().writeProperties();
                        }
                    }
                });
            }

            // Update Player Information
            ArrayList<Long> playerIDs = new ArrayList<Long>();
            // The reported player's id is refreshed; the profile update below applies only if it
            // is still current.
            playerIDs.add(playerInfo.playerId);
            getProfile(playerIDs, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI profileResult, ArrayList<AuthV4.ProfileInfo> profiles) {
                    // Only the first profile is checked against the current player.
                    if (profileResult.isSuccess() && profiles != null && !profiles.isEmpty()) {
                        AuthV4.ProfileInfo profile = profiles.get(0);
                        if(profile != null && currentPlayer.playerId == profile.playerId) {
                            currentPlayer.playerName = profile.playerName;
                            currentPlayer.playerImageUrl = profile.playerImageUrl;

                            String json = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", json);
                            Property.getInstance().writeProperties();
                        }
                    }

                    // Runs after the profile refresh whatever its result, then promotion and
                    // analytics learn of the sign-in.
                    PushImpl.getInstance().registerToken();

                    PromotionImpl.getInstance().setLoggedIn(true);

                    AnalyticsImpl.getInstance().setCustomUserID(String.valueOf(currentPlayer.playerId)); //custom user id

                    AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);

                    // Without a HIVE account there is no GDPR check, and the result is reported at
                    // once.
                    if(providerInfo == null || providerInfo.providerUserId == null) {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                listener.onAuthV4SignIn(result, playerInfo);                            }
                        });
                    } else {
                        // Checked GDPR Agreement - Start
                        checkGDPRAgreement(new SimpleCallback() {
                            @Override
                            public void onClose() {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                        listener.onAuthV4SignIn(result, playerInfo);
                                    }
                                });
                            }
                        });
                        // Checked GDPR Agreement - End
                    }

                    // The login funnel is sent right after the report is scheduled, not after the
                    // GDPR page closes.
                    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN);
                }
            });
        } else if (result.code == ResultAPI.Code.AuthV4NeedSignIn || result.code == ResultAPI.Code.AuthV4InvalidSession) {
            // The player is signed out first, so a session the server refused is not kept. The
            // caller then receives the original result, not the sign-out result.
            signOut(new AuthV4.AuthV4SignOutListener() {
                @Override
                public void onAuthV4SignOut(ResultAPI resultAPI) {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        } else {
            // Any other failure is posted as it is, without touching the session.
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        }
    }

    /**
     * Called when sign-out finishes.
     */
    private void onSignOutFinish(final ResultAPI result, final String fApiName, final AuthV4.AuthV4SignOutListener listener) {
        // Only a successful sign-out re-registers push, marks promotion logged out and clears the
        // analytics user id. Every result is posted to the listener.
        LoggerImpl.iB(AuthV4.TAG, "onSignOutFinish - " + "\n" + "result: " + result);

        if (result.isSuccess()) {
            isAutoSignIn = false;
            PushImpl.getInstance().registerToken();
            PromotionImpl.getInstance().setLoggedIn(false);
            AnalyticsImpl.getInstance().setCustomUserID(null); //custom user id
        }

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4SignOut(result);
            }
        });
    }

    /**
     * Callback method of interworking result.
     */
    private void onConnectFinish(final ResultAPI result, final AuthV4.PlayerInfo conflictPlayer, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        // A successful connect refreshes the player's profile before reporting; any other result
        // is posted at once.
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - " + "\n" + "result: " + result + "\n" + "conflictPlayer: " + conflictPlayer);
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - "+ "\n" + "result: " + result
                + "\n" + "conflictPlayer: " + ((conflictPlayer != null) ? conflictPlayer.playerId : ""));

        if (result.isSuccess()) {
            // Update Player Information
            ArrayList<Long> playerIDs = new ArrayList<Long>();
            // A success implies a current player, which the connect paths check before linking.
            playerIDs.add(currentPlayer.playerId);
            getProfile(playerIDs, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI profileResult, ArrayList<AuthV4.ProfileInfo> profiles) {
                    if (profileResult.isSuccess() && profiles != null && !profiles.isEmpty()) {
                        AuthV4.ProfileInfo profile = profiles.get(0);
                        if(profile != null && currentPlayer.playerId == profile.playerId) {
                            currentPlayer.playerName = profile.playerName;
                            currentPlayer.playerImageUrl = profile.playerImageUrl;

                            String json = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", json);
                            Property.getInstance().writeProperties();
                        }
                    }

                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4Connect(result, conflictPlayer);
                        }
                    });
                }
            });
        } else {
            // Failures and conflicts are posted with the conflict player, if any.
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Connect(result, conflictPlayer);
                }
            });
        }
    }

    /**
     * Callback method of interworking result.
     */
    private void onDisconnectFinish(final ResultAPI result, final String fApiName, final AuthV4.AuthV4DisconnectListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "onDisconnectFinish - " + "\n" + "result: " + result);
        // Posted, so disconnect results always reach the listener on the main thread.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4Disconnect(result);
            }
        });

    }

    /**
     * Callback method of interworking result.
     */
    private void onCheckProviderFinish(final ResultAPI result, final AuthV4.ProviderInfo providerInfo, final String fApiName, final AuthV4.AuthV4CheckProviderListener listener) {
        // Posted like the other results.
        LoggerImpl.iB(AuthV4.TAG, "onConnectFinish - " + "\n" + "result: " + result + "\n" + "providerInfo: " + providerInfo);
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onDeviceProviderInfo(result, providerInfo);
            }
        });
    }

    //===========================================
    // API
    //===========================================

    /**
     * Returns the ID Provider list of the app.
     * @return ID Provider List
     */
    public ArrayList<AuthV4.ProviderType> getIDPList() {
        // Null after reset until setup runs again.
        return appProviderTypeList;
    }

    /**
     * Stores the most recent conflicting player information.
     * @param playerInfo ConflictPlayerInfo
     */
    public void setRecentConflictPlayerInfo(AuthV4.PlayerInfo playerInfo) {
        // Lets outside code set the conflict player that the conflict APIs require.
        recentConflictPlayerInfo = playerInfo;
    }

    /**
     * 페이스북 로그인 시 추가로 권한을 설정할 수 있습니다.
     * @param permissions 권한 리스트
     */
    public void setFacebookPermission(List<String> permissions) {
        // A null list is ignored and the permissions already set are kept.
        if (permissions != null) {
            SocialFacebookImpl.getInstance().setPermissions(permissions);
        }
    }
    
    /**
     * Called when setup is canceled; reports a cancel result to the setup listener.
     */
    public void onSetupCanceled() {
        // Reported through the internal setup listener; if setup never ran, that listener is null
        // and nothing is reported.
        onSetupFail(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, ""));
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Callback invoked on close.
     */
    interface SimpleCallback {
        /**
         * Called when the GDPR page, or the request for it, is over.
         */
        void onClose();
    }

    //===========================================
    // 모델 (Models)
    //===========================================


    /**
     * Maintenance info that also carries the blacklist's HTML message and customer-center button.
     */
    public static class AuthV4MaintenanceInfoInternal extends AuthV4.AuthV4MaintenanceInfo {
        /**
         * Blacklist message in HTML, kept next to the plain message the base class holds.
         */
        public String htmlMsg;

        public AuthV4MaintenanceInfoInternal(String title, String message, String htmlMsg, String button, AuthV4.AuthV4MaintenanceActionType action,
                                             String url, int remainingTime, String startDate, String endDate, String customerButton, String customerLink) {
            // customerButton and customerLink are inherited fields set after the base constructor.
            super(title, message, button, action, url, remainingTime, startDate, endDate);
            this.htmlMsg = htmlMsg;
            this.customerButton = customerButton;
            this.customerLink = customerLink;
        }
    }

    /**
     * GDPR 약관 동의 정보를 가져갈 Model.
     */
    public static class Agreement extends DataModel implements Parcelable {

        /**
         * The wire value of each mode is its string; getViewMode maps it back.
         */
        public enum ViewMode {
            REQUIRE ("require"),
            OPTION  ("option"),
            ;

            private String value;

            ViewMode(String value) {
                this.value = value;
            }
            public String getValue() {
                return value;
            }

            /**
             * Filled in the static block after the constants exist. An unknown or null value maps
             * to null.
             */
            private static HashMap<String, ViewMode> map = new HashMap<>();
            static {
                for (ViewMode mode : ViewMode.values()) {
                    map.put(mode.getValue(), mode);
                }
            }
            public static ViewMode getViewMode(String value) {
                return map.get(value);
            }
        }

        @Deprecated
        public String did;

        /**
         * Country the item applies to; terms entries are stored and looked up per country.
         */
        public String country;

        /**
         * Together with url and scheme, it decides whether the item appears in the agreement
         * dialog.
         */
        public boolean show;

        /**
         * 필수 약관 동의("require")와 선택 약관 동의("option") 여부
         */
        public ViewMode VIEWMODE;

        public String type;

        public String url;

        public String groupCode;

        public int version;

        public String reviewUrl;

        /**
         * For terms, a URI whose "agreement" query parameter holds Base64 JSON that
         * onAgreementFinish reads.
         */
        public String scheme;

        //=======================================
    	// [Essential Methods] which is implemented parcelable interface
    	//=======================================
        public static final Creator CREATOR = new Creator() {

			// Builds instances from a parcel in the field order writeToParcel uses.
			@Override
			public Agreement createFromParcel(Parcel parcel) {
				return new Agreement(parcel);
			}

			@Override
			public Agreement[] newArray(int size) {
				return new Agreement[size];
			}
        };

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match readFromParcel field for field; adding a field means
			// changing both in the same place.
			dest.writeString(did);
			dest.writeString(country);
			// Written as 1 or 0 because the parcel stores no booleans here.
			dest.writeInt(show ? 1 : 0);
			// The mode travels as its string value, and null stays null; readFromParcel maps it
			// back through getViewMode.
			dest.writeString(VIEWMODE != null ? VIEWMODE.getValue() : null);
			dest.writeString(type);
			dest.writeString(url);
			dest.writeString(groupCode);
			dest.writeInt(version);
			dest.writeString(reviewUrl);
			dest.writeString(scheme);
		}

		public Agreement(Parcel src) {
			readFromParcel(src);
		}

		private void readFromParcel(Parcel src) {
			did 		= src.readString();
			country 	= src.readString();
			show 		= src.readInt() == 1;
			// An unknown string reads back as a null mode.
			VIEWMODE    = ViewMode.getViewMode(src.readString());
			type 		= src.readString();
			url 		= src.readString();
			groupCode 	= src.readString();
			version 	= src.readInt();
			reviewUrl   = src.readString();
			scheme      = src.readString();
		}

		/**
		 * Used where fields are filled one by one after construction.
		 */
		public Agreement() {}

        public Agreement(String did, String country, boolean show, ViewMode VIEWMODE, String type, String url, String groupCode, int version, String reviewUrl, String scheme) {
            this.did = did;
            this.country = country;
            this.show = show;
            this.VIEWMODE = VIEWMODE;
            this.type = type;
            this.url = url;
            this.groupCode = groupCode;
            this.version = version;
            this.reviewUrl = reviewUrl;
            this.scheme = scheme;
        }

        /**
		 * Overriding to string.
		 */
		@Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Agreement : \n")
                    .append("  did: ").append(did).append("\n")
                    .append("  country: ").append(country).append("\n")
                    .append("  show: ").append(show).append("\n")
                    .append("  VIEWMODE: ").append(VIEWMODE).append("\n")
                    .append("  type: ").append(type).append("\n")
                    .append("  url: ").append(url).append("\n")
                    .append("  groupCode: ").append(groupCode).append("\n")
                    .append("  version: ").append(version).append("\n")
                    .append("  reviewUrl: ").append(reviewUrl).append("\n")
                    .append("  scheme: ").append(scheme).append("\n");

            return builder.toString();
        }
	}

}
