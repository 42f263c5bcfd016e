/*
 * Shows a popup dialog with a title, a message and one, two or three text buttons, each paired
 * with an image that is shown while that button is pressed. How many button texts are filled picks
 * which of three layouts is loaded. The builder's create first maps main and sub button settings
 * onto numbered slots when none are set. It then constructs the dialog, loads the layout and wires
 * the views, in that order, because the wiring looks views up in the loaded layout. A button click
 * runs that button's listener, if any, on the main thread and then dismisses the dialog.
 */
package com.galvivo.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvivo.base.Resource;

public class HiveDefaultPopupDialog extends HivePopupDialog {

    public HiveDefaultPopupDialog(@NonNull HivePopupDialogParams params) {
        super(params);
    }

    @Override
    public void hivePopupDialogLoadLayout(@NonNull HivePopupDialogParams params) {
        // Texts are checked from the third down, so a non-empty third text picks the three-button
        // layout even if the first or second is empty; null and empty count alike under
        // TextUtils.isEmpty.
        if(!TextUtils.isEmpty(params.button3Text)) {
            setContentView(Resource.getLayoutId(params.context,"hive_default_popup_3btn_dialog"));
        }
        else if(!TextUtils.isEmpty(params.button2Text)) {
            setContentView(Resource.getLayoutId(params.context,"hive_default_popup_2btn_dialog"));
        }
        else {
            setContentView(Resource.getLayoutId(params.context,"hive_default_popup_1btn_dialog"));
        }
    }

    @Override
    public void hivePopupDialogButtonSetting(@NonNull final HivePopupDialogParams params) {

        TextView tv_title;
        TextView tv_message;
        final TextView tv_btnLeft;
        final ImageView iv_btnLeft;
        final TextView tv_btnCenter;
        final ImageView iv_btnCenter;
        final TextView tv_btnRight;
        final ImageView iv_btnRight;

        // All eight lookups run whatever layout was loaded; findViewById returns null for an id
        // the layout lacks, which is why the center and right views are null-checked below.
        tv_title = (TextView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_title"));
        tv_message = (TextView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_message"));
        tv_btnLeft = (TextView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_3button_1_left"));
        iv_btnLeft = (ImageView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_3touch_1_left"));
        tv_btnCenter = (TextView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_3button_2_center"));
        iv_btnCenter = (ImageView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_3touch_2_center"));
        tv_btnRight = (TextView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_3button_3_right"));
        iv_btnRight = (ImageView)findViewById(Resource.getViewId(params.context,"hive_default_popup_dialog_3touch_3_right"));


        if(TextUtils.isEmpty(params.title)) {
            tv_title.setVisibility(View.GONE);
        }
        else {
            tv_title.setText(params.title);
            // Bold comes from the paint flags rather than a typeface, so it applies to whatever
            // font the layout gives the title.
            tv_title.setPaintFlags(tv_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        }
        if(TextUtils.isEmpty(params.message)) {
            tv_message.setVisibility(View.GONE);
        }
        else {
            tv_message.setText(params.message);
        }

        // Same order of checks as the layout choice, so text is only set on views the chosen
        // layout holds; an empty first text is still set.
        if(!TextUtils.isEmpty(params.button3Text)) {
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
            tv_btnRight.setText(params.button3Text);
        }
        else if(!TextUtils.isEmpty(params.button2Text)) {
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
        }
        else {
            tv_btnLeft.setText(params.button1Text);
        }

        // One listener serves every button; it tells them apart by comparing the touched view's id
        // with each button's id.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Down shows the pressed button's paired image and up hides it again;
                        // other actions leave it unchanged.
                        if (action == MotionEvent.ACTION_DOWN) {
                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.VISIBLE);
                            } else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.VISIBLE);
                            } else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.VISIBLE);
                            }
                        } else if (action == MotionEvent.ACTION_UP) {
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
                // Returning false leaves the event unconsumed, so the view still handles it and
                // the click listener can fire.
                return false;
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Left maps to button1Listener, center to button2Listener and right to
                        // button3Listener; a null listener is skipped, but the dialog is still
                        // dismissed.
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
                        // Runs after the button's listener has returned.
                        dismiss();
                    }
                });
            }
        };

        tv_btnLeft.setOnTouchListener(touchListener);
        tv_btnLeft.setOnClickListener(clickListener);

        if(tv_btnCenter != null) {
            tv_btnCenter.setOnTouchListener(touchListener);
            tv_btnCenter.setOnClickListener(clickListener);
        }
        if(tv_btnRight != null) {
            tv_btnRight.setOnTouchListener(touchListener);
            tv_btnRight.setOnClickListener(clickListener);
        }

        // Both listeners come from params, so they must be set on the builder before create is
        // called; a null one is not passed on.
        if(params.cancelListener != null) {
            setOnCancelListener(params.cancelListener);
        }
        if(params.dismissListener != null) {
            setOnDismissListener(params.dismissListener);
        }
    }

    /**
     * Covers the two-argument Html.fromHtml call, which setHtmlMessage only reaches on API 24 and
     * up.
     */
    @TargetApi(24)
    public static class Builder extends HivePopupDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public HiveDefaultPopupDialog create() {
            // Sub and main buttons take the left and the next numbered place when no numbered
            // button is set; a main button alone takes the left one.
            HivePopupDialogParams p = hivePopupDialogParams;
            // Example: subButtonText "Cancel" and mainButtonText "OK" with no numbered texts give
            // button1 "Cancel" and button2 "OK", so the two-button layout shows Cancel left and OK
            // center; with only "OK", button2 stays null and the one-button layout is used.
            if (TextUtils.isEmpty(p.button1Text) && TextUtils.isEmpty(p.button2Text) && TextUtils.isEmpty(p.button3Text)) {
                boolean hasSub = !TextUtils.isEmpty(p.subButtonText);
                p.button1Text = hasSub ? p.subButtonText : p.mainButtonText;
                p.button1Listener = hasSub ? p.subButtonListener : p.mainButtonListener;
                p.button2Text = hasSub ? p.mainButtonText : null;
                p.button2Listener = hasSub ? p.mainButtonListener : null;
            }
            // Button setting finds its views in the layout that the load step sets, so the load
            // must come first.
            HiveDefaultPopupDialog dialog = new HiveDefaultPopupDialog(hivePopupDialogParams);
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams);
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams);
            return dialog;
        }

        public HiveDefaultPopupDialog.Builder setHtmlMessage(String message) {
            // Below API 24 the one-argument fromHtml is used; from 24 on, the legacy mode flag
            // keeps the older parsing behavior.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return (HiveDefaultPopupDialog.Builder) super.setMessage(Html.fromHtml(message));
            } else {
                return (HiveDefaultPopupDialog.Builder) super.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public HiveDefaultPopupDialog.Builder setCancelListener(DialogInterface.OnCancelListener listener) {
            // Stored in the params and read only when create wires the dialog, so setting it after
            // create does not reach that dialog.
            hivePopupDialogParams.cancelListener = listener;
            return this;
        }
    }
}
