// Stand-in for the Facebook SDK (com.facebook.login): login starts the Facebook login activity
// for a result; RESULT_OK signs in the user given by the extras "user_id" (else one derived from
// the app) with the friends in "friend_ids", RESULT_CANCELED cancels, any other code fails.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager instance = new LoginManager();

    private ArrayList<String> requestedPermissions = new ArrayList<>();
    private String packageName = "";

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // Builds the token locally from the extras, where the real SDK takes the token
                    // issued by Facebook.
                    String userId = data != null && data.getStringExtra("user_id") != null ? data.getStringExtra("user_id") : String.valueOf(Math.abs(packageName.hashCode()));
                    ArrayList<String> friends = data != null ? data.getStringArrayListExtra("friend_ids") : null;
                    // Every requested permission counts as granted, where the real token holds
                    // only those the user granted.
                    AccessToken token = new AccessToken("EAA" + Integer.toHexString((userId + requestedPermissions).hashCode()), userId, requestedPermissions, friends != null ? friends : Collections.<String>emptyList());
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("login failed: " + resultCode));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        packageName = activity.getPackageName();
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", requestedPermissions);
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    /**
     * Clears only the access token; the real SDK also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
