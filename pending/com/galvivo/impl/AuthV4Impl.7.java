package com.galvivo.impl;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;

public class AuthV4Impl {
    private boolean isAutoSignIn = false;
    private boolean isSetup = false;
    private boolean isInProgressSetup = false;
    private boolean isInProgressSign = false;
    private boolean isExecutedGetIDPList = false;
    private boolean isExecutedAgreement = false;
    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<>();
    private AuthV4.PlayerInfo currentPlayer = null;
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;
    /**
     * Posts callbacks to the main thread, so listeners in the check methods and guards run there
     * even when the response arrives on another thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    interface SimpleCallback {
        void onClose();
    }

    /**
     * Reports the maintenance status through the listener. Every callback is posted to the main
     * looper. A null listener is only logged, and nothing is called.
     */
    public void checkMaintenance(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener){
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.");
            return;
        }
        // Without setup no request is sent, and the listener receives AuthV4NotInitialized with a
        // null list.
        if (isSetup == false) {
            LoggerImpl.wB(AuthV4.TAG, "[checkMaintenance] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first.");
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
                // The funnel log is sent for every response, before the failure check.
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP);
                if(result.isFailure()){
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A transport failure is reported as a network error with a null list,
                            // without logging the API callback.
                            final ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
                            listener.onAuthV4Maintenance(result, null);
                        }
                    });
                    return;
                }
                final AuthV4Network.ResponseProvisionMaintenance responseProvisionMaintenance = new AuthV4Network.ResponseProvisionMaintenance(response);
                if(responseProvisionMaintenance.isSuccess()){
                    // The dialog is shown only when isShow is set and the server returned at least
                    // one entry. Otherwise the server result and list go to the listener as they
                    // are.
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
                        // Posted so that the runnable runs on the main thread. It starts from
                        // index 0 of the list.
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
     * Works like checkMaintenance but for the blacklist. The listener always receives a list with
     * at most one entry, and that list is empty when no blacklist info came back.
     */
    public void checkBlacklist(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener){
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null");
            return;
        }
        if (isSetup == false) {
            LoggerImpl.wB(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first");
            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first");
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
                            final ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
                            listener.onAuthV4Maintenance(result, null);
                        }
                    });
                    return;
                }
                final AuthV4Network.ResponseBlacklist responseBlacklist = new AuthV4Network.ResponseBlacklist(response);
                if(isShow) {
                    // The result passed back from the dialog is forwarded to the caller along with
                    // the blacklist info.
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
     * closeListener.onClose is called on every path: network failure, no policy or empty URL, web
     * view finish, and web view error. Callers can therefore treat it as the single continuation.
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
                // The web view is opened only when the request succeeded, a policy applies, and a
                // URL was given.
                if (responsePolicy.isSuccess() == true && responsePolicy.isPolicy == true && !TextUtils.isEmpty(responsePolicy.url)) {
                    JSONObject postData = new JSONObjectCI();
                    try {
                        // The uid is sent as the JSON body of the web view request.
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
                            // This second log records only the failing URL's length, not the URL.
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
     * The field is static, so the listener is shared by every instance.
     */
    protected static AuthV4.AuthV4CheckProviderListener checkProviderListener = null;
    /**
     * A null listener is rejected and the previous one stays in place.
     */
    public void setProviderChangedListener(final AuthV4.AuthV4CheckProviderListener listener){
        if(listener == null){
            LoggerImpl.eB(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null");
            return;
        }
        checkProviderListener = listener;
    }

    /**
     * Signs out first. If sign-out fails, all provider sessions are logged out as well. The state
     * below is cleared whatever the sign-out result was.
     */
    public void reset(){
        signOut(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                if (result.isFailure())
                    ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(ResultAPI result) {

                        }
                    });
                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();
                // Deletes the stored properties, so values saved before the reset do not survive
                // it.
                Property.getInstance().deletePropertyFile();
                isAutoSignIn = false;
                isSetup = false;
                isInProgressSetup = false;
                isInProgressSign = false;
                isExecutedGetIDPList = false;
                isExecutedAgreement = false;
                // The list is left null, not emptied, until it is assigned again.
                appProviderTypeList = null;
                currentPlayer = null;
                recentConflictPlayerInfo = null;
            }
        });
    }

    /**
     * Holds the comma-joined id batches. It is written by the provider callback and read by the
     * worker thread started in getProviderFriendsList.
     */
    String[] mUids;
    public void getProviderFriendsList(final AuthV4.ProviderType providerType, final AuthV4.AuthV4ProviderFriendsListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);
        if (listener == null) {
            LoggerImpl.eB(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.");
            return;
        }
        // The guards run in this order: setup, then provider type, then sign-in. Each guard posts
        // its failure to the main looper and returns.
        if (isSetup == false) {
            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first.");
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

        // The worker thread below waits on this latch until the provider answers, so it reads
        // mUids only after the callback has filled it or set it to null.
        final CountDownLatch getProviderFriendsListLatch = new CountDownLatch(1);

        ProviderImpl providerClient = ProviderImpl.getInstance(providerType);

        // Only FACEBOOK and VK fetch friends here. Other types go to the default branch.
        switch (providerType) {
            case FACEBOOK:
            case VK:
                providerClient.getFriends(new ProviderImpl.ProviderFriendsListener() {
                    @Override
                    public void onProviderFriendsListener(ResultAPI result, List<String> friends) {
                        if(result.isSuccess()){
                            LoggerImpl.wB(AuthV4.TAG, "Result Success........... + " + friends.size());

                            int addUids =0;
                            // Cleared before each run so an earlier call's batches are never
                            // looked up again.
                            mUids = null;

                            if(friends.size()>0){
                                // Splits the ids into comma-joined batches of at most 100. For 250
                                // friends the array gets 250/100+1 = 3 slots, holding 100, 100 and
                                // 50 ids, with no trailing comma in any batch.
                                mUids = new String[((friends.size()/100)+1)];
                                StringBuffer sbuf = new StringBuffer();
                                for (int i = 0; i < friends.size();) {
                                    sbuf.append(friends.get(i++));
                                    int div = (i%100);
                                    if (div != 0 && i!=friends.size())
                                        sbuf.append(",");
                                    // 100개 단위 처리
                                    if (div==0 || i==friends.size()) {
                                        mUids[addUids] = sbuf.toString();
                                        LoggerImpl.wB(AuthV4.TAG, " complete uids "+addUids + " = "+mUids[addUids]);
                                        if (i!=friends.size()) {
                                            addUids++; sbuf = new StringBuffer();
                                        }
                                    }
                                }

                            }else{
                                LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.");

                                final ResultAPI result2 = new ResultAPI(0, ResultAPI.Code.Success, "[getProviderFriendsList] provider getFriend Friend : 0.");
                                listener.onGetProviderFriendsList(result2, providerType, new HashMap<String, String>());
                            }
                            getProviderFriendsListLatch.countDown();
                        }else{
                            mUids = null;
                            getProviderFriendsListLatch.countDown();
                            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail." );

                            final ResultAPI result2 = new ResultAPI(-8, ResultAPI.Code.AuthV4ResponseFailGetFriendList, "[getProviderFriendsList] provider getFriend Fail.");
                            listener.onGetProviderFriendsList(result2, providerType, null);
                        }

                    }

                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoggerImpl.wB(AuthV4.TAG, " Wait Get Profiles.." );
                            getProviderFriendsListLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A null value means either no friends, where the listener already got an
                        // empty map, or a failed provider call, where it already got the failure.
                        // Either way, no lookup is sent.
                        if (mUids == null) {
                            LoggerImpl.wB(AuthV4.TAG, " Get Profile mUids : NULL");
                            return;
                        }

                        final HashMap<String, String> resultUIDtoPID = new HashMap<String, String>();
                        // Sized to the number of batches, so the final await holds until every
                        // batch's response has arrived.
                        final CountDownLatch playerGetIdpUidLatch = new CountDownLatch(mUids.length);
                        // This latch is a static field, and it is replaced on each pass. Each
                        // request is sent only after the previous batch's response has counted it
                        // down, so the batches go out one at a time.
                        AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);
                        for (int i =0; i < mUids.length; i++) {
                            LoggerImpl.wB(AuthV4.TAG, " RUN Intenal playerGetIdpUid " + i);


                            AuthV4Network.getInstance().playerGetIdpUid(providerType, mUids[i], new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                                    LoggerImpl.wB(AuthV4.TAG, " playerGetIdpUid Done will countdown latch");


                                    AuthV4Network.ResponseProviderFriendsList responseProviderFriendsList = new AuthV4Network.ResponseProviderFriendsList(response);
                                    if(responseProviderFriendsList.mapIdpFromProviderUid != null){
                                        // Each batch's map of provider uid to player id is merged
                                        // into one result. A batch with no map adds nothing.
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

                        // Runs on this worker thread, not through the main looper, unlike the
                        // earlier guard callbacks.
                        listener.onGetProviderFriendsList(new ResultAPI(), providerType, resultUIDtoPID);

                    }

                }).start();
                break;
            default:
                LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail." );

                new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.");
                listener.onGetProviderFriendsList(new ResultAPI(), providerType, null);
                break;
        }
        if (providerType != AuthV4.ProviderType.FACEBOOK) {
            LoggerImpl.wB(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail." );

            new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.");
            listener.onGetProviderFriendsList(new ResultAPI(), providerType, null);
        }
    }

}
