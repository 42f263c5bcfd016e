package hive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class HiveDeeplinkActivity extends Activity {

    /**
     * Handle deeplink by redirecting user back to the main activity of the app
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before any content view is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Log.v("HiveDeeplinkActvity", "Returning to main activity");
		startActivity(new Intent(this, getMainActivityClass()));
		// Removes this activity, so Back does not return to it.
		finish();
	}

    /**
     * Discovers the main activity launched by the app
     * @return the launcher activity class, or null if it cannot be found
     */
    private Class<?> getMainActivityClass() {
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        String className;
        Class<?> mainActivityClass = null;
        try {
            // A package without a launcher activity gives a null intent; the exception is caught
            // below and null is returned.
            className = launchIntent.getComponent().getClassName();
            mainActivityClass = Class.forName(className);
        } catch (Exception e) {
            Log.e("HiveDeeplinkActvity", "Unable to find Main Activity Class");
        }

        return mainActivityClass;
    }

}
