/*
 * Opens the system share chooser and reports its outcome, and requests Android runtime permissions
 * and reports which of them are granted. Both operations finish later, so their listeners are kept
 * in static fields until the host forwards onActivityResult or onRequestPermissionsResult to this
 * class. The singleton is created eagerly, and its context is filled from Configuration on the
 * first getInstance call and then kept.
 */
package com.galvivo.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.platformhelper.PlatformShare;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlatformHelperImpl {

    private static final PlatformHelperImpl platformHelperImpl = new PlatformHelperImpl();
    /**
     * Holds the listener from the latest share call only; an earlier listener is overwritten and
     * will not receive its result.
     */
    private static PlatformHelper.PlatformHelperListener mPlatformHelperListener = null;
    /**
     * Keeps the latest permission listener; it is not cleared after use, so any later
     * onRequestPermissionsResult call reports to it again.
     */
    private static PlatformHelper.RequestUserPermissionsListener requestUserPermissionsListener = null;
    /**
     * Set once, on the first getInstance call, and used to check grant state; a later change of
     * the Configuration context does not update it.
     */
    private static Context context = null;

    /**
     * share launches the chooser with REQUEST_CODE_SHARE; onActivityResult handles all three codes
     * the same way.
     */
    private static final int REQUEST_CODE_SHARE_TEXT = 1623;
    private static final int REQUEST_CODE_SHARE_MEDIA = 1624;
    private static final int REQUEST_CODE_SHARE = 1625;


    /**
     * Fills the context lazily, only while it is still null.
     */
    public static PlatformHelperImpl getInstance() {
        if (context == null) {
            context = Configuration.getContext();
        }

        return platformHelperImpl;
    }

    /**
     * The listener is stored before the null check. Type 1 shares text, type 2 shares media, and
     * any other type reports false to the listener. Nothing is launched, and the listener is not
     * called, when there is no recent activity.
     */
    public void share(PlatformShare platformShare, PlatformHelper.PlatformHelperListener platformHelperListener){
        Intent shareIntent = null;
        mPlatformHelperListener = platformHelperListener;
        if(platformShare == null){
            platformHelperListener.onShare(false);
            return;
        }
        switch (platformShare.getShareType()){
            case 1 : // text
                shareIntent = shareText(platformShare);
                break;
            case 2 : // media
                shareIntent = shareMedia(platformShare);
                break;
            default :
                platformHelperListener.onShare(false);
                return;
        }

        // The listener is not called here; the result comes through onActivityResult.
        Activity currentActivity = HiveActivity.getRecentActivity();
        if(currentActivity != null){
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, "Share"),REQUEST_CODE_SHARE);
        }
    }

    private Intent shareText(PlatformShare platformShare){
        // Single-item send; the subject and text extras are added only when they are non-null, and
        // the type is always text/plain.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if(platformShare != null){
            String subject = platformShare.getSubject();
            String text = platformShare.getText();

            if(subject != null)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            if(text != null)
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    private Intent shareMedia(PlatformShare platformShare){
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        if(platformShare != null){
            String subject = platformShare.getSubject();
            String text = platformShare.getText();

            if(subject != null)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if(text != null)
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        String[] media = platformShare.getMedia();

        if(media != null){
            // Each path is parsed with Uri.parse; a path whose parsing throws NullPointerException
            // is logged and skipped, so the URI list can be shorter than the media array.
            for(String mediaPath : media) {
                try {
                    imageUris.add(urifromString(mediaPath));
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        }

        LoggerImpl.dB(null ,"uris to string() : " + imageUris.toString());

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("image/*");

        return  shareIntent;
    }

    private static Uri urifromString(String uriPath) throws NullPointerException {
        return Uri.parse(uriPath);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        LoggerImpl.dB(PlatformHelper.TAG, "onActivityResult :: requestCode :  " + requestCode + ", resultCode : "+ resultCode);
            switch (requestCode) {
                case REQUEST_CODE_SHARE_TEXT:
                    // no break here.
                case REQUEST_CODE_SHARE_MEDIA:
                    // no break here.
                case REQUEST_CODE_SHARE:
                    if(mPlatformHelperListener != null) {
                        // Both RESULT_OK and RESULT_CANCELED report true to the listener; any
                        // other result code reports false.
                        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                            mPlatformHelperListener.onShare(true);
                        } else {
                            mPlatformHelperListener.onShare(false);
                        }
                    }
                    break;
                default:
                    break;
            }
    }

    /**
     * Below API 23 this reports code -2 with PlatformHelperOSVersionNotSupported and two empty
     * lists, synchronously. On newer versions, any exception while requesting is logged, and the
     * listener receives the current grant state of the requested permissions.
     */
    @TargetApi(23)
    public void requestUserPermissions(List<String> dangerousPermissionList, final PlatformHelper.RequestUserPermissionsListener requestUserPermissionsListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        } else {
            ResultAPI resultAPI = new ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.PlatformHelperOSVersionNotSupported);
            requestUserPermissionsListener.onRequestUserPermissions(resultAPI, new ArrayList<String>(), new ArrayList<String>());
            return;
        }

        // The listener is stored before the request, so onRequestPermissionsResult can reach it
        // whether the request succeeds or the catch below handles it.
        PlatformHelperImpl.requestUserPermissionsListener = requestUserPermissionsListener;
        try {
            Activity activity = HiveActivity.getRecentActivity();
            // A missing recent activity or a null list throws here and goes to the catch path.
            activity.requestPermissions(dangerousPermissionList.toArray(new String[dangerousPermissionList.size()]), 29512);
        } catch (Exception e) {
            LoggerImpl.wB(PlatformHelper.TAG, e.toString());
            // The fallback calls the result handler directly with null grant results; the handler
            // does not read them and still reports the current grant state.
            String[] permissions = dangerousPermissionList == null ? null : dangerousPermissionList.toArray(new String[0]);
            onRequestPermissionsResult(null, 29512, permissions, null);
        }
    }

    /**
     * Ignores requestCode and grantResults; instead it checks each permission's current state with
     * Android.isGrantedPermission. The HashSets drop duplicates and do not keep order, so
     * requesting CAMERA twice and being granted yields a granted list with one CAMERA.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        LoggerImpl.dB(PlatformHelper.TAG, "requestUserPermissionResult");

        Set<String> grantedList = new HashSet<String>();
        Set<String> deniedList = new HashSet<String>();

        if(permissions != null) {
            for (String permission : permissions) {
                if (Android.isGrantedPermission(context, permission)) {
                    grantedList.add(permission);
                } else {
                    deniedList.add(permission);
                }
            }
        }

        // Without a stored listener the result is computed and discarded.
        if(requestUserPermissionsListener != null) {
            ResultAPI resultAPI = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success);
            requestUserPermissionsListener.onRequestUserPermissions(resultAPI, new ArrayList<String>(grantedList), new ArrayList<String>(deniedList));
        }
    }
}
