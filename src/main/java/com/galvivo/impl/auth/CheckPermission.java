/*
 * Tracks which Android runtime permissions are requested, reports which of them are denied, and
 * starts UserAgreeDialog on the main thread to ask for them. One shared instance holds the
 * permission list: READ_PHONE_STATE is added when the instance is created, and
 * WRITE_EXTERNAL_STORAGE is added only after setEnableRequestStoragePermission.
 * getDeniedPermissionList and getCheckPermissionCase both walk that list, and
 * getCheckPermissionCase turns the denied set into a case number that getToastMsg maps to a
 * message. Two one-way flags (permission checked, and OS permission requested during setup) are
 * kept as the string true in Property, which is loaded on demand before each read or write.
 */
package com.galvivo.impl.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

import java.util.ArrayList;

/**
 * Context.checkSelfPermission exists only from API 23, and this annotation marks the class as
 * targeting M.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CheckPermission {
    public static final int CHECK_PERMISSION_REQUEST_CODE = 29512;
    public static final int SETTING_ACTION_REQUEST_CODE = 31112;
    /**
     * This action is set on both intents built in requestPermission and
     * requestPermissionWithoutPermissionDescription.
     */
    public static final String CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION";
    /**
     * 싱글톤 인스턴스
     */
    private static CheckPermission mInstance;

    /**
     * Field initializers run before this constructor body, so PERMISSIONS already exists here.
     * READ_PHONE_STATE is therefore always at index 0, which getCheckPermissionCase relies on.
     */
    private CheckPermission(){
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] create");

        // permission add
        PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * CheckPermission Instance 생성
     *
     * @return CheckPermission
     */
    public static CheckPermission getInstance() {
        // The first call creates the instance and later calls return the stored one, so every
        // caller shares the same permission list and listener.
        if (mInstance == null) {
            synchronized (CheckPermission.class) {
                mInstance = new CheckPermission();
            }
        }
        return mInstance;
    }

    /**
     * 퍼미션 요청 정보
     */
    private ArrayList<String> PERMISSIONS = new ArrayList<String>();
    private boolean isEnableRequestStoragePermission = false;

    public void setEnableRequestStoragePermission(){
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] setEnableRequestStoragePermission");
        // The flag stops WRITE_EXTERNAL_STORAGE from being added twice. It is appended after
        // READ_PHONE_STATE, so it lands at index 1, and repeat calls leave the list unchanged.
        if (isEnableRequestStoragePermission == false)
            PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        isEnableRequestStoragePermission = true;
    }

    /**
     * 퍼미션 결과 인터페이스
     */
    public interface OnAuthCheckPermissionListener {
        void onAuthCheckPermissionListener();
    }

    /**
     * 퍼미션 결과 콜백 저장
     */
    OnAuthCheckPermissionListener listener = null;

    /**
     * 인터페이스 세팅
     */
    public void setListener(OnAuthCheckPermissionListener listener) {
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] setParam");
        // This replaces any earlier listener, because only one is held.
        this.listener = listener;
    }

    /**
     * Returns null until setListener has been called.
     */
    public OnAuthCheckPermissionListener getListener(){
        return this.listener;
    }

    /**
     * 퍼미션 허용 체크
     */
    public String[] getDeniedPermissionList(Context context) {
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] checkPermission");

        // Denied permissions are collected in list order, so READ_PHONE_STATE comes before
        // WRITE_EXTERNAL_STORAGE in the result.
        ArrayList<String> needRequestPermission = new ArrayList();

        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] " + permission + " permission denied.");
                needRequestPermission.add(permission);
            } else {
                LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] " + permission + " permission granted.");
            }
       }

       // When every permission is granted, this returns an empty array, not null.
       return (String[]) needRequestPermission.toArray(new String[needRequestPermission.size()]);
    }

    public void requestPermission(final Context context) {
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] requestPermission.");
        // 권한 확인이 필요한 액티비티를 실행
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, UserAgreeDialog.class);
                intent.setAction(CheckPermission.CHECK_PERMISSION_ACTION);
                context.startActivity(intent);
            }
        });
    }

    public void requestPermissionWithoutPermissionDescription(final Context context) {
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] requestPermissionWithoutPermissionDescription.");
        // 권한 확인이 필요한 액티비티를 실행
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, UserAgreeDialog.class);
                intent.setAction(CheckPermission.CHECK_PERMISSION_ACTION);
                // This extra is the only difference from requestPermission: the intent carries
                // useUI set to false for UserAgreeDialog to read.
                intent.putExtra("useUI", false);
                context.startActivity(intent);
            }
        });
    }

    public boolean isChecked(Context context) {
        // The store is loaded only if it is not already loaded, so the flag comes from the saved
        // properties.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        boolean isChecked = false;
        // Only the exact text true counts, so a missing key or any other value gives false.
        if (TextUtils.equals("true", Property.getInstance().getValue(AuthKeys.IS_CHECKED_PERMISSION))) {
            isChecked = true;
        }
        else{
            isChecked = false;
        }

        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] isChecked: " + isChecked);
        return isChecked;
    }

    public void checked(Context context) {
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] checked");

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // This flag is only ever set to true; nothing in this class clears it.
        Property.getInstance().setValue(AuthKeys.IS_CHECKED_PERMISSION, "true");
        // An explicit write happens only when autosave is off; with autosave on, persisting is
        // left to Property.
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(context);
        }
    }

    public boolean isOSpermissionRequestedWhileSetup(Context context) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // Same rule as isChecked: only the stored text true means the request was made.
        boolean isRequested = TextUtils.equals("true", Property.getInstance().getValue(AuthKeys.OS_PERMISSION_REQUESTED_WHILE_SETUP));
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] is os permission requested while setup?" + isRequested);
        return isRequested;
    }

    public void osPermissionRequestedWhileSetup(Context context) {
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] os permission is requsted while setup");

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // The value is stored under the permission.-prefixed key and persisted the same way as in
        // checked.
        Property.getInstance().setValue(AuthKeys.OS_PERMISSION_REQUESTED_WHILE_SETUP, "true");
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(context);
        }
    }

    public int getCheckPermissionCase(Activity activity) {
        int caseCount = 0;
        int deniedPermissionCount=0;
        int selectCase = 0;
        for (String key : PERMISSIONS) {
            LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] getCheckPermissionCase PERMISSIONS: " + key);
        }

        // After the loop, caseCount is minus the number of denied permissions, and
        // deniedPermissionCount is the index of the last denied one.
        for (int i = 0; i < PERMISSIONS.size(); i++) {
            if (activity.checkSelfPermission(PERMISSIONS.get(i))
                    == PackageManager.PERMISSION_GRANTED) {
                caseCount+=0;
            } else {
                caseCount+=-1;
                deniedPermissionCount=i;
            }
        }
        // If nothing is denied, the result is 0. If exactly one is denied, the result is 3 for
        // index 0 (READ_PHONE_STATE), 5 for index 1 (WRITE_EXTERNAL_STORAGE when enabled), and 1
        // for any higher index. If two or more are denied, the result is 1. Example: with
        // [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE] and only storage denied, caseCount is -1 and
        // the index is 1, giving 5; with both denied, caseCount is -2, giving 1.
        switch (caseCount) {
            case 0:
                selectCase = 0;
                break;
            case -1:
                if(deniedPermissionCount==0){
                    selectCase = 3;
                }
                else if(deniedPermissionCount==1){
                    selectCase = 5;
                }
                else{
                    selectCase = 1;
                }
                break;
            default:
                selectCase = 1;
                break;
        }
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] selectCheckPermissionCase : " + selectCase);
        return selectCase;
    }

    public String getToastMsg(Activity activity){
        // For the values getCheckPermissionCase returns, 0 and 1 give hive_permission_request1, 3
        // (only phone state denied) gives hive_permission_request4, and 5 (only storage denied)
        // gives hive_permission_request7. Each text is looked up by key through
        // Resource.getString.
        int checkPermissionCase = getCheckPermissionCase(activity);
        String toastMessage = "";
        switch(checkPermissionCase){
            case 0:
                toastMessage=Resource.getString("hive_permission_request1");
                break;
            case 1:
                toastMessage =Resource.getString("hive_permission_request1");
                break;
            case 2:
                toastMessage=Resource.getString("hive_permission_request1");
                break;
            case 3:
                toastMessage=Resource.getString("hive_permission_request4");
                break;
            case 4:
                toastMessage=Resource.getString("hive_permission_request4");
                break;
            case 5:
                toastMessage=Resource.getString("hive_permission_request7");
                break;
            case 6:
                toastMessage=Resource.getString("hive_permission_request7");
                break;
            default:
                toastMessage=Resource.getString("hive_permission_request1");
                break;
        }
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] getToastMsg : " + toastMessage);
        return toastMessage;
    }

    public String[] getFlipperText(Context context){
        LoggerImpl.dB(Auth.TAG, "[AuthCheckPermission] getFlipperText");

        String[] text_flipper={"","",""};
        String txt_flipper1="";
        String txt_flipper2="";
        txt_flipper1=Resource.getString("hive_permission_request13");
        txt_flipper2=Resource.getString("hive_permission_request14");

        String txt_flipper3="";
        String txt_flipper4="";
        txt_flipper3=Resource.getString("hive_permission_request15");
        txt_flipper4=Resource.getString("hive_permission_request16");

        String txt_moreInfo=Resource.getString("hive_permission_request17");

        // The first two entries each join two lines, a blank line and the
        // hive_permission_request17 line; for example, the first is request13, newline, request14,
        // two newlines, request17. The third entry is the skip text alone.
        text_flipper[0] = txt_flipper1+"\n"+txt_flipper2+"\n\n"+txt_moreInfo;
        text_flipper[1] = txt_flipper3+"\n"+txt_flipper4+"\n\n"+txt_moreInfo;
        text_flipper[2] = Resource.getString("hive_permission_skip");
        return text_flipper;
    }
}
