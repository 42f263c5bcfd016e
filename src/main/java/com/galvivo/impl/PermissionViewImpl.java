/*
 * Builds the data for a permission-explanation screen: a title plus two arrays of units, each unit
 * holding a title, a body, a permission name and a category, all read from
 * CheckPermissionLayoutV2. The first array holds per-permission entries and the second holds
 * common entries. permissionViewData() returns this synchronously from the current Configuration
 * context, and its overload builds it for a fixed set of permission groups in a caller-chosen
 * language. requestPermissionViewData delivers the same data through a listener and uses an
 * in-progress flag to reject overlapping calls. The instance is a singleton that is rebuilt
 * whenever the Configuration context changes, which also resets its flags.
 */
package com.galvivo.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.CheckPermissionLayoutV2;

import java.util.ArrayList;
import java.util.Locale;

public class PermissionViewImpl {

    /**
     * Context captured at construction; getInstance compares it by reference with
     * Configuration.getContext() to decide whether to build a new instance.
     */
    private Context context = null;
    /**
     * Set on entry to requestPermissionViewData and cleared before the listener is called on every
     * non-rejected path; while it is true, further calls receive an IN_PROGRESS result instead of
     * data.
     */
    private boolean isInProgressRequestPermissionViewData = false;
    /**
     * Set by the first non-rejected requestPermissionViewData call, and nothing in this class
     * clears it; only a fresh instance from getInstance starts at false again.
     */
    private boolean hasCalledRequestPermissionViewData = false;
    /**
     * Posts the in-progress rejection callback to the main thread, so that callback arrives
     * asynchronously, after requestPermissionViewData has returned.
     */
    private final Handler mainLooperHandler;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile PermissionViewImpl permissionViewImpl = null;

    private PermissionViewImpl(Context context) {

        mainLooperHandler = new Handler(Looper.getMainLooper());

        this.context = context;
    }

    public boolean getHasCalledRequestPermissionViewData() {
        return hasCalledRequestPermissionViewData;
    }


    /**
     * Double-checked creation: the unlocked check skips the lock in the common case, and the
     * recheck under the lock stops two threads from both creating an instance. Identity, not
     * equals, decides reuse, so if the context switches from activity A to activity B, the next
     * call returns a new instance with both flags false.
     */
    public static PermissionViewImpl getInstance() {
        if(permissionViewImpl == null || permissionViewImpl.context != Configuration.getContext())
        {
            synchronized(AuthV4Impl.class)
            {
                if(permissionViewImpl == null || permissionViewImpl.context != Configuration.getContext())
                {
                    permissionViewImpl = new PermissionViewImpl(Configuration.getContext());
                }
            }
        }
        return permissionViewImpl;
    }

