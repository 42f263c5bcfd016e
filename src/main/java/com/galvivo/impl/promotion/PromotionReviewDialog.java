/*
 * Builds a promotion review popup from a server review response and reports the user's choice to a
 * listener. The constructor wires the close button to onCancel, the sub button and back-press
 * cancellation to onNext, and the main button to onReview, after first opening the response URL in
 * a browser when one is present. A static flag shared by every instance stops show() from
 * displaying a second popup until a dialog is dismissed. show() posts the display onto the main
 * looper, so it can be called from any thread.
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

import com.galvivo.helper.HivePopupDialog;
import com.galvivo.promotion.ui.PromotionPopupDialog;

public class PromotionReviewDialog {

    private final PromotionPopupDialog reviewDialog;

    public interface PromotionReviewDialogListener {
        void onDialogShow();
        void onReview();
        void onNext();
        void onCancel();
    }

    /**
     * Static, so it is shared across all instances. show() sets it and only the dismiss listener
     * clears it, so a dialog that is never dismissed makes every later show() return silently.
     */
    private static boolean bShowing = false;

    /**
     * responseApiReview must be non-null, because its label fields and url are read directly while
     * the builder is configured.
     */
    public PromotionReviewDialog(
            final Context context
            , final PromotionNetwork.ResponseReview responseApiReview
            , final PromotionReviewDialogListener listener) {

        PromotionPopupDialog.Builder builder = new PromotionPopupDialog.Builder(context);

        // 타이틀 설정
        builder.setTitle(responseApiReview.label_title);

        // 메시지 설정
        builder.setMessage(responseApiReview.label_msg);

        // 나중에 버튼(cancel)
        builder.setCloseButton(responseApiReview.label_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onCancel();
            }
        });

        // 다음번에 버튼(nothing)
        builder.setSubButton(responseApiReview.label_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onNext();
            }
        });

        // 확인 버튼(next event)
        builder.setMainButton(responseApiReview.label_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // url 파라메터가 있으면 브라우져로 열어줌
                if(!TextUtils.isEmpty(responseApiReview.url)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseApiReview.url));
                    // NEW_TASK is required because the context passed in may not be an Activity,
                    // and starting an activity from a non-Activity context needs this flag.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // A failure here, such as no app being able to handle the URL, is only
                        // printed, and onReview is still called below.
                        context.startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(listener != null)
                    listener.onReview();
            }
        });

        builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW);
        reviewDialog = builder.create();

        // 다이얼로그 설정
        reviewDialog.setCancelable(true);

        reviewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 다이얼로그 취소 시 다음번에 버튼과 동일하게 처리한다.
                if(listener != null)
                    listener.onNext();
            }
        });

        // Clearing the flag on dismiss lets the next show() call, from this or any other instance,
        // display again.
        reviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bShowing = false;
            }
        });

        reviewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if(listener != null)
                    listener.onDialogShow();
            }
        });
    }

    public void show() {
        // The flag is checked and set on the calling thread before the post, so a second call made
        // before the posted runnable runs is also ignored.
        if(bShowing) {
            return;
        }
        bShowing = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                reviewDialog.show();
            }
        });
    }
}
