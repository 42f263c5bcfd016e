// Stand-in for Play In-App Review (com.google.android.play.core, served only by Google Maven). Play decides by itself whether its review card appears and tells the app nothing, so
// this manager grants every request, and a launch starts the card as the Play Store's own screen
// over the activity (an activity of the package com.android.vending, outside the app) and completes;
// a launch with a ReviewInfo that it did not hand out fails.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    /** The action of the stand-in's review card. */
    public static final String REVIEW_ACTION = "com.google.android.play.core.review.REVIEW";

    public static ReviewManager create(Context context) {
        return new PlayReviewManager();
    }

    public static final class PlayReviewManager implements ReviewManager {
        private ReviewInfo granted = null;

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            granted = new ReviewInfo();
            return new CompletedTask<>(true, granted);
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            boolean granted = reviewInfo != null && reviewInfo == this.granted;
            if (granted) {
                activity.startActivity(new Intent(REVIEW_ACTION).setPackage("com.android.vending"));
            }
            return new CompletedTask<>(granted, null);
        }
    }

    public static final class CompletedTask<T> extends Task<T> {
        private final boolean successful;
        private final T result;

        CompletedTask(boolean successful, T result) {
            this.successful = successful;
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public T getResult() {
            return result;
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            listener.onComplete(this);
            return this;
        }
    }
}
