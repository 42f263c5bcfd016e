// Stand-in for the android-youtube-player library (package com.prilerex.androidyoutubeplayer, not
// served by Maven Central). The real view plays the video in a web page; this one has no renderer, so it keeps
// the player state itself: it reports onReady once initialized, a cued video as VIDEO_CUED and a
// loaded one as PLAYING, each on the main thread, until the activity is destroyed. Playback never
// reaches ENDED by itself.
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

import java.util.ArrayList;

public class YouTubePlayerView extends FrameLayout implements LifecycleEventObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<YouTubePlayerListener> listeners = new ArrayList<>();
    private boolean released = false;

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            report(videoId, PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            report(videoId, PlayerConstants.PlayerState.VIDEO_CUED);
        }
    };

    private final PlayerUiController uiController = new PlayerUiController() {
        @Override
        public PlayerUiController showUi(Boolean show) {
            return this;
        }
    };

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initializePlayer(YouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions options) {
        addYouTubePlayerListener(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (YouTubePlayerListener l : new ArrayList<>(listeners))
                    if (!released) l.onReady(player);
            }
        });
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    public YouTubePlayer getYouTubePlayer() {
        return player;
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    public View inflateCustomPlayerUi(int layoutId) {
        removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public void enterFullScreen() {
        if (getLayoutParams() != null) {
            getLayoutParams().width = LayoutParams.MATCH_PARENT;
            getLayoutParams().height = LayoutParams.MATCH_PARENT;
            requestLayout();
        }
    }

    /**
     * The activity's lifecycle releases the player when it is destroyed: no event follows.
     */
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY)
            released = true;
    }

    private void report(final String videoId, final PlayerConstants.PlayerState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                    if (released) return;
                    l.onVideoId(player, videoId);
                    l.onStateChange(player, state);
                }
            }
        });
    }
}
