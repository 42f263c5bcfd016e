/*
 * Builds a one-button popup for a lebi store purchase error, using a message and button label read
 * from string resources. The dialog is created once in the constructor. show posts the display to
 * the main looper, so it may be called from any thread.
 */
package com.galvivo.impl.iapv4.lebi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.base.Resource;
import com.galvivo.helper.HiveDefaultPopupDialog;

public class LebiStorePurchaseErrorDialog {

    public interface OnClickListener {
        void onClick();
    }

    private final HiveDefaultPopupDialog lebiPurchaseErrorDialog;
    private String textTitle;
    private String textMessage;
    private String textBtn;

    /**
     * setText must run before the message is built, because the HTML wrapper reads textMessage.
     */
    public LebiStorePurchaseErrorDialog(Context context, final OnClickListener listener) {
        HiveDefaultPopupDialog.Builder builder = new HiveDefaultPopupDialog.Builder(context);

        setText(context);

        // Wraps the resource text in a grey font tag for the builder's HTML message.
        String message = "<font color=\"#777777\">"+textMessage+"</font>";

        builder.setTitle(textTitle);
        builder.setHtmlMessage(message);
        builder.setButton1(textBtn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener is allowed; the button then has no callback to run.
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        lebiPurchaseErrorDialog = builder.create();
    }

    public void show() {
        // Posting to the main looper runs show on the UI thread even when the caller is on a
        // background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lebiPurchaseErrorDialog.show();
            }
        });
    }

    private void setText(Context context) {
        textMessage = Resource.getString(context, ("hive_lebistore_purchase_error_dialog_message"));
        textBtn = Resource.getString(context, ("hive_lebistore_purchase_error_dialog_btn"));
    }

}