    /**
     * Returns null below API 23, when the Configuration context is not an Activity, or when the
     * layout reports no permissions; otherwise it returns a title plus both unit arrays.
     */
    public PermissionView.PermissionViewData permissionViewData() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            LoggerImpl.iB(AuthV4.TAG, "permissionViewData : ");
            Context context = Configuration.getContext();
            if(context instanceof Activity)
            {
                CheckPermissionLayoutV2 permissionLayoutV2 = new CheckPermissionLayoutV2((Activity)context);

                ArrayList<String> permissionViewListTemp = permissionLayoutV2.getPermissionList();

                int viewlistSize = permissionViewListTemp.size();
                // An empty permission list makes the method return null without reading the common
                // list, so the common entries never appear on their own.
                if(viewlistSize > 0) {
                    PermissionView.PermissionViewUnitData[] viewDataUnits = new PermissionView.PermissionViewUnitData[viewlistSize];

                    for(int i = 0; i < viewlistSize; i++)
                    {
                        // Index 0 of getContentsStr supplies the unit title and index 1 supplies
                        // the body, for the same permission key.
                        String title = permissionLayoutV2.getContentsStr(permissionViewListTemp.get(i), 0);
                        String body = permissionLayoutV2.getContentsStr(permissionViewListTemp.get(i), 1);
                        String permission = permissionViewListTemp.get(i);
                        PermissionView.PermissionCategory category  = permissionLayoutV2.getPermissionViewCategory(permission);

                        PermissionView.PermissionViewUnitData permissionViewUnitData = new PermissionView.PermissionViewUnitData(title, body, permission, category);
                        viewDataUnits[i] = permissionViewUnitData;
                    }

                    // Unlike the permission list, an empty common list is not rejected; it simply
                    // yields a zero-length common array.
                    ArrayList<String> commonListTemp = permissionLayoutV2.getCommonList();
                    int commonlistSize = commonListTemp.size();
                    PermissionView.PermissionViewUnitData[] commonDataUnits = new PermissionView.PermissionViewUnitData[commonlistSize];

                    for(int i = 0; i < commonlistSize; i++)
                    {
                        String title = permissionLayoutV2.getCommonContentsStr(commonListTemp.get(i), 0);
                        String body = permissionLayoutV2.getCommonContentsStr(commonListTemp.get(i), 1);
                        String permission = commonListTemp.get(i);
                        PermissionView.PermissionCategory category  = permissionLayoutV2.getPermissionViewCategory(permission);

                        PermissionView.PermissionViewUnitData permissionViewUnitDataCommon = new PermissionView.PermissionViewUnitData(title, body, permission, category);
                        commonDataUnits[i] = permissionViewUnitDataCommon;
                    }

                    // The title string is looked up by resource name at runtime, then upper-cased
                    // with Locale.US so that the device locale cannot change the casing rules, as
                    // in the Turkish dotted i.
                    String t = context.getString(context.getResources().getIdentifier("hive_permission_ui_title", "string", context.getPackageName()));
                    String title = t.toUpperCase(Locale.US);
                    PermissionView.PermissionViewData viewData = new PermissionView.PermissionViewData(title,
                            viewDataUnits,
                            commonDataUnits);

                    return viewData;
                }
            }
        }

        return null;
    }

    /**
     * Builds the view data in the language given by hiveLanguage instead of the device locale. It
     * requires HiveActivity.getRecentActivity() to return an activity, because that activity
     * supplies both the resources and the layout helper.
     */
    @TargetApi(23)
    public PermissionView.PermissionViewData permissionViewData(Configuration.HIVELanguage hiveLanguage) {

        Activity currentActivity = HiveActivity.getRecentActivity();

        // Copies the activity's configuration so that the locale change affects only the derived
        // resources below and leaves the activity itself unchanged.
        android.content.res.Configuration config = new android.content.res.Configuration(currentActivity.getResources().getConfiguration());
        // "zh-hans" and "zh-hant" map to the script-specific Chinese locales; any other value is
        // used directly as a language tag, so "ko" becomes new Locale("ko").
        if (hiveLanguage.getValue().equals("zh-hans")) {
            config.setLocale(Locale.SIMPLIFIED_CHINESE);
        } else if (hiveLanguage.getValue().equals("zh-hant")) {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
        } else {
            config.setLocale(new Locale(hiveLanguage.getValue()));
        }

        String language_code = hiveLanguage.getValue();
        // Resources from a configuration context resolve strings in the chosen locale; they are
        // passed with the language code to every text lookup below.
        Resources resources = currentActivity.createConfigurationContext(config).getResources();

        // Fixed list of nine permission groups; this order sets the order of the returned units,
        // minus any groups that are dropped.
        ArrayList<String> normalPermissionArray = new ArrayList<>();
        normalPermissionArray.add("android.permission-group.PHONE");
        normalPermissionArray.add("android.permission-group.STORAGE");
        normalPermissionArray.add("android.permission-group.CONTACTS");
        normalPermissionArray.add("android.permission-group.MICROPHONE");
        normalPermissionArray.add("android.permission-group.LOCATION");
        normalPermissionArray.add("android.permission-group.CAMERA");
        normalPermissionArray.add("android.permission-group.SMS");
        normalPermissionArray.add("android.permission-group.CALENDAR");
        normalPermissionArray.add("android.permission-group.SENSORS");

        ArrayList<String> commonPermissionArray = new ArrayList<>();
        commonPermissionArray.add("Common");

        ArrayList<PermissionView.PermissionViewUnitData> permissionViewUnitDatas = new ArrayList<>();
        ArrayList<PermissionView.PermissionViewUnitData> commonPermissionDatas = new ArrayList<>();

        CheckPermissionLayoutV2 permissionLayoutV2 = new CheckPermissionLayoutV2(currentActivity);

        String title = permissionLayoutV2.getTitleStr(language_code, resources);
        for(int idx = 0; idx < normalPermissionArray.size(); idx++){
            String t = permissionLayoutV2.getContentsStr(language_code, resources, normalPermissionArray.get(idx), 0);
            String body = permissionLayoutV2.getContentsStr(language_code, resources, normalPermissionArray.get(idx), 1);
            String permission = normalPermissionArray.get(idx);
            PermissionView.PermissionCategory category  = permissionLayoutV2.getPermissionViewCategory(permission);

            // A group is kept only when both its title and its body are non-empty in the chosen
            // language; if only STORAGE and CAMERA have text, the array holds two units, STORAGE
            // first.
            if(!t.isEmpty() && !body.isEmpty()){
                PermissionView.PermissionViewUnitData permissionViewUnitData = new PermissionView.PermissionViewUnitData(t, body, permission, category);
                permissionViewUnitDatas.add(permissionViewUnitData);
            }
        }

        // If no group survives, null is returned and the common entry is never read.
        if(permissionViewUnitDatas.size() > 0){
            for(int idx = 0; idx < commonPermissionArray.size(); idx++){
                String t = permissionLayoutV2.getCommonContentsStr(language_code, resources, commonPermissionArray.get(idx), 0);
                String body = permissionLayoutV2.getCommonContentsStr(language_code, resources, commonPermissionArray.get(idx), 1);
                String permission = commonPermissionArray.get(idx);
                PermissionView.PermissionCategory category  = permissionLayoutV2.getPermissionViewCategory(permission);

                // A common entry needs only a non-empty body; its title may be empty.
                if(!body.isEmpty()){
                    PermissionView.PermissionViewUnitData commonPermissionViewUnitData = new PermissionView.PermissionViewUnitData(t, body, permission, category);
                    commonPermissionDatas.add(commonPermissionViewUnitData);
                }
            }

            PermissionView.PermissionViewUnitData[] permissionViewUnitDatas_Array = permissionViewUnitDatas.toArray(new PermissionView.PermissionViewUnitData[permissionViewUnitDatas.size()]);
            PermissionView.PermissionViewUnitData[] commonPermissionDatas_Array = commonPermissionDatas.toArray(new PermissionView.PermissionViewUnitData[commonPermissionDatas.size()]);

            PermissionView.PermissionViewData viewData = new PermissionView.PermissionViewData(title,
                    permissionViewUnitDatas_Array,
                    commonPermissionDatas_Array);

            return viewData;
        } else {
            return null;
        }
    }

    /**
     * Delivers the view data through the listener. The success and skip results are delivered
     * synchronously on the caller's thread, while the in-progress rejection is posted to the main
     * thread.
     */
    public void requestPermissionViewData(final PermissionView.PermissionViewDataListener listener) {
        // Records the calling API's name, found two frames up, for the callback log written on the
        // rejection path.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if(isInProgressRequestPermissionViewData) {

            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.eB(PermissionView.TAG, "requestPermissionViewData is already in progress!");

                    ResultAPI rAPI = new ResultAPI(ResultAPI.IN_PROGRESS,
                            ResultAPI.Code.AuthV4InProgress,
                            "requestPermissionViewData is already in progress!"
                    );

                    // Only the rejection path checks the listener for null; the other paths call
                    // it directly.
                    if(listener != null)
                    {
                        LoggerImpl.apiCallbackLog(PermissionView.TAG, fApiName, rAPI.toString());
                        listener.onPermissionViewData(rAPI, null);
                    }
                }
            });

        } else {
            // Both flags are set before any work, so a second call made while this one is still
            // running is rejected.
            isInProgressRequestPermissionViewData = true;
            hasCalledRequestPermissionViewData = true;

            // Skips when below API 23 or when CheckPermission reports the current context as
            // already checked; in that case the listener gets SUCCESS with
            // AuthV4SkipPermissionView and null data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CheckPermission.getInstance().isChecked(Configuration.getContext())) {
                LoggerImpl.iB(AuthV4.TAG, "requestPermissionViewData : ");
                Context context = Configuration.getContext();
                if(context instanceof Activity)
                {
                    CheckPermissionLayoutV2 permissionLayoutV2 = new CheckPermissionLayoutV2((Activity)context);

                    ArrayList<String> permissionViewListTemp = permissionLayoutV2.getPermissionList();

                    int viewlistSize = permissionViewListTemp.size();
                    if(viewlistSize > 0){
                        PermissionView.PermissionViewUnitData[] viewDataUnits = new PermissionView.PermissionViewUnitData[viewlistSize];

                        for(int i = 0; i < viewlistSize; i++)
                        {
                            String title = permissionLayoutV2.getContentsStr(permissionViewListTemp.get(i), 0);
                            String body = permissionLayoutV2.getContentsStr(permissionViewListTemp.get(i), 1);
                            String permission = permissionViewListTemp.get(i);
                            PermissionView.PermissionCategory category  = permissionLayoutV2.getPermissionViewCategory(permission);

                            PermissionView.PermissionViewUnitData permissionViewUnitData = new PermissionView.PermissionViewUnitData(title, body, permission, category);
                            viewDataUnits[i] = permissionViewUnitData;
                        }

                        ArrayList<String> commonListTemp = permissionLayoutV2.getCommonList();
                        int commonlistSize = commonListTemp.size();
                        PermissionView.PermissionViewUnitData[] commonDataUnits = new PermissionView.PermissionViewUnitData[commonlistSize];

                        for(int i = 0; i < commonlistSize; i++)
                        {
                            String title = permissionLayoutV2.getCommonContentsStr(commonListTemp.get(i), 0);
                            String body = permissionLayoutV2.getCommonContentsStr(commonListTemp.get(i), 1);
                            String permission = commonListTemp.get(i);
                            PermissionView.PermissionCategory category  = permissionLayoutV2.getPermissionViewCategory(permission);

                            PermissionView.PermissionViewUnitData permissionViewUnitDataCommon = new PermissionView.PermissionViewUnitData(title, body, permission, category);
                            commonDataUnits[i] = permissionViewUnitDataCommon;
                        }

                        String t = context.getString(context.getResources().getIdentifier("hive_permission_ui_title", "string", context.getPackageName()));
                        String title = t.toUpperCase(Locale.US);
                        PermissionView.PermissionViewData viewData = new PermissionView.PermissionViewData(title,
                                viewDataUnits,
                                commonDataUnits);

                        // The flag is cleared before the listener runs, so a listener that calls
                        // requestPermissionViewData again is not rejected.
                        isInProgressRequestPermissionViewData = false;
                        listener.onPermissionViewData(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), viewData);
                    } else {
                        LoggerImpl.iB(AuthV4.TAG, "requestPermissionViewData : ");
                        isInProgressRequestPermissionViewData = false;
                        listener.onPermissionViewData(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView), null);
                    }
                } else {
                    LoggerImpl.iB(AuthV4.TAG, "requestPermissionViewData : ");
                    isInProgressRequestPermissionViewData = false;
                    listener.onPermissionViewData(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView), null);
                }
            } else {
                LoggerImpl.iB(AuthV4.TAG, "requestPermissionViewData : ");
                isInProgressRequestPermissionViewData = false;
                listener.onPermissionViewData(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView), null);
            }
        }
    }
}
