package hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HiveDeeplinkActivityTest {
    /** The game's launcher activity. */
    public static class GameActivity extends Activity {
    }

    @Test
    public void returnsToTheLauncherActivity() {
        ComponentName game = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Robolectric's package manager knows only what is added here, and the filter makes
        // GameActivity answer a MAIN/LAUNCHER query for this package.
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open"));
        // Only create() runs, so everything asserted below must happen in onCreate.
        HiveDeeplinkActivity activity = Robolectric.buildActivity(HiveDeeplinkActivity.class, link).create().get();

        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing becomes true once finish() has been called.
        assertTrue(activity.isFinishing());
    }
}
