// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity, not served):
// launch starts the contract's Intent for a result; unregister drops the callback.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);

    public abstract void unregister();
}
