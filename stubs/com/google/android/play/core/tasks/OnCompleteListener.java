// Stand-in for Play In-App Review (com.google.android.play.core, served only by Google Maven): the completion callback of a Task.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
