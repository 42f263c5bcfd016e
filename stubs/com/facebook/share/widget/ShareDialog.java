// Stand-in for the Facebook SDK (com.facebook.share.widget): the share dialog for links. The
// result carries the extra "post_id".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    /** Links are the only content this dialog shares. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    @Override
    protected Intent createIntent(ShareLinkContent content) {
        Intent intent = new Intent("com.facebook.SHARE").putExtra("url", String.valueOf(content.getContentUrl()));
        if (content.getShareHashtag() != null) {
            intent.putExtra("hashtag", content.getShareHashtag().getHashtag());
        }
        return intent;
    }

    @Override
    protected Sharer.Result createResult(Intent data) {
        return new Sharer.Result(data.getStringExtra("post_id"));
    }
}
