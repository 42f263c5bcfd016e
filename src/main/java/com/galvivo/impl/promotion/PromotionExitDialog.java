/*
 * Wraps a PromotionPopupDialog asking whether to exit, with labels from the more-games response.
 * Its buttons and its cancel and show events are mapped to PromotionExitDialogListener. A static
 * flag shared by all instances stops a second show while one is on screen and is reset on dismiss.
 * show posts to the main looper, so it can be called from any thread. The more-games button is
 * added only when getAgeGateU13() returns false.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvivo.base.Resource;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.promotion.ui.PromotionPopupDialog;

public class PromotionExitDialog {

    static private boolean bShowing = false;

    public interface PromotionExitDialogListener {
        void onMoreGames();

        void onExit();

        void onCancel();

        void onDialogShow();
    }

    private final PromotionPopupDialog exitDialog;
    public PromotionExitDialog(final Context context, final PromotionNetwork.ResponseMoregames responseData, final PromotionExitDialogListener listener) {
        final PromotionPopupDialog.Builder builder = new PromotionPopupDialog.Builder(context);
        builder.setTitle(responseData.label_msg);
        // The close (X) control cancels and the sub button exits.
        builder.setSubButton(responseData.label_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onExit();
            }
        });
        builder.setCloseButton(responseData.label_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onCancel();
            }
        });
        if (!ConfigurationImpl.getInstance().getAgeGateU13()) {
            builder.setMainButton(responseData.label_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty url skips opening a page, and a failed start is caught and printed;
                    // onMoreGames runs in every case.
                    if (!TextUtils.isEmpty(responseData.url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseData.url));
                        // NEW_TASK is needed when starting an activity from a context that is not
                        // an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            context.startActivity(intent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    if(listener != null)
                        listener.onMoreGames();
                }
            });
        }
        exitDialog = builder.create();
        exitDialog.setCancelable(true);
        // Back-key cancellation reports onCancel, the same as the close control.
        exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null)
                    listener.onCancel();
            }
        });
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared on dismiss so the next show call goes through.
                bShowing = false;
            }
        });
        exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if(listener != null)
                    listener.onDialogShow();
            }
        });
        TextView textView = (TextView) exitDialog.findViewById(Resource.getViewId(context, "hive_default_popup_dialog_title"));
        // Long titles are capped at three lines.
        textView.setMaxLines(3);

    }

    public void show() {
        // The flag is set before posting, so calls made before the post runs are also ignored.
        if (bShowing) return;
        bShowing = true;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                exitDialog.show();
            }
        });
    }
}
