// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment, an AAR Maven Central does
// not serve): a ComponentActivity whose FragmentManager holds the DialogFragments it shows; they get
// its configuration changes and are dismissed when it is destroyed.
package androidx.fragment.app;

import android.content.res.Configuration;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (DialogFragment fragment : fragmentManager.fragments()) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        for (DialogFragment fragment : fragmentManager.fragments()) {
            fragment.dismiss();
        }
        super.onDestroy();
    }
}
