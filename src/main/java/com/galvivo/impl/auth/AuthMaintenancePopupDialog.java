/*
 * Shows a maintenance notice dialog with one to three buttons, an optional countdown and a
 * configurable back-key action. Builder.create() must load the layout first, then bind the title,
 * message and buttons, then start the timer, because each later step finds views in the content
 * set by the first. The countdown reads and rewrites remainingTime in the same params object the
 * builder holds, and ends by dismissing the dialog and possibly finishing the app. onStop cancels
 * the countdown. The back key's effect comes from makeBackKeyTypeV1 or makeBackKeyTypeV4, which
 * callers must run before the user presses back.
 */
package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Resource;
import com.galvivo.helper.HivePopupDialog;

import java.util.HashSet;

public class AuthMaintenancePopupDialog extends HivePopupDialog
{
    /**
     * Back-key actions chosen by makeBackKeyTypeV1 and makeBackKeyTypeV4. UNDEFINED means that
     * version sets no back-key behaviour.
     */
    private Auth.AuthMaintenanceActionType backKeyTypeV1 = Auth.AuthMaintenanceActionType.UNDEFINED;
    private AuthV4.AuthV4MaintenanceActionType backKeyTypeV4 = AuthV4.AuthV4MaintenanceActionType.UNDEFINED;
    /**
     * Set only when a DONE back-key action closes the dialog, so callers can tell that close apart
     * from a button press.
     */
    private boolean dismissByBackKey = false;
    /**
     * Created in authMaintenanceTimerSetting only when a positive time is set, so both stay null
     * for untimed dialogs; onStop checks handler for that reason.
     */
    Handler handler ;
    TimerRunnable runnable;

    public AuthMaintenancePopupDialog(@NonNull HivePopupDialogParams params)
    {
        super(params);
    }

    @Override
    public void hivePopupDialogLoadLayout(@NonNull HivePopupDialogParams params)
    {
        // The layout is chosen by the highest non-empty button text. Button 3 alone picks the
        // 3-button layout, even if button 2 is empty.
        if (!TextUtils.isEmpty(params.button3Text)) {
            setContentView(Resource.getLayoutId(params.context, "auth_maintenance_3btn_dialog"));
        } else if (!TextUtils.isEmpty(params.button2Text)) {
            setContentView(Resource.getLayoutId(params.context, "auth_maintenance_2btn_dialog"));
        } else {
            setContentView(Resource.getLayoutId(params.context, "auth_maintenance_1btn_dialog"));
        }
    }

