/*
 * Builds a two-button popup that asks the user to confirm a charge and shows the price in a second
 * color. The left button and cancelling the dialog both report onCancel to the listener, and the
 * right button reports onCharge. The dialog is fully built in the constructor, and show() only
 * posts the display to the main thread, so it may be called from any thread.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.base.Resource;
import com.galvivo.helper.HiveDefaultPopupDialog;

public class LebiStoreChargeDialog {

	public interface LebiChargeListener {
		public abstract void onCharge();

		public abstract void onCancel();
	}

	private final HiveDefaultPopupDialog lebiChargeDialog;
	private String textTitle;
	private String textMessage;
	private String textBtnLeft;
	private String textBtnRight;

	public LebiStoreChargeDialog(Context context, int chargePrice, final LebiChargeListener listener) {
		HiveDefaultPopupDialog.Builder builder = new HiveDefaultPopupDialog.Builder(context);

		// Must run before the message is assembled, because the title, message and button labels
		// used below come from the resource strings it loads.
		setText();

		// The price follows the message text in a different color; for example, chargePrice 500
		// renders the message in gray and then 500 in red.
		String htmlMessage = "<font color=\"#777777\">" + textMessage + "</font><font color=\"#D82A2A\">" + String.valueOf(chargePrice) + "<font>";

		builder.setTitle(textTitle);
		builder.setHtmlMessage(htmlMessage);
		builder.setButton1(textBtnLeft, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null listener is accepted; the click then reports nothing.
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		builder.setButton2(textBtnRight, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCharge();
				}
			}
		});
		// Cancelling the dialog is reported the same way as the left button, so the caller sees
		// one onCancel path.
		builder.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});

		lebiChargeDialog = builder.create();
	}

	public void show() {
		// Bound to the main looper, so the dialog is shown on the UI thread even when show() is
		// called from a worker thread such as a network callback.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				lebiChargeDialog.show();
			}
		});
	}

	private void setText() {
		textTitle = Resource.getString("hive_lebistore_charge_dialog_title");
		textMessage = Resource.getString("hive_lebistore_charge_dialog_message");
		textBtnLeft = Resource.getString("hive_lebistore_charge_dialog_btn_left");
		textBtnRight = Resource.getString("hive_lebistore_charge_dialog_btn_right");
	}
}
