// Stand-in for the Facebook SDK (com.facebook.share.widget): the game request dialog. The result
// carries the extra "request_id" and the recipients from "to" (else the content's recipients).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    /**
     * Holds the last shown content's recipients, which createResult returns when the answer has no
     * "to" extra; the SDK's result reads its recipients from the dialog's answer alone.
     */
    private List<String> recipients = new ArrayList<>();

    public GameRequestDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode());
    }

    @Override
    protected Intent createIntent(GameRequestContent content) {
        recipients = content.getRecipients();
        return new Intent("com.facebook.GAME_REQUEST")
                .putExtra("message", content.getMessage())
                .putExtra("title", content.getTitle())
                .putExtra("data", content.getData())
                .putExtra("filters", content.getFilters() != null ? content.getFilters().name() : null)
                .putStringArrayListExtra("to", new ArrayList<>(recipients));
    }

    @Override
    protected Result createResult(Intent data) {
        ArrayList<String> to = data.getStringArrayListExtra("to");
        return new Result(data.getStringExtra("request_id"), to != null ? to : recipients);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
