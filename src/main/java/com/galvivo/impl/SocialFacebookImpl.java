/*
 * Wraps the Facebook Android SDK in one eagerly built singleton. It fetches the user's profile and
 * friend ids, sends game requests to app users, invites non-users, shares a link and manages the
 * login session. Each of the five request methods first checks that the auth layer is initialized,
 * then calls isConnected, which caches the current access token. If the token is missing or
 * expired, the method runs connect to log in and, when login succeeds, calls itself again. Dialogs
 * and login are launched on the main thread through SocialHiveImpl.ActivityRequestManager, and
 * each activity result is forwarded to the single shared callbackManager. Outcomes reach the
 * caller as ResultAPI values through the supplied listener.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.FacebookServiceException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three pieces of shared state: the cached access token, the extra permissions set by
 * callers and the shared callbackManager. SDK setup runs once in the private constructor when the
 * static instance is created, so every caller shares the same state.
 */
public class SocialFacebookImpl {
    private static final String TAG = "SocialFacebookImpl";
    /**
     * Created during class initialization, so the SDK setup in the constructor has already run by
     * the time getInstance returns.
     */
    private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();
    /**
     * Refreshed by isConnected and getAccessToken. getMyProfile and getFriends build their Graph
     * requests from it right after calling isConnected, so it matches the token that was just
     * checked.
     */
    private AccessToken currentAccessToken;
    /**
     * Extra read permissions appended after the two defaults. It may be null, which getPermissions
     * treats like an empty list.
     */
    private List<String> permissions;
    /**
     * Single manager shared by login and every dialog. Each registerCallback call targets it and
     * each forwarded activity result goes through it, so it must exist before any request, which
     * the constructor ensures.
     */
    private CallbackManager callbackManager;

    public static SocialFacebookImpl getInstance() {
        return socialFacebookImpl;
    }

    private SocialFacebookImpl() {
        facebookSdkInitialize();
    }

    public List<String> getPermissions() {
        ArrayList<String> retPermissions = new ArrayList<>(Arrays.asList(new String[]{"public_profile", "email"}));

        if (permissions != null && !permissions.isEmpty()) {
            retPermissions.addAll(permissions);
        }

        // Any exception in the config lookup is swallowed and the list built so far is returned.
        // That covers a null provider object as well as a non-object array item.
        try {
            JSONObject rootObject = ConfigurationImpl.getInstance().getProviderFromHiveConfig("facebook");
            JSONObject configPermissions = rootObject.optJSONObject("permissions");
            if (configPermissions == null) {
                return retPermissions;
            }

            // The permission key may hold an array of objects or one bare object. A single object
            // is wrapped into a one-element array so both shapes go through the same loop, and any
            // other value yields an empty array.
            JSONArray permissionArray = null;
            if (configPermissions.optJSONArray("permission") != null) {
                permissionArray = configPermissions.optJSONArray("permission");
            } else if (configPermissions.optJSONObject("permission") != null) {
                permissionArray = new JSONArray();
                permissionArray.put(configPermissions.optJSONObject("permission"));
            } else {
                permissionArray = new JSONArray();
            }

            if (permissionArray != null && permissionArray.length() > 0) {
                // Names are gathered in a temporary list and added only after the whole loop. If
                // any item fails getJSONObject, none of the config names are added. An item
                // without @name adds an empty string, since optString returns one.
                ArrayList<String> tempPermissions = new ArrayList<>();
                for (int i = 0; i < permissionArray.length(); i++) {
                    JSONObject item = permissionArray.getJSONObject(i);
                    tempPermissions.add(item.optString("@name"));
                }

                retPermissions.addAll(tempPermissions);
            }
        } catch (Exception ignored) {
        }


        return retPermissions;
    }

