// Stand-in for the android-youtube-player library (package com.prilerex.androidyoutubeplayer, not
// served by Maven Central): the player's menu.
package com.prilerex.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {
    YouTubePlayerMenu addItem(MenuItem item);
    YouTubePlayerMenu removeItem(MenuItem item);
    YouTubePlayerMenu removeItem(int index);
    void show(View anchorView);
    void dismiss();
}
