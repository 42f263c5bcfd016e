// Stand-in for Play In-App Review (com.google.android.play.core, served only by Google Maven): the result of one review request. It is complete when created, so a listener added to it is
// called at once.
package com.google.android.play.core.tasks;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
