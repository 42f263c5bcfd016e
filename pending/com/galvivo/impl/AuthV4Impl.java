package com.galvivo.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.EmulatorDetector;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Verifier;
import java.util.ArrayList;
import java.util.HashMap;

public class AuthV4Impl {
    public static final int    AUTHV4_AGREEMENT_REQUEST_CODE = 28947;
    public static final String AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT";

    protected static AuthV4.AuthV4CheckProviderListener checkProviderListener;
    String[] mUids;

    private Context context = null;

    private AuthV4.AuthV4SetupListener internalAuthV4SetupListener = null;

    private boolean isAutoSignIn = false;
    private boolean isSetup = false;
    private boolean isInProgressSetup = false;
    private boolean isInProgressSign = false;
    private boolean isExecutedGetIDPList = false;
    private boolean isExecutedAgreement = false;
    
    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<AuthV4.ProviderType>();
    private AuthV4.PlayerInfo currentPlayer = null;
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;

    /**
     * All listener callbacks and maintenance dialogs go through this handler, so they run on the
     * main thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    private boolean hasGoogleProvider = false;
    private boolean hasCalledRequestPermissionViewData = false;
    public final HashMap<String, Boolean> hwIds = new HashMap<>();

    // ==============================================================================================
    //Account info for Analytics
    public static class AccountV4 extends Auth.Account {
        public String vidType = null; // Auth Object type (v1 or v4)
        public String uidSession = null;
    }

    /**
     * The v1 state takes precedence. While Auth (v1) is initialized, v4 player data is never read.
     * When neither v1 nor v4 is set up, every field, including vidType, is null.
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
                // A playerId of 0 is treated as no player, not as the id "0".
                account.vid = (playerInfo.playerId == 0L) ? null : String.valueOf(playerInfo.playerId);
                account.accessToken = playerInfo.playerToken;
                account.did = playerInfo.did;
                if(playerInfo.providerInfoData != null){
                    AuthV4.ProviderInfo info = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE);
                    if(info != null){
                        account.uid = info.providerUserId;
                        account.uidSession = Property.getInstance().getValue("authv4.hive_session");
                    }
                }
                // uid and uidSession are kept or cleared together. A missing HIVE provider entry,
                // or an empty providerUserId, leaves both null.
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
     * Volatile, so a thread reading outside the lock never sees a partly constructed instance.
     */
    private static volatile AuthV4Impl authV4Impl = null;
    public static AuthV4Impl getInstance() {
        // The cached instance is replaced whenever Configuration.getContext() returns a different
        // object. The replacement starts with every flag cleared and no player, so setup state
        // does not survive a context change. The second check inside the lock stops two threads
        // that both saw a stale instance from each building one.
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

    public void requestPermissionViewData(final PermissionView.PermissionViewDataListener listener) {
        // Captured now, on the calling thread, so the callback log names the original API call.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        PermissionViewImpl.getInstance().requestPermissionViewData(new PermissionView.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI ret, PermissionView.PermissionViewData data) {
                // Maps the older Auth result codes onto their AuthV4 equivalents, so callers only
                // ever see AuthV4 codes. Both mapped results carry error code 0.
                switch (ret.code){
                    case AuthSkipPermissionView:
                    case AuthV4SkipPermissionView:      ret = new ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView);   break;
                    case AuthInProgressRequestPermissionViewData:
                    case AuthV4InProgress:              ret = new ResultAPI(0, ResultAPI.Code.AuthV4InProgress);    break;
                    default: break;
                }
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ret.toString() + ((data != null) ? data.toString() : ""));
                // The listener must not be null. It is called with no null check.
                listener.onPermissionViewData(ret, data);
            }
        });
    }

    /**
     * Setup is an asynchronous chain: blocked-country request, maintenance notices, agreement
     * request, agreement maintenance, then processAgreement. Every early rejection is posted to
     * the main looper, so setupListener never runs inside this call.
     */
    public synchronized void setup(final AuthV4.AuthV4SetupListener setupListener) {
        // Auth (v1) and AuthV4 cannot both be used. Once v1 is initialized, setup fails with -2.
        if (AuthImpl.getInstance().getIsInitialize()) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "Auth is already initialized. Please use Auth class.";
                    Log.e("HIVE", errorMessage);
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-2, ResultAPI.Code.AuthV4OnRunningV1, errorMessage), false, null, null);
                    }
                }
            });
            return;
        }

        // A second call made while setup is still running is rejected with -3. The first call's
        // chain is not affected.
        if (isInProgressSetup) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "AuthV4 Setup is already in progress!";
                    Log.e("HIVE", errorMessage);
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errorMessage), false, null, null);
                    }
                }
            });
            return;
        }
        // Set before any asynchronous work begins. It is cleared when the internal listener
        // receives a result, which is what allows setup to be called again.
        isInProgressSetup = true;

        final String fApiName = LoggerImpl.getCallMethodName(2);

        StringBuilder sbSdkVersion = new StringBuilder();
        sbSdkVersion.append("\n=== SDK Version ===\n");
        sbSdkVersion.append("HIVE SDK=").append(Configuration.getHiveSDKVersion());
        String referenceSDKVersion = Configuration.getReferenceSDKVersion();
        if(referenceSDKVersion.length() > 0) {
            sbSdkVersion.append("\n").append(referenceSDKVersion);
        }
        sbSdkVersion.append("\n=== SDK Version ===\n\n\n");
        LoggerImpl.iB("HIVE", sbSdkVersion.toString());


        // Setup stops if the configuration XML cannot be parsed. None of the later steps,
        // including analytics initialization, run.
        if (ConfigurationImpl.getInstance().parseXmlConfigurationFile() == false) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "parse error - check configuration xml file";
                    Log.e("HIVE", errorMessage);
                    if (setupListener != null) {
                        isInProgressSetup = false;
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
        if (!TextUtils.isEmpty(savedAgeGateU13Str)) {
            try {
                // Boolean.parseBoolean gives true only for "true", ignoring case. Any other stored
                // text sets the age gate to false.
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
        Boolean sdCard_isSetSDWrite = Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE);
        // Compared against null first, so a missing SDWRITE entry does not fail on unboxing.
        if (sdCard_isSetSDWrite != null && sdCard_isSetSDWrite == true) {
        	CheckPermission.getInstance().setEnableRequestStoragePermission();
        }

        /******************************************************************************
         **
         * setup default AppId
         ******************************************************************************/
        if(TextUtils.isEmpty(Configuration.getAppId())){
            // When no app id is configured, the package name is used as the app id.
            String packageName = Android.getPackageName (Configuration.getContext());
            Configuration.setAppId(packageName);
        }

        // Every step of the chain reports through this listener. isSetup becomes true only on
        // success, but the in-progress flag is cleared on any result, so a failed setup can be
        // retried. The caller's listener is always invoked on the main thread.
        internalAuthV4SetupListener = new AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI ret, boolean isAutoSignIn, String did, ArrayList<AuthV4.ProviderType> idpList) {
                if (ret.isSuccess()) {
                    isSetup = true;
                }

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


        // Both keys default to an empty string, so the branches below can call isEmpty() without a
        // null check.
        String recentEmulatorDetector = Property.getInstance().getValue("EmulatorDetector", ""); //이전에 발견된 에뮬레이터 이름
        String recentEmulatorCause = Property.getInstance().getValue("EmulatorCause", ""); //이전에 발견된 에물레이터 체크항목

        EmulatorDetector emulatorDetector = new EmulatorDetector(HiveActivity.getRecentActivity());
        try {
            final EmulatorDetector.Emulator emulatorResult = emulatorDetector.checkEmulator();

            // The clipboard copy and toast happen only when logging is enabled. Detection and
            // reporting below run either way.
            if(emulatorResult != null && Configuration.getUseLog()) {
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Android.copyToClipboard(HiveActivity.getRecentActivity(), "EmulatorDetector", emulatorResult.getCause());
                        Toast.makeText(HiveActivity.getRecentActivity(), emulatorResult.getEmulatorName(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Detected now, with no stored name: store the name and cause, and report them once.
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
                Property.getInstance().setValue("EmulatorCause", "");
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulatorName, "");
                Property.getInstance().setValue("EmulatorDetector", emulatorName);
            } else if (!recentEmulatorDetector.isEmpty() && emulatorResult != null) {
                // maybe detection is updated
                String emulatorName = recentEmulatorDetector;
                // Same emulator as before: report only when the cause differs from the stored one.
                // If name and cause both match, nothing is written or sent.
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

    private void checkPermission() {
        LoggerImpl.iB(AuthV4.TAG, "[Setup 2. Android permission check]");
        // Runtime permission prompts apply only on Android 6.0 and above. Older devices, and
        // devices already marked as checked, go straight to the next step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CheckPermission.getInstance().isChecked(Configuration.getContext())) {
            LoggerImpl.iB(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]");

            CheckPermission.OnAuthCheckPermissionListener onAuthCheckPermissionListener = new CheckPermission.OnAuthCheckPermissionListener() {
                // The device is marked as checked before the chain continues, so later setups skip
                // the prompt.
                public void onAuthCheckPermissionListener() {
                    LoggerImpl.dB(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener");
                    CheckPermission.getInstance().checked(Configuration.getContext());
                    requestProvisionBlockedCountry();
                }
            };

            CheckPermission checkPermission = CheckPermission.getInstance();
            checkPermission.setListener(onAuthCheckPermissionListener);
            // The prompt appears only when some permission is still denied and the app declares
            // dangerous permissions. Otherwise setup continues at once.
            if(checkPermission.getDeniedPermissionList(Configuration.getContext()).length > 0 && Android.hasDangerousPermissions(Configuration.getContext())) {
                // When the caller has already requested the permission view data, the request is
                // made without the SDK's own description screen.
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
                final AuthV4Network.ResponseProvisionBlockedCountry provisionBlockedCountry
                		= new AuthV4Network.ResponseProvisionBlockedCountry(res);

                // A failed request still moves setup on. Only the log differs, and the maintenance
                // step below skips notices for a failed response.
                if (provisionBlockedCountry.isSuccess()) {
                    LoggerImpl.i(AuthV4.TAG, "[Response ProvisionBlockedCountry] " + provisionBlockedCountry.toString());
                	LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionBlockedCountry] ");
                } else {
                	LoggerImpl.w(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : " + provisionBlockedCountry.toString());
                	LoggerImpl.wR(AuthV4.TAG, "[requestProvisionGetAgreement] request failed");
                }
    	        
                processBlockedCountryMaintenance(provisionBlockedCountry);
            }
        });
    }
    
    private void processBlockedCountryMaintenance(AuthV4Network.ResponseProvisionBlockedCountry provisionBlockedCountry) {
        /******************************************************************************
        **
        ** [Setup 3.1 process maintenance]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 3. process blocked country maintenance]");
        // With no notices, or a failed request, setup goes straight to the agreement request. With
        // notices, it continues only after all of them are dismissed without a button action.
        if (provisionBlockedCountry.isSuccess()) {
            // Both a null list and an empty list mean there are no notices.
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

    private void requestProvisionGetAgreement() {
        
        /******************************************************************************
        **
        ** [Setup 4. provision/get-agreement 통신]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 4. provision/get-agreement 통신]");
        // This funnel event is sent before the agreement request, whatever its result.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP);
        AuthV4Network.getInstance().provisionGetAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI ret, HttpClient.HttpClientResponse res) {
                final AuthV4Network.ResponseProvisionGetAgreement provisionGetAgreement = new AuthV4Network.ResponseProvisionGetAgreement(res);

                if (provisionGetAgreement.isSuccess()) {
                    LoggerImpl.i(AuthV4.TAG, "[Response ProvisionGetAgreement] " + provisionGetAgreement.toString());
                    LoggerImpl.iR(AuthV4.TAG, "[Response ProvisionGetAgreement] " + provisionGetAgreement.toString().length());

                    // Each server value is applied only when present. Missing fields leave the
                    // current configuration unchanged.
                    if (!TextUtils.isEmpty(provisionGetAgreement.reviewUrl)) {
                        Property.getInstance().setValue("authv4.agreement_review_url", provisionGetAgreement.reviewUrl);
                        // Written to storage immediately, not only held in memory.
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
                    
                    // A company_index of -1 means the response carried no index.
                    if (provisionGetAgreement.company_index != -1) {
                        ConfigurationImpl.getInstance().setCompanyIndex(provisionGetAgreement.company_index);
                    }
                } else {
                    LoggerImpl.w(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : " + provisionGetAgreement.toString());
                    LoggerImpl.wR(AuthV4.TAG, "[requestProvisionGetAgreement] request failed : ");
                }

                processAgreementMaintenance(provisionGetAgreement);
            }
        });
    }
    
    private void processAgreementMaintenance(final AuthV4Network.ResponseProvisionGetAgreement provisionGetAgreement) {
        /******************************************************************************
        **
        ** [Setup 5. process maintenance]
        **
        ******************************************************************************/
        LoggerImpl.iB(AuthV4.TAG, "[Setup 5. process agreement maintenance]");
        if (provisionGetAgreement.isSuccess()) {
            // Same gating as the blocked-country step. processAgreement receives the response even
            // when the request failed.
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
     * Shows the maintenance notices one at a time. Each dialog posts the next index only when it
     * is dismissed, and the outer listener's onDismiss runs once, after the last one. For example,
     * with three entries, dialogs 0, 1 and 2 are shown in turn and then setup continues. Callers
     * must pass a non-empty list and index 0.
     */
    private Runnable createMaintenanceRunnable(final int index, final ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList, final MaintenanceDialog.OnDismissListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "[Setup : " + index + ". process Maintenance : create Maintenance Runnable]");
        return new Runnable() {
            public void run() {
                try {
                    final MaintenanceDialog dialog = new MaintenanceDialog(HiveActivity.getRecentActivity(), maintenanceInfoList.get(index), new MaintenanceDialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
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
                    // If a dialog cannot be built or shown, this counts as a plain dismiss, so
                    // setup moves on. The listener then receives a null dialog.
                    listener.onDismiss(null);
                }
            }
        };
    }

}
