// Stand-in for the android-youtube-player library (package com.prilerex.androidyoutubeplayer, not
// served by Maven Central): the player's own controls.
package com.prilerex.androidyoutubeplayer.ui;

public interface PlayerUiController {
    PlayerUiController showUi(Boolean show);
}
