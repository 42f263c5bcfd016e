// Stand-in for androidx.activity.result.contract.ActivityResultContract (androidx.activity, an AAR
// Maven Central does not serve): turns an input into the Intent to launch and the result back into
// an output.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
