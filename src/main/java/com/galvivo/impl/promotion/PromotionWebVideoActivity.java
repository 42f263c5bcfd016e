/*
 * Plays one YouTube video full screen and reports the outcome to the caller as a "result" extra on
 * a copy of the launch intent, always with RESULT_OK. onCreate turns string extras into delays and
 * flags, then initYouTubePlayerView sets up player options, the player listener and a custom
 * control layout. When the player is ready it calls play; an ENDED state either replays or
 * finishes, a player error reports UNABLE_TO_PLAY, and the close button cancels. mResult records
 * which outcome was set, and onDestroy uses it to decide whether the undefined result must be
 * re-applied.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;

import java.util.Set;

public class PromotionWebVideoActivity extends AppCompatActivity {
  private static final String TAG = "PromotionWebVideoActivity";
  
  /**
   * Values of the "result" extra; since the result code is always RESULT_OK, the caller can tell
   * outcomes apart only through this extra.
   */
  public static final int UNDEFINED_RESULT = -1;
  public static final int VIDEO_PLAY_FINISHED = 0;
  public static final int VIDEO_PLAY_CANCELED = 1;
  public static final int UNABLE_TO_PLAY = 2;
  
  private final Activity mActivity = this;
  
  private String mYTVideoId = null;
  /**
   * Delays are in milliseconds; a hide delay of -1 means the close button is never hidden again.
   */
  private long mDelayToShowCloseButton = -1;
  private long mDelayToHideCloseButton = -1;
  private String mQueryParameter;
  private Boolean mAutoPlay;
  private Boolean mEnableUserInteraction;
  private Boolean mLoop;
  /**
   * Starts at -1, the same value as UNDEFINED_RESULT, and is set just before each finish that
   * reports an outcome.
   */
  private int mResult = -1;
  
  private YouTubePlayerView mYTPlayerView;
  
  Intent mIntent;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView (Resource.getLayoutId (this, "promotion_webvideo_main"));
    
    mIntent = getIntent ();
    
    // Until an outcome is recorded, the caller receives a "result" extra with UNDEFINED_RESULT.
    Intent undefinedIntent = new Intent (mIntent);
    undefinedIntent.putExtra ("result", UNDEFINED_RESULT);
    mActivity.setResult (RESULT_OK, undefinedIntent);
    
    //---debug-----------------------------------------------------------------------------------
  
    Window window = getWindow();
    View decorView = window.getDecorView();
    // The flags from the intent are only logged; the flags actually applied come from
    // Android.setSystemUiVisibility.
    int uiOptions = mIntent.getIntExtra ("uiFlags", 0);
    LoggerImpl.iB (TAG, "Ya uiFlags of this : " + decorView.getSystemUiVisibility ());
    LoggerImpl.iB (TAG, "Ya uiFlags from intent : " + uiOptions);
    
    LoggerImpl.iB ("TAG", "call setSystemUiVisibility");
    Android.setSystemUiVisibility (decorView);
    
    mYTVideoId = mIntent.getStringExtra ("videoId");
  
    String showAfter = mIntent.getStringExtra ("showAfter");
    if (TextUtils.isEmpty (showAfter) == false) {
      // Converts seconds to milliseconds, so "5" gives 5000; text that is not a whole number makes
      // Long.valueOf throw NumberFormatException.
      mDelayToShowCloseButton = Long.valueOf (showAfter) * 1000;
    } else {
      // With no showAfter extra, the close button appears after 3 seconds.
      mDelayToShowCloseButton = 3000;
    }
  
    String hideAfter = mIntent.getStringExtra ("hideAfter");
    if (TextUtils.isEmpty (hideAfter) == false) {
      mDelayToHideCloseButton = Long.valueOf (hideAfter) * 1000;
    } else {
      // Without hideAfter the hide delay is -1: once shown, the close button stays.
      mDelayToHideCloseButton = -1;
    }
  
    String queryParameter = mIntent.getStringExtra ("queryParameter");
    if (TextUtils.isEmpty (queryParameter) == false) {
      mQueryParameter = queryParameter;
    } else {
      mQueryParameter = null;
    }
  
    String autoplay = mIntent.getStringExtra ("autoplay");
    if (TextUtils.isEmpty (autoplay) == false) {
      // Only the exact text "1" enables the flag, so "true" or "yes" count as false; the same rule
      // applies to enableUserInteraction and loop.
      mAutoPlay = "1".equals (autoplay);
    } else {
      mAutoPlay = false;
    }
  
    String enableUserInteraction = mIntent.getStringExtra ("enableUserInteraction");
    if (TextUtils.isEmpty (enableUserInteraction) == false) {
      mEnableUserInteraction = "1".equals (enableUserInteraction);
    } else {
      mEnableUserInteraction = false;
    }
  
    String loop = mIntent.getStringExtra ("loop");
    if (TextUtils.isEmpty (loop) == false) {
      mLoop = "1".equals (loop);
    } else {
      mLoop = false;
    }
  
    // A missing or empty videoId ends the activity before the player view is looked up, so
    // mYTPlayerView stays null on this path.
    if (TextUtils.isEmpty (mYTVideoId)) {
      Intent intent = new Intent (mIntent);
      intent.putExtra ("result", UNABLE_TO_PLAY);
      intent.putExtra ("errorMessage", "invalid_parameter");
      
      mActivity.setResult (RESULT_OK, intent);
      mResult = UNABLE_TO_PLAY;
      finish ();
      return;
    }
  
    mYTPlayerView = findViewById (Resource.getViewId (this, "youtube_player_view"));
    initYouTubePlayerView();
  }
  
  private void initYouTubePlayerView() {
    getLifecycle().addObserver(mYTPlayerView);

    IFramePlayerOptions.Builder builder = new IFramePlayerOptions.Builder();
    
    if (TextUtils.isEmpty (mQueryParameter) == false) {
      Uri.Builder uriBuilder = new Uri.Builder ();
  
      // The query is parsed as already encoded, so "controls=0&rel=0" yields the names controls
      // and rel, each added as a string option; a repeated name appears once in the set and uses
      // its first value.
      uriBuilder.encodedQuery (mQueryParameter);
      Uri uri = uriBuilder.build ();
      Set<String> names = uri.getQueryParameterNames ();
      for (String name : names) {
        // the playlist parameter is not passed to the player options
        switch (name) {
          case "playlist":
            // This continue applies to the for loop, so playlist skips addString.
            continue;
        }
    
        builder.addString (name, uri.getQueryParameter (name));
      }
    }
    
    
    AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
      @Override
      public void onReady(YouTubePlayer youTubePlayer) {
        play (youTubePlayer);
      }
      
      @Override
      public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
        super.onStateChange(youTubePlayer, state);
        
        LoggerImpl.iB (TAG, "PlayerState : " + state);
  
        switch (state) {
          case ENDED:
            // mLoop is set in onCreate before the player is initialized, so it is not null when it
            // is unboxed here.
            if (mLoop == false) {
              onFinishVideo ();
            } else {
              // Replaying goes through play again, so the close button timer restarts or the
              // button is shown, depending on mAutoPlay.
              play (youTubePlayer);
            }
            break;
        }
      }
  
      @Override
      public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
        super.onError(youTubePlayer, error);
        
        // The copy keeps the caller's original extras and adds the error's text as errorMessage.
        Intent intent = new Intent (mIntent);
        intent.putExtra ("result", UNABLE_TO_PLAY);
        intent.putExtra ("errorMessage", String.valueOf (error));
        mActivity.setResult (RESULT_OK, intent);
        mResult = UNABLE_TO_PLAY;
        finish ();
      }
    };
    
    mYTPlayerView.initializePlayer(listener, true, builder.build());

    // Hides the library's built-in controls so that only the custom layout inflated below is
    // shown.
    mYTPlayerView.getPlayerUiController().showUi (false);
    
    
    // using pre-defined layout
    View controlVideoView = mYTPlayerView.inflateCustomPlayerUi (Resource.getLayoutId (Configuration.getContext (), "promotion_video_control_dialog"));
    
    // set custom actions here
    YouTubePlayer youTubePlayer = mYTPlayerView.getYouTubePlayer();
    
    PromotionWebVideoPlayerUiController.PlayerUiControllerListener controllerListener = new PromotionWebVideoPlayerUiController.PlayerUiControllerListener () {
      @Override
      public void onCloseButton() {
        onCancelVideo ();
      }
    };
    
    // The controller receives its delays after it is built and before it is registered, so they
    // are already set when player events reach it.
    promotionWebVideoPlayerUiController = new PromotionWebVideoPlayerUiController (controlVideoView, youTubePlayer, controllerListener);
    promotionWebVideoPlayerUiController.setDelayToHideCloseButton (mDelayToHideCloseButton);
    promotionWebVideoPlayerUiController.setDelayToShowCloseButton (mDelayToShowCloseButton);
    promotionWebVideoPlayerUiController.setEnableUserInteraction (mEnableUserInteraction);
    mYTPlayerView.addYouTubePlayerListener (promotionWebVideoPlayerUiController);
    
    
    mYTPlayerView.enterFullScreen ();
  }
  
  private PromotionWebVideoPlayerUiController promotionWebVideoPlayerUiController;
  
  /**
   * With autoplay, loadVideo starts playback and the close button appears after a delay; otherwise
   * cueVideo only prepares the video and the close button is shown at once.
   */
  private void play(YouTubePlayer youTubePlayer) {
    if (mAutoPlay) {
      youTubePlayer.loadVideo(mYTVideoId, 0f);
      promotionWebVideoPlayerUiController.setCloseButtonShowTimer ();
    } else {
      youTubePlayer.cueVideo(mYTVideoId, 0f);
      promotionWebVideoPlayerUiController.showCloseButton ();
    }
  }
  
  public void onCancelVideo () {
    // The result and finish are posted to the main thread, so they run on the UI thread whichever
    // thread calls this method; onFinishVideo does the same.
    Handler mainHandler = new Handler (getMainLooper());
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent (mIntent);
        intent.putExtra ("result", VIDEO_PLAY_CANCELED);
        mActivity.setResult (Activity.RESULT_OK, intent);
        mResult = VIDEO_PLAY_CANCELED;
        finish ();
      }
    };
    mainHandler.post(myRunnable);
  }
  
  public void onFinishVideo () {
    Handler mainHandler = new Handler (getMainLooper());
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent (mIntent);
        intent.putExtra ("result", VIDEO_PLAY_FINISHED);
        mActivity.setResult (Activity.RESULT_OK, intent);
        mResult = VIDEO_PLAY_FINISHED;
        finish ();
      }
    };
    mainHandler.post(myRunnable);
  }
  
  /**
   * With an empty body, a back press neither finishes the activity nor sets a result, so it closes
   * only through the close button, the end of the video or an error.
   */
  @Override
  public void onBackPressed() {
  }
  
  @Override
  protected void onDestroy() {
    LoggerImpl.i (TAG, "onDestroy()");
    
    // mResult still equals its initial -1 only when no outcome was recorded; the caller then
    // receives the "result" extra with UNDEFINED_RESULT that was set in onCreate.
    if (mResult == UNDEFINED_RESULT) {
      Intent intent = new Intent (mIntent);
      intent.putExtra ("result", UNDEFINED_RESULT);
      mActivity.setResult (RESULT_OK, intent);
    }
    
    super.onDestroy ();
  }
}