    /**
     * Stored by reference and read on the next getPermissions call, which happens inside connect
     * when login starts. It must therefore be set before login to take effect.
     */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns a one-element list holding the logged-in user's id, email, name and picture URL, or
     * a null list with an error result. It accepts either initialization path, AuthImpl or
     * AuthV4Impl, while the three dialog methods require AuthImpl alone.
     */
    public void getMyProfile(final SocialFacebook.ProfileListener listener){
        if (!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()){
            if(null != listener) {
                listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, ""), null);
            }
            return;
        }
        if (isConnected()) {
            Bundle parameters = new Bundle();
            // The picture{url} syntax makes the Graph API nest the address under picture.data.url,
            // which is the path read in the callback.
            parameters.putString("fields", "id,email,name,picture{url}");

            final GraphRequest meRequest = new GraphRequest(currentAccessToken, "/me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    List<SocialFacebook.ProfileFacebook> mutableProfile = null;
                    ResultAPI resultAPI = null;

                    // When the SDK supplies an exception, it is mapped by exceptionToResultAPI.
                    // Otherwise the result carries -1 and the raw response text.
                    if(response.getError() != null){
                        ResultAPI localResultAPI = null;
                        FacebookException localFacebookException = response.getError().getException();
                        if(localFacebookException != null) {
                            localResultAPI = exceptionToResultAPI(localFacebookException);
                        }else{
                            localResultAPI = new ResultAPI(-1, ResultAPI.Code.AuthV4FacebookInvalidResponseData, response.getRawResponse());
                        }
                        resultAPI =  localResultAPI;
                    } else {
                        SocialFacebook.ProfileFacebook result = new SocialFacebook.ProfileFacebook();
                        JSONObject jsonObject = response.getJSONObject();
                        // optString yields an empty string for any field the response lacks, for
                        // example email when that permission was not granted.
                        result.uid = jsonObject.optString("id");
                        result.email = jsonObject.optString("email");
                        result.username = jsonObject.optString("name");

                        // A missing picture or data object only blanks the image URL; the profile
                        // is still reported as a success.
                        try {
                            JSONObject pictureJsonObject = jsonObject.getJSONObject("picture");
                            result.profileImageUrl = pictureJsonObject.getJSONObject("data").getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result.profileImageUrl = "";
                        }

                        mutableProfile = new ArrayList<>();
                        mutableProfile.add(result);

                        resultAPI = new ResultAPI();
                    }

                    // The listener is called on both paths, so it must be non-null once past the
                    // init guard. On any error it receives a null list.
                    listener.onProfile(resultAPI, mutableProfile);
                }
            });


            // The request is built above but executed from the main thread. The callback fires
            // when the response arrives.
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    meRequest.executeAsync();
                }
            });
        } else {
            // Not connected: start a login, and on success call getMyProfile again, which now
            // passes isConnected and issues the request. Cancel and error are reported to the
            // listener with a null list.
            connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LoggerImpl.iB(null, "Facebook getMyProfile(LoginResult)-onSuccess(result:" + loginResult+")");

                    loginResult.getAccessToken();
                    // Retries without checking the login token. The recursive call rereads the
                    // token through isConnected.
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    LoggerImpl.iB(null, "Facebook getMyProfile(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelGetProfile, "Login is canceled!");
                    listener.onProfile(resultAPI, null);
                }

                @Override
                public void onError(FacebookException e) {
                    LoggerImpl.iB(null, "Facebook getMyProfile(LoginResult)-onError(FacebookException:" + e+")");

                    ResultAPI resultAPI = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialFacebookResponseFailGetProfile, "Login failed! : " + e.getMessage());
                    listener.onProfile(resultAPI, null);
                }
            });
        }
    }

    /**
     * Collects the ids of the user's friends across all result pages into one list. Only uid is
     * filled in each ProfileFacebook, because the request asks for the id field alone.
     */
    public void getFriends(final SocialFacebook.ProfileListener listener){
        if (!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()){
            if(null != listener) {
                listener.onProfile(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, ""), null);
            }
            return;
        }
        if (isConnected()) {
            // Uses currentAccessToken, just validated by isConnected. The fields and limit
            // parameters are attached below, before execution is posted.
            final GraphRequest meRequest = GraphRequest.newMyFriendsRequest(currentAccessToken, new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray friends, GraphResponse response) {
                    List<SocialFacebook.ProfileFacebook> mutableFriends = null;
                    ResultAPI resultAPI = null;

                    if(null == response.getError()) {
                        mutableFriends = new ArrayList<>();

                        // Walks the pages. Each pass appends the current page's entries, then
                        // fetches the next page synchronously with executeAndWait, blocking the
                        // thread running this callback. Example: a first page of 3 friends and a
                        // second of 2 with no further page gives a success result with 5 entries.
                        do {
                            int length = friends.length();
                            for (int i = 0; i < length; ++i) {
                                SocialFacebook.ProfileFacebook result = new SocialFacebook.ProfileFacebook();

                                JSONObject jsonObject = friends.optJSONObject(i);
                                result.uid = jsonObject.optString("id");

                                mutableFriends.add(result);
                            }

                            // No next-page request means the list is complete, which ends the loop
                            // with success.
                            final GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            if (null == next) {
                                resultAPI = new ResultAPI();
                                break;
                            }

                            // Load the next page and continue with its friend list
                            response = next.executeAndWait();
                            JSONObject page = response.getJSONObject();
                            // A later page with no JSON body or no data array also ends the loop
                            // with success, keeping the ids gathered so far.
                            friends = null != page ? page.optJSONArray("data") : null;
                            if (null == friends) {
                                resultAPI = new ResultAPI();
                                break;
                            }
                        } while(true);
                    }else{
                        ResultAPI localResultAPI = null;
                        FacebookException localFacebookException = response.getError().getException();
                        if(localFacebookException != null) {
                            localResultAPI = exceptionToResultAPI(localFacebookException);
                        }else{
                            localResultAPI = new ResultAPI(-1, ResultAPI.Code.SocialFacebookResponseFailGetFriends, response.getRawResponse());
                        }
                        resultAPI =  localResultAPI;
                    }

                    listener.onProfile(resultAPI, mutableFriends);
                }
            });

            Bundle params = new Bundle();
            params.putString("fields", "id");
            // Asks for up to 5000 friends per page, which bounds how many synchronous page fetches
            // the loop needs.
            params.putString("limit", "5000");
            meRequest.setParameters(params);

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    meRequest.executeAsync();
                }
            });
        } else {
            connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LoggerImpl.iB(null, "Facebook getFriends(LoginResult)-onSuccess(result:" + loginResult+")");

                    // Retries only when login produced a token. With no token, neither the request
                    // nor the listener is invoked from this path.
                    if(null != loginResult.getAccessToken()) {
                        getFriends(listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.iB(null, "Facebook getFriends(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelGetFriends, "Login is canceled!");
                    listener.onProfile(resultAPI, null);
                }

                @Override
                public void onError(FacebookException e) {
                    LoggerImpl.iB(null, "Facebook getFriends(LoginResult)-onError(FacebookException:" + e+")");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialFacebookResponseFailGetFriends, "Login failed! : " + e.getMessage());
                    listener.onProfile(resultAPI, null);
                }
            });
        }
    }

    /**
     * Shows a game request dialog aimed either at explicit recipients or at friends who already
     * use the app. It reports success, cancel or the mapped error, and on success passes no
     * recipient list to the listener.
     */
    public void sendMessageFacebook(final SocialFacebook.SocialFacebookMessage content, final SocialFacebook.SendMessageFacebookListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()){
            if(null != listener) {
                listener.onSendMessageFacebook(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, ""));
            }
            return;
        }
        // 설치한 유저에게 보내기
        if (isConnected()) {
            // Registered on the shared callbackManager inside Request, so the dialog's result
            // arrives here once onActivityResult forwards it.
            final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    String requestId = result.getRequestId();
                    List<String> recipients = result.getRequestRecipients();

                    ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "");
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onCancel() {
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelSendMessage, "user canceled");
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException error) {
                    ResultAPI resultAPI = exceptionToResultAPI(error);
                    listener.onSendMessageFacebook(resultAPI);
                }
            };

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                        private GameRequestDialog requestDialog;

                        // Valid only after Request has run, since requestDialog is created there.
                        @Override
                        public int RequestCode() {
                            return requestDialog.getRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            requestDialog = new GameRequestDialog(HiveActivity.getRecentActivity());
                            GameRequestContent.Filters filters = GameRequestContent.Filters.APP_USERS;


                            GameRequestContent.Builder builder = new GameRequestContent.Builder()
                                    .setMessage(content.message)
                                    .setTitle(content.dialogTitle)
                                    .setData(content.data);

                            // Explicit recipients take precedence. For example, an array of two
                            // ids is passed as the recipient list, while a null or empty array
                            // falls back to the APP_USERS filter.
                            if (null != content.recipients && content.recipients.length > 0) {
                                builder.setRecipients(Arrays.asList(content.recipients));
                            } else {
                                builder.setFilters(filters);
                            }

                            GameRequestContent gameRequestContent = builder.build();

                            // The callback is registered before show, so it is in place when the
                            // result comes back through callbackManager.
                            requestDialog.registerCallback(callbackManager, gameRequestCallback);
                            requestDialog.show(gameRequestContent);

                            return true;
                        }

                        // Hands the activity result to callbackManager, which dispatches it to the
                        // callback registered for this dialog.
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        } else {
            connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LoggerImpl.iB(null, "Facebook sendMessageFacebook(LoginResult)-onSuccess(result:" + loginResult+")");

                    if(null != loginResult.getAccessToken()) {
                        sendMessageFacebook(content, listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.iB(null, "Facebook sendMessageFacebook(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelSendMessage, "Login is canceled!");
                    listener.onSendMessageFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException e) {
                    LoggerImpl.iB(null, "Facebook sendMessageFacebook(LoginResult)-onError(FacebookException:" + e+")");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialFacebookResponseFailSendMessage, "Login failed! : " + e.getMessage());
                    listener.onSendMessageFacebook(resultAPI);
                }
            });
        }
    }

    /**
     * Same flow as sendMessageFacebook but always uses the APP_NON_USERS filter and ignores
     * content.recipients. On success the listener receives the ids the request was sent to.
     */
    public void showInvitationDialog(final SocialFacebook.SocialFacebookMessage content, final SocialFacebook.ShowInvitationDialogListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()){
            if(null != listener) {
                listener.onShowInvitationDialog(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, ""), null);
            }
            return;
        }
        // 설치하지 않은 유저에게 보냄
        if (isConnected()) {
            final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    List<String> recipients = result.getRequestRecipients();

                    ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "");
                    listener.onShowInvitationDialog(resultAPI, recipients);
                }

                @Override
                public void onCancel() {
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelShowInvitation, "user canceled");
                    listener.onShowInvitationDialog(resultAPI, null);
                }

                @Override
                public void onError(FacebookException error) {
                    ResultAPI resultAPI = exceptionToResultAPI(error);
                    listener.onShowInvitationDialog(resultAPI, null);
                }
            };

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                        private GameRequestDialog requestDialog;

                        @Override
                        public int RequestCode() {
                            return requestDialog.getRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            requestDialog = new GameRequestDialog(HiveActivity.getRecentActivity());

                            GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                                    .setMessage(content.message)
                                    .setTitle(content.dialogTitle)
                                    .setData(content.data)
                                    .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                                    .build();

                            requestDialog.registerCallback(callbackManager, gameRequestCallback);
                            requestDialog.show(gameRequestContent);

                            return true;
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        } else {
            connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LoggerImpl.iB(null, "Facebook showInvitationDialog(LoginResult)-onSuccess(result:" + loginResult+")");

                    if(null != loginResult.getAccessToken()) {
                        showInvitationDialog(content, listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.iB(null, "Facebook showInvitationDialog(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelShowInvitation, "Login is canceled!");
                    listener.onShowInvitationDialog(resultAPI, null);
                }

                @Override
                public void onError(FacebookException e) {
                    LoggerImpl.iB(null, "Facebook showInvitationDialog(LoginResult)-onError(FacebookException:" + e+")");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialFacebookResponseFailShowInvitation, "Login failed! : " + e.getMessage());
                    listener.onShowInvitationDialog(resultAPI, null);
                }
            });
        }
    }

    /**
     * Opens the share dialog for a link and, on success, reports the post id as the result
     * message.
     */
    public void postFacebook(final String contentURL, final SocialFacebook.PostFacebookListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()){
            if(null != listener) {
                listener.onPostFacebook(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, ""));
            }
            return;
        }
        if (isConnected()) {
            // This check is reached only when connected, so an empty URL still triggers a login
            // first and is rejected on the retry.
            if(contentURL.isEmpty()) {
                listener.onPostFacebook(new ResultAPI(-1, ResultAPI.Code.SocialFacebookInvalidParamPost, "contentURL is empty"));
                return;
            }

            final FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    String postId = result.getPostId();

                    ResultAPI resultAPI = null;
                    // A null post id counts as a cancel only when the current token holds
                    // publish_actions. Otherwise success is reported, with postId as the message
                    // even when it is null.
                    if(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") && postId == null) {
                        resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelPost, "user canceled");
                    }else{
                        resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, postId);
                    }
                    listener.onPostFacebook(resultAPI);
                }

                @Override
                public void onCancel() {
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelPost, "user canceled");
                    listener.onPostFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException error) {
                    ResultAPI resultAPI = exceptionToResultAPI(error);
                    listener.onPostFacebook(resultAPI);
                }
            };

            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                        private ShareDialog shareDialog;

                        @Override
                        public int RequestCode() {
                            return shareDialog.getRequestCode();
                        }

                        @Override
                        public boolean Request() {
                            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(contentURL))
                                    .build();

                            // canShow decides whether the share dialog can present link content
                            // here. If not, the listener gets NOT_SUPPORTED and Request returns
                            // false, leaving shareDialog unset.
                            if (ShareDialog.canShow(shareLinkContent.getClass())) {
                                shareDialog = new ShareDialog(HiveActivity.getRecentActivity());

                                shareDialog.registerCallback(callbackManager, callback);
                                shareDialog.show(shareLinkContent);

                                return true;
                            }
                            else {
                                ResultAPI resultAPI = new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialFacebookResponseFailPost, "client not supported");
                                listener.onPostFacebook(resultAPI);

                                return false;
                            }
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    });
                }
            });
        } else {
            // On a successful login the retry calls postFacebook again, where the empty-URL check
            // runs before any dialog opens.
            connect(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LoggerImpl.iB(null, "Facebook postFacebook(LoginResult)-onSuccess(result:" + loginResult+ ")");
                    if(null != loginResult.getAccessToken()) {
                        postFacebook(contentURL, listener);
                    }
                }

                @Override
                public void onCancel() {
                    LoggerImpl.iB(null, "Facebook postFacebook(LoginResult)-onCancel");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookCancelPost, "Login is canceled!");
                    listener.onPostFacebook(resultAPI);
                }

                @Override
                public void onError(FacebookException e) {
                    LoggerImpl.iB(null, "Facebook postFacebook(LoginResult)-onError(FacebookException:" + e+")");
                    ResultAPI resultAPI = new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialFacebookResponseFailPost, "Login failed! : " + e.getMessage());
                    listener.onPostFacebook(resultAPI);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Session

    public static boolean isLogin(){
        // Checks only that a token exists, so it can be true for an expired token that isConnected
        // rejects. It leaves currentAccessToken untouched.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return null != accessToken ? true : false;
    }

    /**
     * Refreshes currentAccessToken from the SDK and requires the token to be present, not expired,
     * and with data access not expired. Every request method calls this before building its
     * request.
     */
    public boolean isConnected() {
        currentAccessToken = AccessToken.getCurrentAccessToken();
        return currentAccessToken != null && !currentAccessToken.isExpired() && !currentAccessToken.isDataAccessExpired();
    }

    /**
     * Starts a read-permission login from the most recent activity and routes the outcome to
     * loginCallback.
     */
    private void connect(final FacebookCallback<LoginResult> loginCallback) {

        // To check if the current Facebook access token is expired or not
        if (isConnected()) {
            AccessToken.refreshCurrentAccessTokenAsync();
            LoggerImpl.iB(null, "Facebook session is already opened!");
            return;
        }

        // runOnMainThread and execute openForRead();
        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                    @Override
                    public int RequestCode() {
                        // Login uses the SDK's fixed login request code, so unlike the dialog
                        // request codes it is known before Request runs.
                        return CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
                    }

                    @Override
                    public boolean Request() {
                        Activity activity = HiveActivity.getRecentActivity();
                        // Permissions are computed at login time from the defaults, setPermissions
                        // and the config.
                        List<String> permissions = SocialFacebookImpl.getInstance().getPermissions();

                        // The callback is registered on the shared callbackManager just before
                        // login, so the result forwarded below reaches this caller.
                        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
                        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);

                        LoggerImpl.iB(null, "socialFacebookImpl-conncet-openForRead()");

                        return true;
                    }

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Forwarding the result here is what lets the login callback registered on
                        // callbackManager see the login outcome.
                        callbackManager.onActivityResult(requestCode, resultCode, data);
                    }
                });
            }
        });
    }

    /**
     * Logs out through LoginManager, which clears the SDK's current token. The next request method
     * then finds isConnected false and logs in again.
     */
    public void disconnect() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Returns the token string of the SDK's current token, or null when there is none. It does not
     * check expiry, and it also updates currentAccessToken.
     */
    public String getAccessToken(){
        currentAccessToken = AccessToken.getCurrentAccessToken();
        String result = null != currentAccessToken ? currentAccessToken.getToken() : null;
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // SDK

    public String getApplicationId() {
        return FacebookSdk.getApplicationId();
    }

    /**
     * Runs once from the constructor. The SDK is initialized only if it is not already, but
     * callbackManager is created whenever it is missing.
     */
    private void facebookSdkInitialize() {
        if(!FacebookSdk.isInitialized()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Below API 11 the SDK gets its own pool: 5 core threads, up to 128, extra threads
                // dropped after 1 idle second, and a queue of 10. Threads beyond 5 start only once
                // the queue is full, and tasks are rejected when 128 threads are busy and the
                // queue is full. Threads are named FacebookSdk #1, #2 and so on.
                FacebookSdk.setExecutor(new ThreadPoolExecutor(
                        5,
                        128,
                        1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(10),
                        new ThreadFactory() {
                            private final AtomicInteger counter = new AtomicInteger(0);

                            @Override
                            public Thread newThread(Runnable runnable) {
                                return new Thread(runnable, "FacebookSdk #" + counter.incrementAndGet());
                            }
                        }));
            }

            // Set before sdkInitialize, so SDK web dialogs use the black, title-less platform
            // theme.
            WebDialog.setWebDialogTheme(android.R.style.Theme_Black_NoTitleBar);

            // Initializes with the context from Configuration; the completion callback only logs.
            FacebookSdk.sdkInitialize(Configuration.getContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    LoggerImpl.iB(null,"FacebookSdk-onInitialized!");
                }
            });
        }

        if(null == callbackManager) {
            // Created once and reused. The forwarding code reads this field, so a replacement
            // would not deliver results to callbacks registered on an earlier manager.
            callbackManager = CallbackManager.Factory.create();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Utility

    private ResultAPI exceptionToResultAPI(FacebookException error) {
        // Maps SDK exceptions to ResultAPI values. A canceled operation gives -6 with "user
        // canceled", a service exception gives -1 with the server's error message, and anything
        // else gives -6 with the exception's localized message. The Code value distinguishes the
        // three cases.
        if (error instanceof FacebookOperationCanceledException) {
            int hiveErrorCode = -6;
            String hiveErrMsg = "user canceled";
            return new ResultAPI(hiveErrorCode, ResultAPI.Code.SocialFacebookOperationException, hiveErrMsg);
        } else if (error instanceof FacebookServiceException) {
            // The message comes from the request error attached to the service exception rather
            // than from the exception's own text.
            FacebookRequestError requestError = ((FacebookServiceException) error).getRequestError();

            int hiveErrorCode = -1;
            String hiveErrMsg = requestError.getErrorMessage();
            return new ResultAPI(hiveErrorCode, ResultAPI.Code.SocialFacebookServiceException, hiveErrMsg);
        } else {
            int hiveErrorCode = -6;
            String hiveErrMsg = error.getLocalizedMessage();
            return new ResultAPI(hiveErrorCode, ResultAPI.Code.SocialFacebookException, hiveErrMsg);
        }
    }
}
