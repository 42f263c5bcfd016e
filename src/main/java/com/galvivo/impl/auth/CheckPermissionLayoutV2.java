/*
 * Builds a full-screen notice that lists, for each dangerous permission group the app's manifest
 * requests, a localized title and description, followed by one shared note and an OK button. The
 * constructor reads the language from ConfigurationImpl and gathers the matching groups into
 * permissionList. Only when a finish listener is given does it also inflate the layout into the
 * activity and call resetUI to fill it. resetUI runs again from onConfigurationChanged after the
 * locale is re-applied, so it first clears the rows it made before. Without a listener the object
 * only serves the group list and string lookups to other callers.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivo.AuthV4;
import com.galvivo.PermissionView;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ConfigurationImpl;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class CheckPermissionLayoutV2 extends LinearLayout {

    /**
     * Callback run on each finish() call, which comes from the OK button or onBackKeyDown; the
     * owner decides what happens to the screen.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Key of the only shared note; getCommonList returns it, and getCommonContentsStr(String,
     * Resources, String, int) matches it to pick the common description.
     */
    static final String COMMON = "Common";

    /**
     * Application context of the activity; resource identifiers are resolved by name against its
     * package, while views and most string reads go through activity.
     */
    private Context context;
    private Activity activity;
    /**
     * Null means headless mode: the constructor then skips inflating and building the UI, and
     * finish() does nothing.
     */
    private OnFinishedListener finishedListener;

    private LinearLayout permissionLayoutTop;
    private TextView permissionLayoutTopTitle;
    private LinearLayout permissionLayoutContentView;
    private TextView permissionLayoutButtonOK;
    /**
     * Row containers that resetUI added to permissionLayoutContentView; created only when a
     * listener is given, and emptied at the start of each resetUI run so a rebuild does not stack
     * rows.
     */
    private ArrayList<LinearLayout> textViewArr;

    /**
     * Distinct dangerous groups requested by the manifest; filled by checkPermissionGroup and
     * handed out as the same list by getPermissionList.
     */
    private ArrayList<String> permissionList;
    /**
     * Language code from ConfigurationImpl, or "en" when that is empty; "zh-hans" and "zh-hant"
     * map to the Chinese locales, and any other value goes to new Locale.
     */
    private String language;

    private int screenWidth;
    private int screenHeight;

    private boolean isLandscape=false;
    private LinearLayout rootView;

    /**
     * Notifies the listener only; the view stays attached until the owner acts.
     */
    public void finish() {
        if (finishedListener != null) {
            finishedListener.onFinished();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The stored language is forced onto the new configuration and made the default, so a
        // system locale change does not replace it; e.g. "zh-hant" gives TRADITIONAL_CHINESE and
        // "ko" gives new Locale("ko").
        if (language != null) {
            if (newConfig != null) {
                if (getContext() != null) {
                    Locale locale;
                    if (language.equals("zh-hans")) locale = Locale.SIMPLIFIED_CHINESE;
                    else if (language.equals("zh-hant")) locale = Locale.TRADITIONAL_CHINESE;
                    else locale = new Locale(language);
                    newConfig.locale = locale;
                    Locale.setDefault(locale);
                    getContext().getResources().updateConfiguration(newConfig, getContext().getResources().getDisplayMetrics());
                }
            }
        }

        // The children are dropped and the layout re-inflated so its resources are read again
        // under the new configuration; resetUI must then find the views afresh, because the
        // earlier references belong to the removed children.
        rootView.removeAllViews();
        rootView = (LinearLayout) inflate(activity, context.getResources().getIdentifier("checkpermission_layout_v2", "layout", context.getPackageName()), this);
        activity.setContentView(rootView);
        resetUI();
    }

    private void resetUI() {

        // Views are found by resource name at runtime, so checkpermission_layout_v2 must define
        // these four ids.
        permissionLayoutTop = (LinearLayout) findViewById(context.getResources().getIdentifier("permissionLayoutTop", "id", context.getPackageName()));
        permissionLayoutTopTitle = (TextView) findViewById(context.getResources().getIdentifier("permissionLayoutTopTitle", "id", context.getPackageName()));
        permissionLayoutContentView = (LinearLayout) findViewById(context.getResources().getIdentifier("permissionLayoutContentView", "id", context.getPackageName()));
        permissionLayoutButtonOK = (TextView) findViewById(context.getResources().getIdentifier("permissionLayoutButtonOK", "id", context.getPackageName()));

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        int orientation = context.getResources().getConfiguration().orientation;
        int gravity;
        // Portrait takes the width and landscape the height, so on a 1080×2340 phone the basis is
        // 1080 in both orientations, and every text size and spacer below scales from it.
        int screenSmallestWidth = orientation==Configuration.ORIENTATION_PORTRAIT?screenWidth:screenHeight;

        float displaySizeMultiplyingRatio = screenSmallestWidth / 1440.f;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        // Landscape aligns text to the line start, or to the end for "ar"; portrait centres
        // everything.
        if (isLandscape) {
            if (language.equals("ar")) {
                gravity = (Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                gravity = (Gravity.START | Gravity.CENTER_VERTICAL);
            }
        } else {
            gravity = Gravity.CENTER;
        }
        permissionLayoutTop.setGravity(gravity);
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        if(Build.VERSION.SDK_INT > 8){
            formatter.setRoundingMode(RoundingMode.HALF_DOWN);
        }
        float f = new Float(formatter.format(displaySizeMultiplyingRatio)).floatValue();


        // Upper-casing with Locale.US keeps the label independent of the default locale that
        // onConfigurationChanged may have set.
        permissionLayoutTopTitle.setText(activity.getString(context.getResources().getIdentifier("hive_permission_ui_title", "string", context.getPackageName())).toUpperCase(Locale.US));
        permissionLayoutTopTitle.setGravity(gravity);

        permissionLayoutButtonOK.setText(activity.getString(context.getResources().getIdentifier("hive_permission_ui_ok", "string", context.getPackageName())).toUpperCase(Locale.US));
        permissionLayoutButtonOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On a rebuild each earlier row and the content container are emptied first; on the first
        // run the list is still empty, so nothing is removed.
        if (textViewArr != null) {
            for (LinearLayout ll : textViewArr) {
                ll.removeAllViews();
            }
            textViewArr.clear();

            permissionLayoutContentView.removeAllViews();
        }

        int permissionListSize = permissionList.size();
        for (int ii=0; ii<permissionListSize; ii++) {
            // A group is shown only when both its title (index 0) and description (index 1)
            // resolve to non-empty text, so a missing translation leaves that group out.
            if (TextUtils.isEmpty(getContentsStr(permissionList.get(ii), 0)) == false &&
                    TextUtils.isEmpty(getContentsStr(permissionList.get(ii), 1)) == false) {

                LinearLayout titleContentLayout = new LinearLayout(activity);
                titleContentLayout.setOrientation(LinearLayout.VERTICAL);
                titleContentLayout.setGravity(gravity);

                // The ratios are dimen resources read as raw floats; each size is the basis times
                // a ratio, e.g. a ratio of 0.04 on a 1080 px basis gives a 43.2 px title.
                TypedValue titleTextRatioValue = new TypedValue();
                getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_text_ratio", "dimen", context.getPackageName()), titleTextRatioValue, true);
                float titleTextRatio = titleTextRatioValue.getFloat();
                TypedValue contentTextRatioValue = new TypedValue();
                getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_content_text_ratio", "dimen", context.getPackageName()), contentTextRatioValue, true);
                float contentTextRatio = contentTextRatioValue.getFloat();

                TextView titleTextView = new TextView(activity);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSmallestWidth*titleTextRatio);
                titleTextView.setTextColor(Color.parseColor("#222222"));
                titleTextView.setTypeface(null, Typeface.BOLD);
                titleTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                titleTextView.setText(getContentsStr(permissionList.get(ii), 0));

                // Empty LinearLayout used as a fixed-height spacer; its height is truncated to
                // int, so 1080 × 0.01 = 10.8 becomes 10 px.
                LinearLayout marginBetweenTitleAndContentView = new LinearLayout(activity);
                int titleMarginDimenRatio = context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_margin_ratio", "dimen", context.getPackageName());
                TypedValue titleMarginValue = new TypedValue();
                getResources().getValue(titleMarginDimenRatio, titleMarginValue, true);
                float titleMarginRatio = titleMarginValue.getFloat();
                int titleMarginSize = (int)(screenSmallestWidth*titleMarginRatio);
                marginBetweenTitleAndContentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleMarginSize));

                TextView contentTextView = new TextView(activity);
                contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSmallestWidth*contentTextRatio);
                contentTextView.setTextColor(Color.parseColor("#444444"));
                contentTextView.setTypeface(null, Typeface.ITALIC);
                contentTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                contentTextView.setText(getContentsStr(permissionList.get(ii), 1));

                titleTextView.setGravity(gravity);
                contentTextView.setGravity(gravity);

                // Font padding is turned off so that the spacer heights alone set the gaps between
                // lines.
                titleTextView.setIncludeFontPadding(false);
                contentTextView.setIncludeFontPadding(false);

                titleContentLayout.addView(titleTextView);
                titleContentLayout.addView(marginBetweenTitleAndContentView);
                titleContentLayout.addView(contentTextView);

                LinearLayout marginBetweenEachContentView = new LinearLayout(activity);

                LayoutParams layoutParams = null;
                // The spacer after a row uses the content margin for every index before the last
                // in permissionList and the title margin for the last index; the test is on the
                // list index, not on how many rows were shown.
                if (ii < permissionListSize-1) {
                    int contentMarginDimenRatio = context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_content_margin_ratio", "dimen", context.getPackageName());
                    TypedValue marginValue = new TypedValue();
                    getResources().getValue(contentMarginDimenRatio, marginValue, true);
                    float contentMarginRatio = marginValue.getFloat();
                    int marginSize = (int)(screenSmallestWidth*contentMarginRatio);
                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, marginSize);
                } else {
                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, titleMarginSize);
                }
                marginBetweenEachContentView.setLayoutParams(layoutParams);
                titleContentLayout.addView(marginBetweenEachContentView);

                // Recorded so the next resetUI can clear this row.
                textViewArr.add(titleContentLayout);
                permissionLayoutContentView.addView(titleContentLayout);
            }
        }

        // When permissionList is not empty, one shared-note row follows, built like the entries
        // but with a single-space title so its height and spacing match theirs.
        if (permissionListSize > 0) {
            LinearLayout titleContentLayout = new LinearLayout(activity);
            titleContentLayout.setOrientation(LinearLayout.VERTICAL);
            titleContentLayout.setGravity(gravity);

            TypedValue titleTextRatioValue = new TypedValue();
            getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_text_ratio", "dimen", context.getPackageName()), titleTextRatioValue, true);
            float titleTextRatio = titleTextRatioValue.getFloat();
            TypedValue contentTextRatioValue = new TypedValue();
            getResources().getValue(context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_content_text_ratio", "dimen", context.getPackageName()), contentTextRatioValue, true);
            float contentTextRatio = contentTextRatioValue.getFloat();

            TextView titleTextView = new TextView(activity);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSmallestWidth*titleTextRatio);
            titleTextView.setTextColor(Color.parseColor("#222222"));
            titleTextView.setTypeface(null, Typeface.BOLD);
            titleTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            titleTextView.setText(" ");

            LinearLayout marginBetweenTitleAndContentView = new LinearLayout(activity);
            int titleMarginDimenRatio = context.getResources().getIdentifier("com_galvivo_sdk_checkpermission_array_title_margin_ratio", "dimen", context.getPackageName());
            TypedValue titleMarginValue = new TypedValue();
            getResources().getValue(titleMarginDimenRatio, titleMarginValue, true);
            float titleMarginRatio = titleMarginValue.getFloat();
            int titleMarginSize = (int)(screenSmallestWidth*titleMarginRatio);
            marginBetweenTitleAndContentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleMarginSize));

            TextView contentTextView = new TextView(activity);
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSmallestWidth*contentTextRatio);
            contentTextView.setTextColor(Color.parseColor("#444444"));
            contentTextView.setTypeface(null, Typeface.ITALIC);
            contentTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            contentTextView.setText(getCommonContentsStr());

            titleTextView.setGravity(gravity);
            contentTextView.setGravity(gravity);

            titleTextView.setIncludeFontPadding(false);
            contentTextView.setIncludeFontPadding(false);

            titleContentLayout.addView(titleTextView);
            titleContentLayout.addView(marginBetweenTitleAndContentView);
            titleContentLayout.addView(contentTextView);

            LinearLayout marginBetweenEachContentView = new LinearLayout(activity);

            LayoutParams layoutParams = null;
            // The shared note always ends with the title-margin spacer.
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, titleMarginSize);
            marginBetweenEachContentView.setLayoutParams(layoutParams);
            titleContentLayout.addView(marginBetweenEachContentView);

            textViewArr.add(titleContentLayout);
            permissionLayoutContentView.addView(titleContentLayout);
        }

        // One-shot layout listener that unregisters itself on the first layout pass, using
        // removeOnGlobalLayoutListener from API 16 and the older method name before that.
        permissionLayoutButtonOK.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= 16){
                    permissionLayoutButtonOK.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    permissionLayoutButtonOK.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Rebuilds permissionList from the manifest: each requested permission's group is looked up
     * and kept only if it is one of nine dangerous groups. A permission with no group or an
     * unknown name throws inside the inner try, which logs it and moves to the next permission. A
     * failure reading the package, or a null requestedPermissions array when the manifest asks for
     * none, is caught by the outer try, and the list keeps whatever was added so far.
     */
    private void checkPermissionGroup(Context context) {
        permissionList = new ArrayList<String> ();

        PackageManager packageManager;
        try {
            packageManager = context.getApplicationContext().getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermission = packageInfo.requestedPermissions;
            for(int i=0; i < requestedPermission.length; i++){
                try {
                    // Lookups use activity's PackageManager, so activity must be assigned before
                    // this runs.
                    PermissionInfo p = activity.getPackageManager().getPermissionInfo(requestedPermission[i].toString(), 0);
                    PermissionGroupInfo pgi = activity.getPackageManager().getPermissionGroupInfo(p.group, 0);
                    if (pgi != null) {
                        String permissionGroup = pgi.name;
                        if (permissionGroup.equals("android.permission-group.PHONE") ||
                                permissionGroup.equals("android.permission-group.STORAGE") ||
                                permissionGroup.equals("android.permission-group.CONTACTS") ||
                                permissionGroup.equals("android.permission-group.MICROPHONE") ||
                                permissionGroup.equals("android.permission-group.LOCATION") ||
                                permissionGroup.equals("android.permission-group.CAMERA") ||
                                permissionGroup.equals("android.permission-group.CALENDAR") ||
                                permissionGroup.equals("android.permission-group.SMS") ||
                                permissionGroup.equals("android.permission-group.SENSORS")) {

                            permissionList.add(permissionGroup);
                        }
                    }
                }catch (Exception e){
                    LoggerImpl.wB(AuthV4.TAG, e.toString());
                }
            }

        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, e.toString());

        }

        // Drop duplicate groups; the resulting order is not preserved.
        HashSet<String> hashSet = new HashSet<String>(permissionList);

        permissionList.clear();
        permissionList.addAll(hashSet);
    }

    /**
     * Maps a group name to a PermissionView category; null and any group without its own category,
     * including CALENDAR, SMS and SENSORS, give Other.
     */
    public PermissionView.PermissionCategory getPermissionViewCategory(String permissionGroup) {
        if (permissionGroup == null) {
            return PermissionView.PermissionCategory.Other;
        }
        if (permissionGroup.equals("android.permission-group.PHONE")) {
            return PermissionView.PermissionCategory.Phone;
        } else if (permissionGroup.equals("android.permission-group.STORAGE")) {
            return PermissionView.PermissionCategory.Storage;
        } else if (permissionGroup.equals("android.permission-group.CONTACTS")) {
            return PermissionView.PermissionCategory.Contacts;
        } else if (permissionGroup.equals("android.permission-group.MICROPHONE")) {
            return PermissionView.PermissionCategory.Microphone;
        } else if (permissionGroup.equals("android.permission-group.LOCATION")) {
            return PermissionView.PermissionCategory.Location;
        } else if (permissionGroup.equals("android.permission-group.CAMERA")) {
            return PermissionView.PermissionCategory.Camera;
        } else {
            return PermissionView.PermissionCategory.Other;
        }
    }

    /**
     * Applies a locale to the application context's resources, working on a copy of the current
     * configuration, so that later lookups resolve in that language. It does not change the
     * language field, which resetUI and onConfigurationChanged keep using, and a null code throws,
     * as a switch on a null String does.
     */
    public void setLanguage(String _language) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = new android.content.res.Configuration(res.getConfiguration());
        switch (_language) {
            case "zh-hans":
                conf.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-hant":
                conf.locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                conf.locale = new Locale(_language);
                break;
        }
        context.getResources().updateConfiguration(conf, dm);
    }

    public ArrayList<String> getPermissionList() {
        return permissionList;
    }

    /**
     * Reads from the activity's resources with the stored language.
     */
    public String getContentsStr(String permissionGroup, int index) {
        return getContentsStr(language, activity.getResources(), permissionGroup, index);
    }

    /**
     * Same as getContentsStr(String, int), with the strings read from res, which
     * PermissionViewImpl makes for the requested languageCode.
     */
    public String getContentsStr(String languageCode, Resources res, String permissionGroup, int index) {

        // Both slots are built first and one is picked by index: 0 gives the title, 1 the
        // description, and any other index throws IndexOutOfBoundsException. A group not in the
        // switch leaves both as "", and a null group throws NullPointerException from the String
        // switch.
        ArrayList<String> contentsList = new ArrayList<String>();
        String stringForTitle = "";
        String stringForContent = "";

        switch (permissionGroup) {
            case "android.permission-group.PHONE" :
                stringForTitle = getString(res, "hive_permission_phone_title");
                stringForContent = getString(res, "hive_permission_phone_desc");
                break;
            case "android.permission-group.STORAGE" :
                stringForTitle = getString(res, "hive_permission_storage_title");
                stringForContent = getString(res, "hive_permission_storage_desc");
                break;
            case "android.permission-group.CONTACTS" :
                stringForTitle = getString(res, "hive_permission_contacts_title");
                stringForContent = getString(res, "hive_permission_contacts_desc");
                break;
            case "android.permission-group.MICROPHONE" :
                stringForTitle = getString(res, "hive_permission_microphone_title");
                stringForContent = getString(res, "hive_permission_microphone_desc");
                break;
            case "android.permission-group.LOCATION" :
                stringForTitle = getString(res, "hive_permission_location_title");
                stringForContent = getString(res, "hive_permission_location_desc");
                break;
            case "android.permission-group.CAMERA" :
                stringForTitle = getString(res, "hive_permission_camera_title");
                stringForContent = getString(res, "hive_permission_camera_desc");
                break;
            case "android.permission-group.CALENDAR" :
                stringForTitle = getString(res, "hive_permission_calendar_title");
                stringForContent = getString(res, "hive_permission_calendar_desc");
                break;
            case "android.permission-group.SMS" :
                stringForTitle = getString(res, "hive_permission_sms_title");
                stringForContent = getString(res, "hive_permission_sms_desc");
                break;
            case "android.permission-group.SENSORS" :
                stringForTitle = getString(res, "hive_permission_sensors_title");
                stringForContent = getString(res, "hive_permission_sensors_desc");
                break;
        }

        contentsList.add(stringForTitle);
        contentsList.add(stringForContent);

        return contentsList.get(index);
    }

    /**
     * Resolved through the activity, so it follows the current locale of the activity's resources.
     */
    public String getCommonContentsStr() {
        String resultStr = activity.getString(context.getResources().getIdentifier("hive_permission_common_desc", "string", context.getPackageName()));
        return resultStr;
    }

    /**
     * Keys of the shared notes that follow the permission entries; the layout shows one.
     */
    public ArrayList<String> getCommonList() {
        // A new one-element list is built on each call, so changes made by one caller do not reach
        // the next.
        ArrayList<String> commonList = new ArrayList<String>();
        commonList.add(COMMON);
        return commonList;
    }

    /**
     * Delegates with the stored language and the activity's resources.
     */
    public String getCommonContentsStr(String commonKey, int index) {
        return getCommonContentsStr(language, activity.getResources(), commonKey, index);
    }

    /**
     * index 0 gives the title, which the shared note does not have (""), and 1 its text; an
     * unknown key yields "" for both.
     */
    public String getCommonContentsStr(String languageCode, Resources res, String commonKey, int index) {
        // For commonKey "Common", index 1 gives the common description and index 0 gives ""; any
        // index outside 0..1 throws IndexOutOfBoundsException.
        ArrayList<String> contentsList = new ArrayList<String>();
        contentsList.add("");
        contentsList.add(COMMON.equals(commonKey) ? getString(res, "hive_permission_common_desc") : "");
        return contentsList.get(index);
    }

    /**
     * The screen title in upper case, as the layout shows it.
     */
    public String getTitleStr(String languageCode, Resources res) {
        // Locale.US upper-casing keeps the result the same under any default locale; under a
        // Turkish default, for instance, an i would otherwise become a dotted İ.
        return getString(res, "hive_permission_ui_title").toUpperCase(Locale.US);
    }

    /**
     * The identifier is looked up by name in the application context's package and the text is
     * then read from res; identifiers do not change with configuration, so a Resources set to
     * another locale returns that locale's translation.
     */
    private String getString(Resources res, String name) {
        return res.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * Headless form: collects the permission groups without touching the activity's content view.
     */
    public CheckPermissionLayoutV2(final Activity activity) {
        this(activity, null);
    }

    public CheckPermissionLayoutV2(final Activity activity, OnFinishedListener finishedListener) {
        super(activity);

        this.activity = activity;
        this.context = activity.getApplicationContext();

        this.finishedListener = finishedListener;

        // An empty or null language from ConfigurationImpl falls back to "en", so the later equals
        // calls on language have a value.
        language = ConfigurationImpl.getInstance().getHiveLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }

        // Inflating into this makes this view the root and replaces the activity's whole content
        // view.
        if (finishedListener != null) {
            rootView = (LinearLayout) inflate(activity, context.getResources().getIdentifier("checkpermission_layout_v2", "layout", context.getPackageName()), this);
            activity.setContentView(rootView);
        }

        // Must run after activity is set, since the lookups use it, and before resetUI, which
        // iterates permissionList.
        checkPermissionGroup(activity);

        // The row list exists only in UI mode, which is the only mode in which resetUI runs from
        // the constructor.
        if (finishedListener != null) {
            textViewArr = new ArrayList<LinearLayout>();
            resetUI();
        }
    }

    /**
     * Empties the root's children when the UI was built; in headless mode rootView is null and
     * nothing happens.
     */
    public void release() {
        if (rootView != null) {
            rootView.removeAllViews();
        }
    }

    /**
     * Back behaves like the OK button.
     */
    public void onBackKeyDown() {
        finish();
    }
}
