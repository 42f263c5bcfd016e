package com.galvivo.impl.auth;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.galvivo.Auth;
import com.galvivo.base.LoggerImpl;

/**
 * Opens and closes the agreement layout of UserAgreeDialog. Opening grows and fades the layout in
 * from the centre; closing hides it and finishes the activity, whose onDestroy then reports the
 * outcome (destroyParentActivity) to the auth flow.
 */
class UserAgreeAnimation {

    static final long DURATION_MS = 250;

    private final Activity activity;
    private final ViewGroup layout;
    private int displayWidth;
    private int displayHeight;
    private boolean closed = false;

    /**
     * The scale factors and the board height were already used to build the layout; they only go
     * to the log here.
     */
    UserAgreeAnimation(Activity activity, ViewGroup layout, float xDP, float yDP, int displayWidth, int displayHeight, int boardHeight) {
        this.activity = activity;
        this.layout = layout;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        LoggerImpl.dB(Auth.TAG, "[UserAgreeAnimation] display " + displayWidth + "x" + displayHeight + ", scale " + xDP + "/" + yDP + ", board " + boardHeight);
    }

    void openAgreementUI() {
        if (layout == null || closed) return;
        AnimationSet open = new AnimationSet(true);
        open.addAnimation(new AlphaAnimation(0f, 1f));
        open.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f, displayWidth / 2f, displayHeight / 2f));
        open.setDuration(DURATION_MS);
        layout.setVisibility(View.VISIBLE);
        layout.startAnimation(open);
    }

    /**
     * Closes once; later calls are ignored. resultCode is -1 (left without passing), 0 (passed or
     * agreed) or 1 (AuthV4 agreement list done); the activity has set its result and
     * destroyParentActivity before this call.
     */
    void closeAgreementUI(int resultCode) {
        if (closed) return;
        closed = true;
        LoggerImpl.dB(Auth.TAG, "[UserAgreeAnimation] closeAgreementUI : " + resultCode);
        if (layout != null) {
            layout.clearAnimation();
            layout.setVisibility(View.GONE);
        }
        activity.finish();
    }

    /**
     * Takes the display size after a rotation, so the next open animation is centred, and lays the
     * layout out again.
     */
    void configurationChanged() {
        displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
        displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
        if (layout != null) {
            layout.requestLayout();
        }
    }
}
