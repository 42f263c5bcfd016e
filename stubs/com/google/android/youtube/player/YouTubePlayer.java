// Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API): the
// player and listener types its callers name. No player is ever handed out (see YouTubePlayerView).
package com.google.android.youtube.player;

/**
 * Declares only part of the YouTube Android Player API: methods of the real player such as pause
 * and cueVideo, and several of its ErrorReason values, are absent.
 */
public interface YouTubePlayer {
    void setOnFullscreenListener(OnFullscreenListener listener);
    void setFullscreen(boolean fullscreen);
    void setPlaybackEventListener(PlaybackEventListener listener);
    void addFullscreenControlFlag(int flag);
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
    void setPlayerStyle(PlayerStyle style);
    void loadVideo(String videoId);
    void play();
    void release();

    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    enum ErrorReason { EMBEDDING_DISABLED, NETWORK_ERROR, NOT_PLAYABLE, UNAUTHORIZED_OVERLAY, UNKNOWN }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlaybackEventListener {
        void onPlaying();
        void onPaused();
        void onStopped();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onLoaded(String videoId);
        void onAdStarted();
        void onVideoStarted();
        void onVideoEnded();
        void onError(ErrorReason reason);
    }
}
