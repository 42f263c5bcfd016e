/*
 * Plays a promotional video full screen and reports the outcome to the launching activity through
 * its result intent. onCreate reads the video id, developer key and close-button delay from the
 * launching intent. If the id or key is missing, the screen ends at once with UNABLE_TO_PLAY;
 * otherwise it initializes the YouTube player view. If that initialization fails, the screen swaps
 * to a VideoView layout, and a nested extractor fetches video info on a background thread and
 * hands a stream URI back on the main thread. Every finish path releases the players through
 * prepareFinish, copies the launching intent with a "result" extra (sometimes with
 * "errorMessage"), records mResult and calls finish; a control dialog's close button lets the user
 * cancel.
 */
package com.galvivo.impl.promotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.sdk.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class PromotionVideoActivity extends YouTubeBaseActivity {

	private final static String TAG = "PromotionVideoActivity";

	/**
	 * Outcome codes travel in the "result" extra; every path sets RESULT_OK, so callers tell
	 * outcomes apart by this extra and not by the result code.
	 */
	public final static int VIDEO_PLAY_FINISHED	= 0;
	public final static int VIDEO_PLAY_CANCELED	= 1;
	public final static int UNABLE_TO_PLAY		= 2;

	/**
	 * Used when no finish path has recorded an outcome, for example when the activity is destroyed
	 * before playback ends.
	 */
	public final static int UNDEFINED_RESULT	= -1;

	/**
	 * Alias of this activity, so the anonymous listeners below can call setResult on it.
	 */
	private final Activity mActivity = PromotionVideoActivity.this;
	// YouTube Data

	private String mYTVideoId = null;
	/**
	 * Passed to YouTubePlayerView.initialize; an empty or absent key ends the screen in onCreate.
	 */
	private String mYTDeveloperKey = null;
	/**
	 * Milliseconds, converted from the seconds given in the "showAfter" extra; it stays -1 only
	 * until onCreate parses it.
	 */
	private long mDelayToShowCloseButton = -1;
	private long mDelayToHideCloseButton = -1;
	
	// Playback state
	private boolean isVideoStarted = false;
	private boolean isVideoPlaying = false;
	private boolean isVideoPaused = false;
	/**
	 * Set by onVideoEnded and cleared by onVideoStarted; onResume reads it to avoid replaying a
	 * finished video, and onStopped reads it to decide whether to finish.
	 */
	private boolean isVideoEnded = false;
	
	private boolean isVideoStopped = false;
	
	// Common Fields 
	Intent			mIntent;
	
	/**
	 * Non-null only after the fallback in playWithVideoView, so the null checks in the lifecycle
	 * methods skip it while the YouTube player is in use.
	 */
	private VideoView	mVideoView = null;
	/**
	 * Playback position in milliseconds, saved in onPause and sought back to in onResume.
	 */
	private int			mCurrentPosition = 0;
	
	/**
	 * Mirrors the last outcome passed to setResult; onDestroy reads it to tell whether any path
	 * recorded one.
	 */
	private int mResult = UNDEFINED_RESULT;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set Theme before spread the view
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        
        // Set ContentsView
        setContentView(Resource.getLayoutId(this, "promotion_video_main"));
        
        // Retrieve Intent
        mIntent = this.getIntent();        
        
        // Default outcome until a finish path records its own result.
        Intent defaultIntent = new Intent(mIntent);
        // The copy keeps every extra the caller sent, so the returned intent carries them plus
        // "result".
        defaultIntent.putExtra("result", UNDEFINED_RESULT);
        mActivity.setResult(Activity.RESULT_OK, defaultIntent);

        // Apply UI Options as Full Screen
        View decorView = getWindow().getDecorView();
        Android.setSystemUiVisibility(decorView);
        
        mYTVideoId = mIntent.getStringExtra("videoId");
        mYTDeveloperKey = mIntent.getStringExtra("developerId");
        // Seconds until the close button shows in the VideoView player; 0 when absent.
        try {
            // A non-numeric value such as "abc" also falls into the catch and gives 0; "3" gives
            // 3000 ms, and a negative number stays negative.
            mDelayToShowCloseButton = Long.parseLong(mIntent.getStringExtra("showAfter")) * 1000;
        } catch (NumberFormatException e) {
            mDelayToShowCloseButton = 0;
        }

        // TextUtils.isEmpty treats null and "" alike, so either missing extra leads to the
        // invalid_parameter result.
        if (TextUtils.isEmpty(mYTVideoId) || TextUtils.isEmpty(mYTDeveloperKey)) {
        	// Perform Finishing
        	prepareFinish();
        	
			// Set Intent & Set Result
			Intent newIntent = new Intent(mIntent);
			newIntent.putExtra("result", UNABLE_TO_PLAY);
			newIntent.putExtra("errorMessage", "invalid_parameter");
			mActivity.setResult(Activity.RESULT_OK, newIntent);
			// finish() does not return from onCreate, so initControlDialog below still runs on
			// this path too.
			mResult = UNABLE_TO_PLAY;

			// Perform Finishing
	        finish();
        }
        else {       
            // YouTube Player
            mYTPlayerView = (YouTubePlayerView)findViewById(Resource.getViewId(this, "player"));
            // Initialization is asynchronous; success or failure arrives later in
            // mOnInitializeListener.
            mYTPlayerView.initialize(mYTDeveloperKey, mOnInitializeListener);
        }
        
        // The dialog is only built here, not shown; the YouTube path shows it on pause, and the
        // VideoView path shows it after the prepared delay.
        initControlDialog();
        
    }
	
    /**
     * Each call builds a new dialog and replaces the reference, so onResume and the prepared
     * runnable call it only when the field is null.
     */
    private void initControlDialog() {
    	// Show Fullscreen Button
    	mYTCtrlDialog = new YouTubeControlDialog(mActivity);        
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key cannot close the screen; only the close button or a
		// playback outcome ends it.
		LoggerImpl.iB(TAG, "onBackPressed()");
	}
    
	/**
	 * Called from the close button; the post puts the work on the main looper, so it may be called
	 * from any thread, and the screen ends with VIDEO_PLAY_CANCELED.
	 */
	public void onCancelVideo(){

		// Run on main thread whether we're running on ui thread or not
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				// Perform Finishing
	        	prepareFinish();
				
				// Set Intent & Set Result
				Intent newIntent = new Intent(mIntent);
				newIntent.putExtra("result", VIDEO_PLAY_CANCELED);
				mActivity.setResult(Activity.RESULT_OK, newIntent);
				mResult = VIDEO_PLAY_CANCELED;
				
				// Finish
		        finish();
			}
		});
	}
	
	/**
	 * Reached from the YouTube onStopped after the video has ended and from VideoView completion;
	 * it ends the screen with VIDEO_PLAY_FINISHED.
	 */
	public void onFinishVideo(){
		// Run on main thread whether we're running on ui thread or not
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				// Perform Finishing
	        	prepareFinish();
	        	
				// Set Intent & Set Result
				Intent newIntent = new Intent(mIntent);
				newIntent.putExtra("result", VIDEO_PLAY_FINISHED);
				mActivity.setResult(Activity.RESULT_OK, newIntent);
				mResult = VIDEO_PLAY_FINISHED;

				// Finish
		        finish();
			}
		});		
	}
	
	/**
	 * Releases whichever player exists and nulls its field, so the later onPause, onResume and
	 * onDestroy skip it; a second call does nothing because both fields are checked for null.
	 */
	private void prepareFinish() {
		if (mYTPlayer != null) {
			mYTPlayer.release();
			mYTPlayer = null;
		}
		
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}
	
	@Override
	protected void onPause() {
		LoggerImpl.iB(TAG, "onPause()");
		
		// save position when Pause Activity.
		if (mVideoView != null) {
			// The position is read before pausing so that onResume can seek back to it.
			mCurrentPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}

		if(mYTCtrlDialog != null){
        	mYTCtrlDialog.dismiss();
        	// Nulled so that onResume builds a fresh dialog.
        	mYTCtrlDialog = null;
        }
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LoggerImpl.iB(TAG, "onResume()");
		if (mYTPlayer != null) {
			// A video that has already ended is not played again on return to the screen.
			if (!isVideoEnded)  {
				LoggerImpl.iB(TAG, "::onResume() : mYTPlayer's video is not ended. Try to play.");
				mYTPlayer.play();
			}
			else {			
				LoggerImpl.iB(TAG, "::onResume() : mYTPlayer's video is ended. Do nothing.");
			}
		}
		if (mVideoView != null) {
			// Restores the position saved in onPause before restarting.
			mVideoView.seekTo(mCurrentPosition);
			mVideoView.start();
		}
		
		if(mYTCtrlDialog == null){
			initControlDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		LoggerImpl.iB(TAG, "onDestroy()");
		
		if (mYTPlayer != null) {
			mYTPlayer.release();
			mYTPlayer = null;
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}		
		if (mYTExtractor != null) {
			// Sets the extractor's cancel flag, so its reading loop stops and its pending
			// callbacks skip the listener.
			mYTExtractor.cancelExtracting();
		}
		// If no other path recorded an outcome, the default set in onCreate already gives the
		// caller a "result" extra set to UNDEFINED_RESULT; this sets it again.
		if (mResult == UNDEFINED_RESULT){
			// Set Intent & Set Result
			Intent newIntent = new Intent(mIntent);
			newIntent.putExtra("result", UNDEFINED_RESULT);
			mActivity.setResult(Activity.RESULT_OK, newIntent);
		}
		
		super.onDestroy();
		
	}
	
	
    
    /* Embedded Video Player */
	// YouTube
	private YouTubePlayerView mYTPlayerView;
	private YouTubePlayer mYTPlayer;
	private YouTubeControlDialog mYTCtrlDialog;
	private YouTubeExtractor mYTExtractor;
	
	
    /**
     * On success the player is kept, the listeners are registered, full screen and the minimal
     * style are set, and loadVideo loads the id from the intent and starts playing it.
     */
    YouTubePlayer.OnInitializedListener mOnInitializeListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        	// Keep Instance
        	mYTPlayer = player;

        	player.setOnFullscreenListener(mOnFullScreenListener);
        	player.setFullscreen(true);

        	player.setPlaybackEventListener(mPlaybackEventListener);
        	// custom layout fullscreen flag
        	player.addFullscreenControlFlag(8);

        	player.setPlayerStateChangeListener(mPlayerStateChangeListener);
        	
        	// Modify Buttons
        	player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

            player.loadVideo(mYTVideoId);
        }
        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        	// failure (e.g. missing YouTube service): fall back to the internal video view
        	playWithVideoView();
        }
    };

    /**
     * Full-screen changes need no handling; the listener only satisfies the setter.
     */
    YouTubePlayer.OnFullscreenListener mOnFullScreenListener = new YouTubePlayer.OnFullscreenListener() {
		@Override
		public void onFullscreen(boolean isFullscreen) {
		}
    };
    
    /**
     * Tracks playback flags and drives the close dialog: pausing shows the close button and
     * playing hides it again.
     */
    YouTubePlayer.PlaybackEventListener mPlaybackEventListener = new YouTubePlayer.PlaybackEventListener() {
		@Override
		public void onStopped() {
			LoggerImpl.iB(TAG, "PEL::onStopped()");
			
			isVideoPlaying = false;
			isVideoStopped = true;
			
			// Stopped after the video ended: finish normally.
			if(isVideoEnded){
				LoggerImpl.iB(TAG, "::PEL::onStopped() : with Video Ended");
				onFinishVideo();
				return;
			}
			
		}

		@Override
		public void onSeekTo(int milliSec) {
			LoggerImpl.iB(TAG, "PEL::onSeekTo(" + milliSec + ")");
			
		}

		@Override
		public void onPlaying() {
			LoggerImpl.iB(TAG, "PEL::onPlaying()");

			isVideoPlaying = true;
			isVideoPaused = false;
			isVideoStopped = false;
			
			// Dismiss Dialog
			if(mYTCtrlDialog != null){
				// Dismissed but not nulled, so onPaused can show the same instance again.
				mYTCtrlDialog.dismiss();
	        }
		}

		@Override
		public void onPaused() {
			LoggerImpl.iB(TAG, "PEL::onPaused()");

			isVideoPlaying = false;
			isVideoPaused = true;			
			
			// Show Fullscreen Button
			if(mYTCtrlDialog != null){
				mYTCtrlDialog.show();
	        }
		}

		@Override
		public void onBuffering(boolean arg0) {
			LoggerImpl.iB(TAG, "PEL::onBuffering(" + arg0 + ")");
		}
    	
    };
    
    YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {

		@Override
		public void onAdStarted() {
			LoggerImpl.iB(TAG, "PSCL::onAdStarted()");
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason error) {
			LoggerImpl.iB(TAG, "PSCL::onError(" + error + ")");
			// This reason is only logged and playback goes on; any other reason ends the screen,
			// with the reason name lowercased into errorMessage, for example NETWORK_ERROR becomes
			// "network_error".
			if(error == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY){
				return;
			}
			// Perform Finishing
        	prepareFinish();
        	
			// Set Intent & Set Result
			Intent newIntent = new Intent(mIntent);
			newIntent.putExtra("result", UNABLE_TO_PLAY);
			newIntent.putExtra("errorMessage", error.toString().toLowerCase(Locale.ROOT));
			mActivity.setResult(Activity.RESULT_OK, newIntent);
			mResult = UNABLE_TO_PLAY;

			// Perform Finishing
	        finish();
			
		}

		@Override
		public void onLoaded(String videoId) {
			LoggerImpl.iB(TAG, "PSCL::onLoaded(" + videoId + ")");
		}

		@Override
		public void onLoading() {
			LoggerImpl.iB(TAG, "PSCL::onLoading()");
		}

		@Override
		public void onVideoEnded() {
			LoggerImpl.iB(TAG, "PSCL::onVideoEnded()");
			
			isVideoStarted = false;
			// Only records the end; the finish itself happens when onStopped sees this flag.
			isVideoEnded = true;
		}

		@Override
		public void onVideoStarted() {
			LoggerImpl.iB(TAG, "PSCL::onVideoStarted()");
			
			isVideoStarted = true;
			isVideoEnded = false;
		}
    };
    
    /**
     * Replaces the layout, wires completion, error and prepared listeners, then starts extraction;
     * playback begins only when the extractor delivers a URI.
     */
    private void playWithVideoView() {
    	// Activity Sub
		setContentView(Resource.getLayoutId(this, "promotion_video_sub"));

        // Retrieve VideoView
        mVideoView = (VideoView)findViewById(Resource.getViewId(this, "vv_youtube"));
        
        // Set Listener - Completion
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				LoggerImpl.iB(TAG, "::OCL::onCompletion(MediaPlayer)");
				
				// Set Intent & Set Result
				onFinishVideo();
			}
		});
        
        // Set Listener - Error
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int arg1, int arg2) {
				LoggerImpl.iB(TAG, "::OCL::onError(MediaPlayer, what("+arg1+"), extra("+arg2+"))");
				// what: general error type, extra: detailed error code
				
				// Perform Finishing
	        	prepareFinish();
				
    			// Set Intent & Set Result
    			Intent newIntent = new Intent(mIntent);
    			newIntent.putExtra("result", UNABLE_TO_PLAY);
    			newIntent.putExtra("errorMessage", "mediaplayer_error");
    			mActivity.setResult(Activity.RESULT_OK, newIntent);
    			mResult = UNABLE_TO_PLAY;

    			// Perform Finishing
    	        finish();
    	      
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener and report VIDEO_PLAY_FINISHED.
				return true;
			}
		});
        
        // Set Listener - Prepared
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The close button shows showAfter seconds after the video is ready, building the
				// control dialog first if none exists; it is the only way out, as back is swallowed.
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						if(mYTCtrlDialog == null){
							initControlDialog();
						}
						// The delay is mDelayToShowCloseButton milliseconds, so 0 shows the button
						// on the next loop pass; the isFinishing check keeps it from appearing
						// over a closing screen.
						if(!isFinishing()){
							mYTCtrlDialog.show();
						}
					}
				}, mDelayToShowCloseButton);
			}
		});
        
        // Grab the original video
        YouTubeExtractor ytExt = new YouTubeExtractor(mYTVideoId);
        // Kept so that onDestroy can cancel the extraction.
        mYTExtractor = ytExt;
        	ytExt.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
            @Override
            public void onSuccess(YouTubeExtractor.YouTubeExtractorResult yte) {
                Uri videoUri = yte.getVideoUri();
   		     	
            	// The URI is null when none of the preferred qualities was found among the parsed
            	// formats.
            	if (videoUri == null) {
            		onFailure(new Error("no preferred format"));
            		return;
            	}
            	mVideoView.setVideoURI(videoUri);
            	mVideoView.start();
            }

            @Override
            public void onFailure(Error error) {
                // No stream to play: the screen ends as a player error does, or the user could
                // not leave it (back is swallowed and the close button waits for the video).
                prepareFinish();
                Intent newIntent = new Intent(mIntent);
                newIntent.putExtra("result", UNABLE_TO_PLAY);
                newIntent.putExtra("errorMessage", "extractor_error");
                mActivity.setResult(Activity.RESULT_OK, newIntent);
                mResult = UNABLE_TO_PLAY;
                finish();
            }
        });
        
    }

    /**
     * Fetches the get_video_info query string for a video id, parses its format lists into a map
     * from itag to download URL, and picks the first preferred quality present; it also collects
     * optional thumbnail URIs. Network work runs on its own HandlerThread and results are posted
     * to the main looper.
     */
    private static final class YouTubeExtractor {

        private final String mVideoIdentifier;

        /**
         * Each startExtracting call takes and removes the first entry, so the first call uses
         * "embedded"; the empty entry adds no el parameter.
         */
        private final List<String> mElFields = new ArrayList<>(
                Arrays.asList("embedded", "detailpage", "vevo", ""));

        /**
         * Order is preference: getYouTubeResult returns the first quality in this list that has a
         * usable URL.
         */
        private List<Integer> mPreferredVideoQualities;
        private boolean mCancelled;
        /**
         * Written on the worker thread and disconnected in its finally block.
         */
        private HttpsURLConnection mConnection;

        public static final class YouTubeExtractorResult {

            private final Uri mVideoUri;

            private final Uri mMediumThumbUri;

            private final Uri mHighThumbUri;

            private final Uri mDefaultThumbUri;

            private final Uri mStandardThumbUri;

            private YouTubeExtractorResult(Uri videoUri, Uri mediumThumbUri, Uri highThumbUri,
                    Uri defaultThumbUri, Uri standardThumbUri) {
                mVideoUri = videoUri;
                mMediumThumbUri = mediumThumbUri;
                mHighThumbUri = highThumbUri;
                mDefaultThumbUri = defaultThumbUri;
                mStandardThumbUri = standardThumbUri;
            }

            public Uri getVideoUri() {
                return mVideoUri;
            }
            public Uri getMediumThumbUri() {
                return mMediumThumbUri;
            }
            public Uri getHighThumbUri() {
                return mHighThumbUri;
            }
            public Uri getDefaultThumbUri() {
                return mDefaultThumbUri;
            }
            public Uri getStandardThumbUri() {
                return mStandardThumbUri;
            }
        }

        public interface YouTubeExtractorListener {
            void onSuccess(YouTubeExtractorResult ytExtractorResult);
            void onFailure(Error error);
        }

        /**
         * These values are matched against each format entry's itag field.
         */
        public static final int YOUTUBE_VIDEO_QUALITY_SMALL_240 = 36;

        public static final int YOUTUBE_VIDEO_QUALITY_MEDIUM_360 = 18;

        public static final int YOUTUBE_VIDEO_QUALITY_HD_720 = 22;

        public static final int YOUTUBE_VIDEO_QUALITY_HD_1080 = 37;

        public YouTubeExtractor(String videoIdentifier) {
            mVideoIdentifier = videoIdentifier;

            // put the most compatible on first place
            mPreferredVideoQualities = Arrays.asList(
                    		YOUTUBE_VIDEO_QUALITY_MEDIUM_360,
                            YOUTUBE_VIDEO_QUALITY_SMALL_240,
                            YOUTUBE_VIDEO_QUALITY_HD_720,
                            YOUTUBE_VIDEO_QUALITY_HD_1080);
        }

        public List<Integer> getPreferredVideoQualities() {
            return mPreferredVideoQualities;
        }

        /**
         * Sets the video qualities that this YouTubeExtractor should look for and could return in
         * order of preference or a single value. If a video's format is not available, null might
         * be returned.
         *
         * @param qualities The list of youtube formats code, e.g. YOUTUBE_VIDEO_QUALITY_HD_720
         */
        public void setPreferredVideoQualities(List<Integer> qualities) {
            mPreferredVideoQualities = qualities;
        }

        /**
         * Starts extracting the Youtube video
         */
        public void startExtracting(final YouTubeExtractorListener extractorListener) {
            // For example "embedded" gives "&el=embedded", while "" leaves el as an empty string.
            final String elField = mElFields.get(0);
            mElFields.remove(0);
            final String el = elField.length() > 0 ? "&el=" + elField : elField;
            // The same language code goes into the hl query parameter and the Accept-Language
            // header.
            final String language = Locale.getDefault().getLanguage();
            final String link = String.format(
                    "https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s",
                    mVideoIdentifier, el, language);

            // A new thread per call, quit in the finally block, so each thread serves one request.
            final HandlerThread youtubeExtractorThread = new HandlerThread(
                    "YouTubeExtractorThread", Process.THREAD_PRIORITY_BACKGROUND);
            youtubeExtractorThread.start();
            Handler youtubeExtractorHandler = new Handler(youtubeExtractorThread.getLooper());

            // Results are posted to the main looper so the listener can touch views.
            final Handler friendHandler = new Handler(Looper.getMainLooper());
            youtubeExtractorHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mConnection = (HttpsURLConnection)new URL(link).openConnection();
                        mConnection.setRequestProperty("Accept-Language", language);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                mConnection.getInputStream()));
                        String line;
                        StringBuilder builder = new StringBuilder();
                        // The cancel flag is checked between lines so a cancel stops reading
                        // early; lines are joined without separators because the body is one query
                        // string.
                        while(!mCancelled && (line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                        // parse data
                        if(!mCancelled) {
                            final YouTubeExtractorResult result = getYouTubeResult(builder.toString());
                            friendHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main thread because cancel may happen
                                    // after the post was queued.
                                    if(!mCancelled && extractorListener != null) {
                                        extractorListener.onSuccess(result);
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        friendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!mCancelled && extractorListener != null) {
                                    extractorListener.onFailure(new Error(e));
                                }
                            }
                        });
                    } finally {
                        if (mConnection!=null) {
                            mConnection.disconnect();
                        }
                        youtubeExtractorThread.quit();
                    }
                }
            });
        }

        public void cancelExtracting() {
            mCancelled = true;
        }

        /**
         * Splits on "&" and then "=", keeping only fields with exactly two parts: "a=1&b&c=x=y"
         * yields only a. Values are URL-decoded but keys are not, and a repeated key overwrites
         * the earlier one.
         */
        private static HashMap<String, String> getQueryMap(String qs, String charsetName) throws UnsupportedEncodingException {
            HashMap<String, String> map = new HashMap<>();

            String[] fields = qs.split("&");
            for (String field : fields) {
                String[] pair = field.split("=");
                if(pair.length == 2) {
                    map.put(pair[0], URLDecoder.decode(pair[1], charsetName));
                }
            }

            return map;
        }

        private YouTubeExtractorResult getYouTubeResult(String youTubeData) throws UnsupportedEncodingException, YouTubeExtractorException {
            HashMap<String, String> dataMap = getQueryMap(youTubeData, "UTF-8");
            //noinspection ConstantConditions
            if (!dataMap.containsKey("url_encoded_fmt_stream_map")) {
                // Absent keys appear as "null" in the message, since HashMap.get returns null for
                // them.
                throw new YouTubeExtractorException(
                        "Status: " + dataMap.get("status") + "\nReason: " +
                                dataMap.get("reason") + "\nError code: " + dataMap.get("errorcode"));
            }
            // Both comma-separated format lists are merged into one list of entries.
            List<String> fmtStreamMapValues = new ArrayList<>(
                    Arrays.asList(dataMap.get("url_encoded_fmt_stream_map").split(",")));
            //noinspection ConstantConditions
            fmtStreamMapValues.addAll(Arrays.asList(dataMap.get("adaptive_fmts").split(",")));
            SparseArray<String> mediaMap = new SparseArray<>();
            for (String data : fmtStreamMapValues) {
                HashMap<String, String> mediaData = getQueryMap(data, "UTF-8");
                // Strips codec parameters, for example "video/mp4; codecs=x" becomes "video/mp4",
                // so MimeTypeMap can check the bare type.
                String type = mediaData.get("type").split(";")[0];
                //noinspection ConstantConditions
                String videoDownloadUrl = mediaData.get("url");
                if (videoDownloadUrl != null && MimeTypeMap.getSingleton().hasMimeType(type)) {
                    String signature = mediaData.get("sig");
                    if(signature != null){
                        // The separate sig value is appended as a signature parameter, so the
                        // check below also accepts entries that carried it outside their URL.
                        videoDownloadUrl += "&signature=" + signature;
                    }
                    HashMap<String, String> urlData = getQueryMap(videoDownloadUrl, "UTF-8");
                    if (urlData.containsKey("signature")) {
                        // Keyed by itag; a later entry with the same itag replaces the earlier
                        // URL.
                        mediaMap.put(Integer.parseInt(mediaData.get("itag")), videoDownloadUrl);
                    }
                }
            }
            Uri videoUri = null;
            // first available quality in order of preference
            for (int quality: mPreferredVideoQualities) {
                if(mediaMap.get(quality, null) != null){
                    videoUri = Uri.parse(mediaMap.get(quality));
                    break;
                }
            }

            Uri mediumThumbUri = null;
            // Each thumbnail is optional and stays null when its key is absent.
            if (dataMap.containsKey("iurlmq")) {
                mediumThumbUri = Uri.parse(dataMap.get("iurlmq"));
            }

            Uri highThumbUri = null;
            if (dataMap.containsKey("iurlhq")) {
                highThumbUri = Uri.parse(dataMap.get("iurlhq"));
            }

            Uri defaultThumbUri = null;
            if (dataMap.containsKey("iurl")) {
                defaultThumbUri = Uri.parse(dataMap.get("iurl"));
            }

            Uri standardThumbUri = null;
            if (dataMap.containsKey("iurlsd")) {
                standardThumbUri = Uri.parse(dataMap.get("iurlsd"));
            }

            return new YouTubeExtractorResult(videoUri, mediumThumbUri, highThumbUri,
                    defaultThumbUri, standardThumbUri);
        }

        public final class YouTubeExtractorException extends Exception {
            public YouTubeExtractorException(String message) {
                super(message);
            }
        }
    }

    /**
     * A non-cancelable, undimmed, transparent dialog pinned top-end that holds the close button.
     */
    public class YouTubeControlDialog extends Dialog {
		
		/**
		 * UI Component
		 */
		ImageView ivCloseButton;
		
		/**
		 * Constructor
		 * 
		 * @param ctx
		 */
		public YouTubeControlDialog(Context ctx){
			super(ctx, R.style.ThemeOverlay_AppCompat_Dialog);

			// Back does not dismiss the dialog either, so the button is the only way to close it.
			setCancelable(false);

			//1.Request Dialog (NO_TITLE)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(Resource.getLayoutId(ctx, "promotion_video_control_dialog"));
			
			//layout
			Window window = getWindow();
			
			//Dim(Blur)
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity window and
			// its player.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); 

			//Top-right position
			window.setGravity(Gravity.TOP | Gravity.END);

			//Background Color
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
			//create close button
			createCloseButton(ctx);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		private void createCloseButton(@NonNull Context c) {
			ivCloseButton = (ImageView) this.findViewById(Resource.getViewId(c, "iv_close_button"));
			//Close Button Image
			Bitmap mBmp = BitmapFactory.decodeResource(c.getResources(), Resource.getDrawableId(c, "hive_promotion_btn_native_x"));
			// Scaled to the bitmap's own width and height, so the copy has the same size as the
			// decoded image.
			Bitmap mBitmap = Bitmap.createScaledBitmap(mBmp, mBmp.getWidth(), mBmp.getHeight(), true); 
			ivCloseButton.setImageBitmap(mBitmap);
			//Touch Listener
			ivCloseButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Cancels only on ACTION_UP; returning true consumes every touch event, so the
                    // view gets no separate click.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                    	onCancelVideo();
                    }
                    return true;     
                }

            });
		}
	}
}