    @Override
    public void hivePopupDialogButtonSetting(@NonNull HivePopupDialogParams params)
    {
        // Views are looked up by resource name. The null checks below show that the center and
        // right views may be missing from the smaller layouts, while the left view and both text
        // views are assumed present.
        final TextView title = (TextView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_title"));
        final TextView msg = (TextView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_message"));

        //button click touch
        final TextView tv_btnLeft = (TextView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_3button_1_left"));
        final ImageView iv_btnLeft = (ImageView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_3touch_1_left"));

        final TextView tv_btnCenter = (TextView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_3button_2_center"));
        final ImageView iv_btnCenter = (ImageView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_3touch_2_center"));

        final TextView tv_btnRight = (TextView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_3button_3_right"));
        final ImageView iv_btnRight = (ImageView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_3touch_3_right"));


                if (TextUtils.isEmpty(params.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(params.title);
            // Adds fake bold to the existing paint flags rather than replacing them.
            title.setPaintFlags(title.getPaintFlags()| Paint.FAKE_BOLD_TEXT_FLAG);
        }

        if (TextUtils.isEmpty(params.message)) {
            msg.setVisibility(View.GONE);
        } else {
            msg.setText(params.message);
            // Makes a long message scroll inside its own view.
            msg.setMovementMethod(ScrollingMovementMethod.getInstance());
        }


        if (!TextUtils.isEmpty(params.button3Text)) {
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
            tv_btnRight.setText(params.button3Text);
        } else if (!TextUtils.isEmpty(params.button2Text)) {
                tv_btnLeft.setText(params.button1Text);
                tv_btnCenter.setText(params.button2Text);
        } else {
                tv_btnLeft.setText(params.button1Text);
        }

        // Shows a button's pressed-state image on ACTION_DOWN and hides it on ACTION_UP. Returning
        // false leaves the event unconsumed, so the click listener still fires.
        View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if(action == MotionEvent.ACTION_DOWN) {

                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.VISIBLE);
                            } else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.VISIBLE);
                            } else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.VISIBLE);
                            }
                        }else if(action == MotionEvent.ACTION_UP) {

                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.INVISIBLE);
                            } else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.INVISIBLE);
                            } else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                return false;
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Runs the matching caller listener and then always dismisses the dialog, so every
                // button closes it, even one with no listener.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (v.getId() == tv_btnLeft.getId()) {
                            if (params.button1Listener != null) {
                                params.button1Listener.onClick(v);
                            }
                        } else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
                            if (params.button2Listener != null) {
                                params.button2Listener.onClick(v);
                            }
                        } else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
                            if (params.button3Listener != null) {
                                params.button3Listener.onClick(v);
                            }
                        }

                        dismiss();
                    }
                });

            }
        };

        tv_btnLeft.setOnTouchListener(buttonTouchListener);
        tv_btnLeft.setOnClickListener(clickListener);

        if(tv_btnCenter != null) {
            tv_btnCenter.setOnTouchListener(buttonTouchListener);
            tv_btnCenter.setOnClickListener(clickListener);
        }

        if(tv_btnRight != null) {
            tv_btnRight.setOnTouchListener(buttonTouchListener);
            tv_btnRight.setOnClickListener(clickListener);
        }


        // A cancel or dismiss listener is installed only when one was given.
        if (params.cancelListener != null) setOnCancelListener(params.cancelListener);

        if (params.dismissListener != null) setOnDismissListener(params.dismissListener);

    }

    public void authMaintenanceTimerSetting(@NonNull HivePopupDialogParams params) {

        RelativeLayout layout = (RelativeLayout)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_timer_layout"));
        TextView tv_timer = (TextView)findViewById(Resource.getViewId(params.context, "auth_maintenance_dialog_timer"));

        // With remainingTime 0 or less the timer row is hidden and no countdown starts.
        if(params.remainingTime > 0 ) {
            String str_time = "";
            str_time = calTime(params.remainingTime);
            tv_timer.setText(str_time);
            // The Handler binds to the looper of the thread calling create(). The first post runs
            // at once and recomputes the time from dialogCloseTime.
            handler = new Handler();
            runnable = new TimerRunnable(params, tv_timer);

            handler.post(runnable);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown ends with the dialog, so closing it by a button or the back key does not
        // finish the app when the time would have run out.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * One countdown tick. Each tick rescheduling itself through the outer handler and runnable
     * fields, which onStop uses to stop the chain.
     */
    public class TimerRunnable implements Runnable {

        HivePopupDialogParams params;
        TextView tv_timer;

        public TimerRunnable(HivePopupDialogParams params, TextView tv_timer) {
            this.params = params;
            this.tv_timer = tv_timer;
        }

        @Override
        public void run() {

            long interval = 1000l;
            String str_time = "";
            // The check uses the value stored by the previous tick. With 0.5 s left, the tick
            // shows 00:00:00 after truncation, and the next tick one second later dismisses the
            // dialog.
            if(params.remainingTime <= 0) {
                // Stores -99 in the shared params, so getTimer reads a non-positive value after
                // expiry.
                params.remainingTime = -99;
                str_time = calTime(params.remainingTime);
                tv_timer.setText(str_time);
                dismiss();
                // The app is finished only when the exit event is disabled in Configuration.
                // Otherwise the dialog is just dismissed.
                if (!Configuration.getExitEventEnabled()) {
                    Android.finish();
                }
            } else {
                // The time is derived from the deadline on each tick, not counted down, so late
                // ticks don't add drift. For example, setTimer(90) followed by 30.4 s gives (90000
                // - 30400) / 1000 = 59.
                params.remainingTime = (int)((params.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000L);
                str_time = calTime(params.remainingTime);
                tv_timer.setText(str_time);
                handler.postDelayed(runnable, interval);
            }
        }

    }

    /**
     * Formats seconds as zero-padded HH:MM:SS. For example, 3725 gives 1 hour, (3725 - 3600) / 60
     * = 2 minutes and 3725 - 3600 - 120 = 5 seconds, so "01:02:05". Hours of 100 or more are
     * printed in full without padding.
     */
    private String calTime(final int time) {

        int hours = ( time / 60) / 60;
        int minutes = (time-(hours*60*60)) / 60;
        int seconds =  time-(hours* 60 * 60) - (minutes * 60);

        String str_time = "";

        if (hours < 10) {
            str_time = "0" + String.valueOf(hours) + ":";
        } else {
            str_time = String.valueOf(hours) + ":";
        }


        if (minutes < 10) {
            str_time = str_time + "0" + String.valueOf(minutes) + ":";
        } else {
            str_time = str_time + String.valueOf(minutes) + ":";
        }


        if (seconds < 10) {
            str_time = str_time + "0" + String.valueOf(seconds);
        } else {
            str_time = str_time + String.valueOf(seconds);
        }

        return str_time;
    }

    @TargetApi(24)
    public static class Builder extends HivePopupDialog.Builder
    {
        public Builder(Context context)
        {
            super(context);
        }

        @Override
        public AuthMaintenancePopupDialog create()
        {
            // All three setup calls get the builder's own params object, so the timer's updates to
            // remainingTime show through getTimer.
            AuthMaintenancePopupDialog hivePopup = new AuthMaintenancePopupDialog(hivePopupDialogParams);
            hivePopup.hivePopupDialogLoadLayout(hivePopupDialogParams);
            hivePopup.hivePopupDialogButtonSetting(hivePopupDialogParams);
            hivePopup.authMaintenanceTimerSetting(hivePopupDialogParams);

            return hivePopup;
        }

        /**
         * Set dialog remaining time.
         * @param time Sets the remaining time for the dialog.
         * @return this builder
         */
        public Builder setTimer(int time) {

            hivePopupDialogParams.remainingTime = time;
            // The deadline is fixed when setTimer is called, so time between this call and showing
            // the dialog already counts down. The long cast keeps time * 1000 from overflowing int
            // for large values.
            hivePopupDialogParams.dialogCloseTime = SystemClock.elapsedRealtime() + ((long)time * 1000L);
            return this;
        }


        /**
         * Set OnDismissListener
         *
         * @param dismissListener Sets the Dismiss Listener for the dialog.
         * @return this builder
         */
        public Builder setDissmissListener(DialogInterface.OnDismissListener dismissListener) {
            hivePopupDialogParams.dismissListener = dismissListener;
            return this;
        }

        /**
         * get dialog remaining time .
         * @return dialog remaining time .
         */
        public int getTimer() {
            // While a created dialog is counting down, this is the value the timer last stored,
            // not the value passed to setTimer.
            return hivePopupDialogParams.remainingTime;
        }

    }

    public boolean isDismissByBackKey() {
        return this.dismissByBackKey;
    }

    /**
     * Only DONE or EXIT can set the first back-key type. After that, any type with a larger
     * getValue() replaces it. HashSet iteration order is unspecified, so a type met before the
     * first DONE or EXIT is not compared. The field is not reset, so repeated calls build on the
     * earlier result.
     */
    public void makeBackKeyTypeV1(HashSet<Auth.AuthMaintenanceActionType> result) {

        for (Auth.AuthMaintenanceActionType type : result) {
            if (this.backKeyTypeV1 == Auth.AuthMaintenanceActionType.UNDEFINED) {
                if (type == Auth.AuthMaintenanceActionType.DONE || type == Auth.AuthMaintenanceActionType.EXIT) {
                    this.backKeyTypeV1 = type;
                }
            } else {
                if (this.backKeyTypeV1.getValue() < type.getValue()) {
                    this.backKeyTypeV1 = type;
                }
            }
        }
    }

    /**
     * Same selection as makeBackKeyTypeV1, applied to the V4 action types and backKeyTypeV4.
     */
    public void makeBackKeyTypeV4(HashSet<AuthV4.AuthV4MaintenanceActionType> result) {

        for (AuthV4.AuthV4MaintenanceActionType type : result) {
            if (this.backKeyTypeV4 == AuthV4.AuthV4MaintenanceActionType.UNDEFINED) {
                if (type == AuthV4.AuthV4MaintenanceActionType.DONE || type == AuthV4.AuthV4MaintenanceActionType.EXIT) {
                    this.backKeyTypeV4 = type;
                }
            } else {
                if (this.backKeyTypeV4.getValue() < type.getValue()) {
                    this.backKeyTypeV4 = type;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A set V1 back-key type takes precedence over V4. DONE dismisses and marks
        // dismissByBackKey. EXIT finishes the app without dismissing. Any other value, or both
        // UNDEFINED, leaves back with no effect.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (backKeyTypeV1 != Auth.AuthMaintenanceActionType.UNDEFINED) {
                    if (backKeyTypeV1 == Auth.AuthMaintenanceActionType.DONE) {
                        dismiss();
                        this.dismissByBackKey = true;
                    } else if (backKeyTypeV1 == Auth.AuthMaintenanceActionType.EXIT) {
                        Android.finish();
                    }
                } else if (backKeyTypeV4 != AuthV4.AuthV4MaintenanceActionType.UNDEFINED) {
                    if (backKeyTypeV4 == AuthV4.AuthV4MaintenanceActionType.DONE) {
                        dismiss();
                        this.dismissByBackKey = true;
                    } else if (backKeyTypeV4 == AuthV4.AuthV4MaintenanceActionType.EXIT) {
                        Android.finish();
                    }
                }
            }
        }

        // Returns true for every key, so each key event is consumed here, including back when no
        // action is set.
        return true;
    }
} //end of class
