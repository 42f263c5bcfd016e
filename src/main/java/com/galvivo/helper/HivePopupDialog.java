/*
 * Provides the base for the app's popup dialogs: a title-less, modal-looking Dialog that does not
 * close on outside touches and dims the screen behind a transparent window. Callers build a
 * HivePopupDialogParams through a concrete Builder subclass, whose setters fill the shared params
 * object and return the builder for chaining. The subclass's create() then turns those params into
 * a dialog. Subclasses supply the layout and button wiring through the two abstract hooks, each of
 * which receives the same params object.
 */
package com.galvivo.helper;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class HivePopupDialog extends Dialog {

    public HivePopupDialog(@NonNull HivePopupDialogParams params) {
        super(params.context);

        // Window features must be requested before any content view is set, which holds here
        // because the subclass constructor body runs only after this one.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(false);

        // A transparent window background lets the subclass layout define the visible shape, while
        // FLAG_DIM_BEHIND darkens the activity underneath.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // dimAmount ranges from 0 (no dimming) to 1 (fully dark), so 0.8 leaves the background
        // only faintly visible.
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
    }

    public abstract void hivePopupDialogLoadLayout(@NonNull HivePopupDialogParams params);

    public abstract void hivePopupDialogButtonSetting(@NonNull HivePopupDialogParams params);

    /**
     * A plain mutable holder with public fields and null or default values. Any field a builder
     * never sets keeps the initial value shown here.
     */
    public static class HivePopupDialogParams {
        /**
         * Set apart from the default remainingTime of -1; its meaning is left to the code that
         * reads these params.
         */
        public static final int REMAINING_TIME_OVER = -99;
        public Context context;

        public CharSequence title = null;
        public CharSequence message = null;

        public int remainingTime = -1;
        public long dialogCloseTime = 0L;

        public CharSequence button1Text = null;
        public CharSequence button2Text = null;
        public CharSequence button3Text = null;

        public View.OnClickListener button1Listener = null;
        public View.OnClickListener button2Listener = null;
        public View.OnClickListener button3Listener = null;

        /**
         * The close (X), sub and main buttons of the newer layouts; HiveDefaultPopupDialog puts
         * sub and main on its numbered buttons when those are unset.
         */
        public NativeDialogType dialogType = NativeDialogType.DEFAULT;
        public CharSequence subButtonText = null;
        public CharSequence mainButtonText = null;
        public View.OnClickListener subButtonListener = null;
        public View.OnClickListener mainButtonListener = null;
        public View.OnClickListener closeButtonListener = null;

        public DialogInterface.OnCancelListener cancelListener = null;
        public DialogInterface.OnDismissListener dismissListener = null;

        /**
         * Only context is required; every other field starts at the defaults declared above.
         */
        public HivePopupDialogParams(Context context) {
            this.context = context;
        }

        public enum NativeDialogType {
            DEFAULT,
            PROMOTION_REVIEW,
            BLACKLIST
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static abstract class Builder {

        /**
         * Public and final so each subclass's create() can read the collected values, while the
         * reference itself cannot be swapped after construction.
         */
        public final HivePopupDialogParams hivePopupDialogParams;

        public Builder(Context context) {
            hivePopupDialogParams = new HivePopupDialogParams(context);
        }

        public Builder setTitle(CharSequence title) {
            hivePopupDialogParams.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            hivePopupDialogParams.message = message;
            return this;
        }

        /**
         * Text and listener are stored together, and a second call replaces both values from the
         * first.
         */
        public Builder setButton1(CharSequence text, View.OnClickListener listener) {
            hivePopupDialogParams.button1Text = text;
            hivePopupDialogParams.button1Listener = listener;
            return this;
        }

        public Builder setButton2(CharSequence text, View.OnClickListener listener) {
            hivePopupDialogParams.button2Text = text;
            hivePopupDialogParams.button2Listener = listener;
            return this;
        }

        public Builder setButton3(CharSequence text, View.OnClickListener listener) {
            hivePopupDialogParams.button3Text = text;
            hivePopupDialogParams.button3Listener = listener;
            return this;
        }

        /**
         * The close control is an icon, so its text is not shown.
         */
        public Builder setCloseButton(CharSequence text, View.OnClickListener listener) {
            hivePopupDialogParams.closeButtonListener = listener;
            return this;
        }

        /**
         * Sub and main buttons are stored separately from the numbered buttons.
         */
        public Builder setSubButton(CharSequence text, View.OnClickListener listener) {
            hivePopupDialogParams.subButtonText = text;
            hivePopupDialogParams.subButtonListener = listener;
            return this;
        }

        public Builder setMainButton(CharSequence text, View.OnClickListener listener) {
            hivePopupDialogParams.mainButtonText = text;
            hivePopupDialogParams.mainButtonListener = listener;
            return this;
        }

        /**
         * Replaces the DEFAULT type set in the params initializer; passing null stores null.
         */
        public Builder setDialogType(HivePopupDialogParams.NativeDialogType dialogType) {
            hivePopupDialogParams.dialogType = dialogType;
            return this;
        }

        /**
         * The cancel and dismiss listeners are only stored here and are not attached to any dialog
         * in this class.
         */
        public Builder setCancelListener(DialogInterface.OnCancelListener listener) {
            hivePopupDialogParams.cancelListener = listener;
            return this;
        }

        public Builder setDismissListener(DialogInterface.OnDismissListener listener) {
            hivePopupDialogParams.dismissListener = listener;
            return this;
        }

        /**
         * Each subclass decides how the stored params become a concrete dialog.
         */
        public abstract HivePopupDialog create();
    }
}
