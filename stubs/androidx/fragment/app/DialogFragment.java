// Stand-in for androidx.fragment.app.DialogFragment (androidx.fragment, an AAR Maven Central does not
// serve): show() adds it to the activity's FragmentManager and shows the Dialog from onCreateDialog;
// dismiss(), a dismissal by the user or the end of the activity calls onDismiss once and removes it.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

public class DialogFragment implements DialogInterface.OnDismissListener {
    private FragmentManager manager;
    private Dialog dialog;
    private boolean dismissed;

    public final FragmentActivity getActivity() {
        return manager == null ? null : manager.activity;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager manager, String tag) {
        this.manager = manager;
        dismissed = false;
        manager.add(this);
        dialog = onCreateDialog(null);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    public void dismiss() {
        if (dismissed) return;
        Dialog shown = dialog;
        if (shown != null) {
            shown.setOnDismissListener(null);
            shown.dismiss();
            onDismiss(shown);
        }
        finishDismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finishDismiss();
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    private void finishDismiss() {
        if (dismissed) return;
        dismissed = true;
        dialog = null;
        if (manager != null) manager.remove(this);
    }
}
