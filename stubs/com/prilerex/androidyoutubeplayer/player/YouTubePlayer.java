// Stand-in for the android-youtube-player library (package com.prilerex.androidyoutubeplayer, not
// served by Maven Central): the commands a player takes.
package com.prilerex.androidyoutubeplayer.player;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);
    void cueVideo(String videoId, float startSeconds);
}
