/*
 * Plays a promotional YouTube video full-screen and reports the outcome through setResult, as a
 * "result" extra on a copy of the launching intent. onCreate reads the video id, developer key and
 * close-button delays, then initializes the YouTube player view. If that initialization fails, the
 * activity switches to a VideoView layout, and YouTubeExtractor fetches video info on a background
 * thread and posts a stream URI back to the main thread. Listeners record playback in
 * ytPlayerState, which onPause and onResume use to decide whether to resume. Every terminal path
 * calls prepareFinish, sets the result and finishes.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.VideoView

import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Arrays
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

class PromotionVideoActivity : YouTubeBaseActivity() {

    /**
     * Written by the YouTube listeners and PreparedListener. onPause turns any state other than
     * PAUSED into BACKGROUND_PLAYING, and onResume restarts the YouTube player only from
     * BACKGROUND_PLAYING.
     */
    enum class YTPlayerState { PLAYING, STARTED, PAUSED, STOPED, ENDED, BUFFERING, SEEK_TO, BACKGROUND_PLAYING, BACKGROUND_PAUSED }

    private val mActivity = this@PromotionVideoActivity

    /**
     * Assigned in onCreate before any result is set. Every result intent copies it, so the
     * caller's extras come back alongside "result".
     */
    private lateinit var mIntent: Intent

    private var mYTPlayerView: YouTubePlayerView? = null
    private var mYTPlayer: YouTubePlayer? = null
    internal var mYTCtrlDialog: YouTubeControlDialog? = null

    private var mVideoView: VideoView? = null
    /**
     * Playback position in milliseconds, saved from the VideoView in onPause and sought to in
     * onResume.
     */
    private var mCurrentPosition: Int = 0

    private var mYTDeveloperKey: String? = null
    private var mYTVideoId: String = ""

    /**
     * Milliseconds before the close button appears, from the "showAfter" extra in seconds. For
     * example, "5" gives 5000, and a missing or blank value gives 3000. A value of 0 or less also
     * lets a tap on the control dialog show the button.
     */
    internal var mDelayToShowCloseButton: Long = -1
    /**
     * Milliseconds the close button stays visible, from "hideAfter" in seconds. A missing or blank
     * value gives -1, and then no hide timer is scheduled.
     */
    private var mDelayToHideCloseButton: Long = -1

    internal var ytPlayerState: YTPlayerState = YTPlayerState.STOPED

    /**
     * On success, wires up the listeners and requests full-screen before loadVideo starts
     * playback. mYTPlayer is assigned only afterwards, so it stays null until initialization
     * succeeds. On failure, playback falls back to the VideoView path.
     */
    private val mOnInitializeListener: YouTubePlayer.OnInitializedListener = object : YouTubePlayer.OnInitializedListener {
        override fun onInitializationSuccess(provider: YouTubePlayer.Provider,
                                             youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
            youTubePlayer.setOnFullscreenListener(mOnFullScreenListener)
            youTubePlayer.setFullscreen(true)
            youTubePlayer.setPlaybackEventListener(mPlaybackEventListener)
            youTubePlayer.setPlayerStateChangeListener(mPlayerStateChangeListener)
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
            youTubePlayer.addFullscreenControlFlag(8)

            youTubePlayer.loadVideo(mYTVideoId)

            // From here on, onResume, prepareFinish, onDestroy and the dialog's dismiss listener
            // act on this player.
            mYTPlayer = youTubePlayer
        }

        override fun onInitializationFailure(provider: YouTubePlayer.Provider,
                                             youTubeInitializationResult: YouTubeInitializationResult) {
            playWithVideoView()
        }
    }

    /**
     * No-op listener, registered so the player has a full-screen listener set.
     */
    private var mOnFullScreenListener: YouTubePlayer.OnFullscreenListener = YouTubePlayer.OnFullscreenListener { }

    /**
     * Built during construction from this activity, so the listener can write ytPlayerState
     * directly.
     */
    private var mPlaybackEventListener: YouTubePlayer.PlaybackEventListener = PlaybackListener(mActivity)

    private var mPlayerStateChangeListener: YouTubePlayer.PlayerStateChangeListener = object : YouTubePlayer.PlayerStateChangeListener {
        override fun onLoading() {
            LoggerImpl.i(TAG, "PSCL::onLoading()")
        }

        override fun onLoaded(id: String) {
            LoggerImpl.i(TAG, "PSCL::onLoaded(${id})")
        }

        override fun onAdStarted() {
            LoggerImpl.i(TAG, "PSCL::onAdStarted()")
        }

        override fun onVideoStarted() {
            LoggerImpl.i(TAG, "PSCL::onVideoStarted()")

            ytPlayerState = YTPlayerState.STARTED
        }

        override fun onVideoEnded() {
            LoggerImpl.i(TAG, "PSCL::onVideoEnded()")

            // ENDED is set before finishing so that a later onStopped callback, which leaves ENDED
            // untouched, does not turn it into PAUSED.
            ytPlayerState = YTPlayerState.ENDED
            onFinishVideo()
        }

        override fun onError(reason: YouTubePlayer.ErrorReason) {
            LoggerImpl.i(TAG, "PSCL::onError(${reason.toString()})")

            // The reason name is lower-cased with Locale.ROOT, so the errorMessage text does not
            // depend on the device language.
            prepareFinish()
            val intent = Intent(mIntent)
            intent.putExtra("result", UNABLE_TO_PLAY)
            intent.putExtra("errorMessage", reason.toString().toLowerCase(Locale.ROOT))
            mActivity.setResult(Activity.RESULT_OK, intent)
            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    /**
     * Stays UNDEFINED_RESULT until a terminal path sets it. The default result set in onCreate
     * reports it in that case.
     */
    private var mResult: Int = UNDEFINED_RESULT


    companion object {
        /**
         * Values carried in the "result" extra. The activity result code itself is RESULT_OK on
         * every path.
         */
        val UNDEFINED_RESULT = -1
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2

        internal var TAG = "PromotionVideoActivity"
    }

    /**
     * Creates a fresh dialog on each call. When the dialog is dismissed, it resumes the YouTube
     * player if one exists.
     */
    internal fun initControlDialog() {
        mYTCtrlDialog = YouTubeControlDialog(mActivity)
        mYTCtrlDialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                mYTPlayer?.play()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Theme and content view are applied before the player view is looked up below.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        setContentView(Resource.getLayoutId(this@PromotionVideoActivity, "promotion_video_main"))

        mIntent = intent
        // Default result, replaced by any terminal path before finish.
        mActivity.setResult(Activity.RESULT_OK, Intent(mIntent).putExtra("result", UNDEFINED_RESULT))

        val decorView = window.decorView
        Android.setOnSystemUiVisibilityChangeListener(decorView)

        mYTVideoId = mIntent.getStringExtra("videoId") ?: ""
        mYTDeveloperKey = mIntent.getStringExtra("developerId")
        // Seconds are converted to milliseconds here. For example, "2" becomes 2000, while null or
        // blank falls back to 3000.
        mDelayToShowCloseButton = mIntent.getStringExtra("showAfter")?.let { if (!it.isBlank()) it.toLong() * 1000 else 3000 } ?: 3000
        mDelayToHideCloseButton = mIntent.getStringExtra("hideAfter")?.let { if (!it.isBlank()) it.toLong() * 1000 else -1 } ?: -1

        // Both the video id and the developer key are required. Without them the activity finishes
        // at once with UNABLE_TO_PLAY and "invalid_parameter".
        if (mYTVideoId.isBlank() || mYTDeveloperKey.isNullOrBlank()) {
            prepareFinish()
            val intent = Intent(mIntent)
            intent.putExtra("result", UNABLE_TO_PLAY)
            intent.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(Activity.RESULT_OK, intent)
            mResult = UNABLE_TO_PLAY
            finish()
        } else {
            mYTPlayerView = findViewById(Resource.getViewId(this, "player")) as YouTubePlayerView
            // Initialization completes through mOnInitializeListener, which either starts the
            // YouTube player or switches to the VideoView path.
            mYTPlayerView!!.initialize(mYTDeveloperKey, mOnInitializeListener)
        }
    }

    /**
     * The press is only logged and not passed to super, so Back never closes the activity. It
     * leaves only through the close button, the end of the video or an error.
     */
    override fun onBackPressed() {
        LoggerImpl.i(TAG, "onBackPressed()")
    }

    /**
     * Posted to the main looper so callers on any thread can use it. The finish runs after the
     * current message, for example after the close-button touch handler returns.
     */
    fun onCancelVideo() {
        Handler(mainLooper).post {
            prepareFinish()
            val intent = Intent(mIntent)
            intent.putExtra("result", VIDEO_PLAY_CANCELED)
            mActivity.setResult(Activity.RESULT_OK, intent)
            mResult = VIDEO_PLAY_CANCELED
            finish()
        }
    }

    /**
     * Reached from both YouTube onVideoEnded and VideoView completion, and reported as
     * VIDEO_PLAY_FINISHED.
     */
    fun onFinishVideo() {
        Handler(mainLooper).post {
            prepareFinish()
            val intent = Intent(mIntent)
            intent.putExtra("result", VIDEO_PLAY_FINISHED)
            mActivity.setResult(Activity.RESULT_OK, intent)
            mResult = VIDEO_PLAY_FINISHED
            finish()
        }
    }

    /**
     * Each player is released and then nulled, so onDestroy finds nothing left to release a second
     * time.
     */
    private fun prepareFinish() {
        if (mYTPlayer != null) {
            mYTPlayer!!.release()
            mYTPlayer = null
        }

        if (mVideoView != null) {
            mVideoView!!.stopPlayback()
            mVideoView = null
        }
    }

    override fun onPause() {
        LoggerImpl.i(TAG, "onPause()")

        // Any state except PAUSED, including STARTED or PLAYING, is recorded as BACKGROUND_PLAYING
        // so that onResume knows to continue.
        ytPlayerState =
                if (ytPlayerState != YTPlayerState.PAUSED)
                    YTPlayerState.BACKGROUND_PLAYING
                else
                    YTPlayerState.BACKGROUND_PAUSED

        // Dismissing the dialog cancels its timers, and dropping the reference means a new dialog
        // is only created by a later onPrepared.
        if (mYTCtrlDialog != null) {
            mYTCtrlDialog!!.dismiss()
            mYTCtrlDialog = null
        }

        if (mVideoView != null) {
            // The position is read before pausing so that onResume can seek back to it.
            mCurrentPosition = mVideoView!!.currentPosition
            mVideoView!!.pause()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        LoggerImpl.i(TAG, "onResume()")

        if (mYTPlayer != null) {
            // Only a video that was running when paused is restarted. BACKGROUND_PAUSED leaves the
            // player as the user left it.
            if (ytPlayerState == YTPlayerState.BACKGROUND_PLAYING) {
                LoggerImpl.i(TAG, "::onResume() : mYTPlayer\'s video is not ended. Try to play.")
                mYTPlayer!!.play()
            } else {
                LoggerImpl.i(TAG, "::onResume() : mYTPlayer\'s video is ended. Do nothing.")
            }
        }

        if (mVideoView != null) {
            // Restores the VideoView position saved in onPause and restarts playback.
            mVideoView!!.seekTo(mCurrentPosition)
            mVideoView!!.start()
        }
    }

    override fun onDestroy() {
        LoggerImpl.i(TAG, "onDestroy()")

        // Releases whatever a terminal path has not already released through prepareFinish.
        if (mYTPlayer != null) {
            mYTPlayer!!.release()
            mYTPlayer = null
        }

        if (mVideoView != null) {
            mVideoView!!.stopPlayback()
            mVideoView = null
        }

        // Only when no terminal path recorded an outcome is the result set again, still as
        // UNDEFINED_RESULT.
        if (mResult == UNDEFINED_RESULT) {
            val intent = Intent(mIntent)
            intent.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(Activity.RESULT_OK, intent)
        }

        super.onDestroy()
    }

    private fun playWithVideoView() {
        // Replaces the YouTube layout with the one holding the VideoView. The view is looked up
        // after this call because it lives in the new layout.
        setContentView(Resource.getLayoutId(this, "promotion_video_sub"))

        mVideoView = findViewById(Resource.getViewId(this, "vv_youtube")) as VideoView
        mVideoView?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                LoggerImpl.i(TAG, "::OCL::onCompletion(MediaPlayer)")

                onFinishVideo()
            }
        })

        mVideoView?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                LoggerImpl.i(TAG, "::OCL::onError(MediaPlayer, what(${what}), extra(${extra}))")

                // Reports "mediaplayer_error" and returns true, so MediaPlayer treats the error as
                // handled.
                prepareFinish()
                val intent = Intent(mIntent)
                intent.putExtra("result", UNABLE_TO_PLAY)
                intent.putExtra("errorMessage", "mediaplayer_error")
                mActivity.setResult(Activity.RESULT_OK, intent)
                mResult = UNABLE_TO_PLAY
                finish()

                return true
            }
        })

        // The control dialog with the close button is created only once the media is prepared.
        mVideoView?.setOnPreparedListener(PreparedListener(mActivity))

        // The extractor's callbacks run on the main thread, so they can touch mVideoView directly.
        val extractor = YouTubeExtractor(mYTVideoId)
        extractor.startExtracting(object : YouTubeExtractor.YouTubeExtractorListener {
            override fun onSuccess(result: YouTubeExtractor.YouTubeExtractorResult) {
                // A null videoUri means none of the preferred qualities was found, and it is
                // reported through the same failure path.
                if (result.videoUri == null) {
                    onFailure(Error("no preferred format"))
                    return
                }
                mVideoView?.setVideoURI(result.videoUri)
                mVideoView?.start()
            }

            // Finishes with UNABLE_TO_PLAY and, unlike the other error paths, adds no errorMessage
            // extra.
            override fun onFailure(error: Error) {
                prepareFinish()
                val intent = Intent(mIntent)
                intent.putExtra("result", UNABLE_TO_PLAY)
                mActivity.setResult(Activity.RESULT_OK, intent)
                mResult = UNABLE_TO_PLAY
                finish()
            }
        })
    }

    /**
     * Each prepare builds and shows a new control dialog, then marks the state STARTED.
     */
    private class PreparedListener(var activity: PromotionVideoActivity) : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: MediaPlayer?) {
            LoggerImpl.i(TAG, "::PL::onPrepared(MediaPlayer)")

            activity.initControlDialog()
            activity.mYTCtrlDialog!!.show()
            activity.ytPlayerState = YTPlayerState.STARTED
        }
    }

    private class PlaybackListener(var activity: PromotionVideoActivity) : YouTubePlayer.PlaybackEventListener {
        override fun onSeekTo(p0: Int) {
            LoggerImpl.i(TAG, "PEL::onSeekTo(${p0})")
        }

        override fun onBuffering(p0: Boolean) {
            LoggerImpl.i(TAG, "PEL::onBuffering(${if (p0) "true" else "false"})")
        }

        override fun onPlaying() {
            LoggerImpl.i(TAG, "PEL::onPlaying()")

            activity.ytPlayerState = YTPlayerState.PLAYING
        }

        /**
         * Leaves ENDED alone, so the state set by onVideoEnded survives a following stop event.
         */
        override fun onStopped() {
            LoggerImpl.i(TAG, "PEL::onStopped()")

            if (activity.ytPlayerState != YTPlayerState.ENDED) activity.ytPlayerState = YTPlayerState.PAUSED
        }

        override fun onPaused() {
            LoggerImpl.i(TAG, "PEL::onPaused()")

            activity.ytPlayerState = YTPlayerState.PAUSED
        }

    }

    /**
     * The task runs on the Timer's own thread, so the view change is posted to the main looper.
     */
    private class ShowTimerTask(var ctrlDialog: YouTubeControlDialog) : TimerTask() {
        override fun run() {
            Handler(Looper.getMainLooper()).post {
                ctrlDialog.showCloseButton()
            }
        }
    }

    /**
     * Runs on the Timer thread and posts the hide to the main looper, for the same reason as
     * ShowTimerTask.
     */
    private class HideButtonTimerTask(var ctrlDialog: YouTubeControlDialog) : TimerTask() {
        override fun run() {
            Handler(Looper.getMainLooper()).post {
                ctrlDialog.hideCloseButton()
            }
        }
    }


    /**
     * An inner class, so it reads the activity's delay fields and can call onCancelVideo. The
     * translucent, non-cancelable dialog overlays the video without closing on Back.
     */
    inner class YouTubeControlDialog(_context: Context) : Dialog(_context, android.R.style.Theme_Translucent_NoTitleBar) {
        internal var showCloseButtonTimer: Timer? = null
        internal var hideCloseButtonTimer: Timer? = null
        internal var ivCloseButton: ImageView? = null

        init {
            setCancelable(false)
            window?.decorView?.let { Android.setOnSystemUiVisibilityChangeListener(it) }
            setContentView(Resource.getLayoutId(_context, "promotion_video_control_dialog"))
        }

        /**
         * Both timers are cancelled before dismissing, so a pending task never shows or hides the
         * button afterwards. purge drops the cancelled tasks from each timer queue.
         */
        override fun dismiss() {
            showCloseButtonTimer?.cancel()
            showCloseButtonTimer?.purge()
            showCloseButtonTimer = null

            hideCloseButtonTimer?.cancel()
            hideCloseButtonTimer?.purge()
            hideCloseButtonTimer = null

            super.dismiss()
        }

        /**
         * Schedules the close button using the time stored under VIDEO_PROMOTION_START_AT. If that
         * property is missing, the current time is used, so the elapsed time is about 0 and the
         * full delay applies.
         */
        override fun show() {
            super.show()

            val timerTask = ShowTimerTask(this)
            val videoPlayedTime = System.currentTimeMillis()
            val videoPlayStartedAt = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()).toLong()
            // A positive delay is shortened by the time already elapsed since the promotion started
            val delayToShowCloseButton = if (0 < mDelayToShowCloseButton)
                (if (mDelayToShowCloseButton < videoPlayedTime - videoPlayStartedAt)
                    0
                else
                    mDelayToShowCloseButton - (videoPlayedTime - videoPlayStartedAt)) else mDelayToShowCloseButton

            // A new Timer is created on each show, and dismiss cancels it.
            showCloseButtonTimer = Timer()
            showCloseButtonTimer?.schedule(timerTask, delayToShowCloseButton)
        }

        /**
         * The button is built once and reused. Later calls only make it visible again and may
         * schedule the hide timer.
         */
        fun showCloseButton() {
            if (ivCloseButton == null) {
                val xImage = Ref.ObjectRef<Bitmap>()
                xImage.element = BitmapFactory.decodeResource(context.resources,
                        Resource.getDrawableId(context, "hive_promotion_btn_native_x"))
                // Scales to the decoded bitmap's own width and height.
                xImage.element = Bitmap.createScaledBitmap(xImage.element!!, xImage.element!!.width,
                        xImage.element!!.height, true)

                ivCloseButton = findViewById(Resource.getViewId(context, "iv_close_button")) as ImageView
                ivCloseButton?.setImageBitmap(xImage.element)
                ivCloseButton?.setTouchEffect(Color.argb(117, 255, 255, 255)) {
                    // The dialog is dismissed before the cancel is posted, so its timers stop
                    // before the activity finishes.
                    dismiss()
                    this@PromotionVideoActivity.onCancelVideo()
                }
            }
            ivCloseButton?.visibility = View.VISIBLE

            // A negative delay means the close button stays visible
            if (hideCloseButtonTimer == null && mDelayToHideCloseButton >= 0) {
                val timerTask = HideButtonTimerTask(this)
                hideCloseButtonTimer = Timer()
                hideCloseButtonTimer?.schedule(timerTask, mDelayToHideCloseButton)
            }
        }

        /**
         * Clearing the timer lets the next showCloseButton call schedule a new hide.
         */
        fun hideCloseButton() {
            ivCloseButton?.visibility = View.GONE
            hideCloseButtonTimer?.cancel()
            hideCloseButtonTimer?.purge()
            hideCloseButtonTimer = null
        }

        /**
         * Acts only on ACTION_UP. It returns true for every event, so all touches on the overlay
         * are consumed.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                LoggerImpl.i(TAG, "Video Area Touched")

                if (mDelayToShowCloseButton <= 0) showCloseButton()
                // A tap near the screen centre dismisses the overlay, and the dismiss listener
                // then calls play on the YouTube player if one exists.
                if (isTouchCenter(30, event)) dismiss()
            }

            return true
        }

        /**
         * Tests whether the touch lies in a square of half-side dp around the display centre. For
         * example, at density 3.0, 30 dp is 90 px; on a 1080x1920 display the centre is (540,
         * 960), so x runs from 450 to 630 and y from 870 to 1050. Rect.contains excludes the right
         * and bottom edges.
         */
        private fun isTouchCenter(dp: Int, event: MotionEvent): Boolean {
            val dm = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                // The metrics are filled from the real display size only on API 17 and above.
                windowManager.defaultDisplay.getRealMetrics(dm)

            val px = (dp * dm.density).toInt()
            val center = Point(dm.widthPixels / 2, dm.heightPixels / 2)
            val r = Rect()
            r.set(center.x - px, center.y - px, center.x + px, center.y + px)
            return r.contains(event.x.toInt(), event.y.toInt())
        }
    }


    /**
     * Requests get_video_info for one video id and turns the response into a stream URI and
     * thumbnail URIs. Listener callbacks are delivered on the main thread.
     */
    class YouTubeExtractor(private val mVideoIdentifier: String) {

        /**
         * Set by cancelExtracting and read on the worker thread. It only suppresses listener
         * callbacks and does not stop the request.
         */
        private var mCancelled = false

        val YOUTUBE_VIDEO_QUALITY_SMALL_240 = 36
        val YOUTUBE_VIDEO_QUALITY_MEDIUM_360 = 18
        val YOUTUBE_VIDEO_QUALITY_HD_720 = 22
        val YOUTUBE_VIDEO_QUALITY_HD_1080 = 37
        /**
         * Each startExtracting call takes and removes the first entry. The first call sends
         * "&el=embedded", and the blank last entry sends no el parameter.
         */
        private val mElFields = mutableListOf<String>("embedded", "detailpage", "vevo", "")
        /**
         * Tried in list order, so 360p wins over 240p, 720p and 1080p whenever it is present.
         */
        var preferredVideoQualities: List<Int> = listOf(YOUTUBE_VIDEO_QUALITY_MEDIUM_360, YOUTUBE_VIDEO_QUALITY_SMALL_240,
                YOUTUBE_VIDEO_QUALITY_HD_720, YOUTUBE_VIDEO_QUALITY_HD_1080)

        fun startExtracting(listener: YouTubeExtractorListener?) {
            var elField = mElFields[0]
            mElFields.removeAt(0)
            if (!elField.isBlank()) elField = "&el=" + elField

            // The default locale's language code, for example "en", is used both as the hl
            // parameter and as the Accept-Language header.
            val channelId = Locale.getDefault().language
            val infoUrl = String.format("https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s",
                    mVideoIdentifier, elField, channelId)

            // A new background thread is started for each request. StartExtractingTask quits it
            // when the task ends, whether it succeeds or fails.
            val ythread = HandlerThread("YouTubeExtractorThread", Process.THREAD_PRIORITY_BACKGROUND)
            ythread.start()

            val ythandler = Handler(ythread.looper)
            val uithandler = Handler(Looper.getMainLooper())
            ythandler.post(StartExtractingTask(this, infoUrl, channelId, uithandler, listener, ythread))
        }

        fun cancelExtracting() {
            mCancelled = true
        }

        @Throws(UnsupportedEncodingException::class)
        private fun getQueryMap(queryString: String, charsetName: String): HashMap<String, String> {
            val map = HashMap<String, String>()

            val pairs = queryString.split("&".toRegex()).dropLastWhile { it.isEmpty() }

            for (pair in pairs) {
                val idx = pair.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                // After decoding, a '+' that came from %2B is kept as a plus sign.
                if (idx.size == 2) map.put(idx[0], URLDecoder.decode(idx[1], charsetName))
            }

            return map
        }

        @Throws(UnsupportedEncodingException::class, YouTubeExtractorException::class)
        internal fun getYouTubeResult(html: String): YouTubeExtractorResult {

            val queryMap = getQueryMap(html, "UTF-8")

            var decryptedUri: Uri? = null
            var mediumThumbUri: Uri? = null
            var highThumbUri: Uri? = null
            var defaultThumbUri: Uri? = null
            var standardThumbUri: Uri? = null

            val streamQueries = queryMap["url_encoded_fmt_stream_map"] ?:
                throw YouTubeExtractorException("Status: ${queryMap["status"]}\nReason: ${queryMap["reason"]}\nError code: ${queryMap["errorcode"]}")

            // Combines the standard stream list and the adaptive formats into one list of
            // comma-separated entries.
            val streamQueryItems = ArrayList(Arrays.asList<String>(*streamQueries.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            streamQueryItems.addAll(Arrays.asList<String>(*queryMap["adaptive_fmts"]!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))

            val encryptedSig = SparseArray<String>()

            for (streamQueryItem in streamQueryItems) {
                val streamQueryItemMap = getQueryMap(streamQueryItem, "UTF-8")
                // Keeps the part of "type" before ';'. For example, "video/mp4; codecs=x" gives
                // "video/mp4". Entries without a type are skipped.
                val mimeType = streamQueryItemMap["type"]?.let { it.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] } ?: continue
                var uri = streamQueryItemMap["url"]
                if (uri != null && MimeTypeMap.getSingleton().hasMimeType(mimeType)) {

                    val sig = streamQueryItemMap["sig"]
                    if (sig != null) {
                        // A separate sig value is appended as a signature parameter, so the check
                        // below accepts it.
                        uri += "&signature=" + sig
                    }

                    // Only URLs carrying a signature parameter are stored, keyed by the itag
                    // number. A later entry with the same itag replaces an earlier one.
                    if (getQueryMap(uri, "UTF-8").containsKey("signature")) {
                        val itag = streamQueryItemMap["itag"]
                        if (itag != null) encryptedSig.put(itag.toInt(), uri)
                    }
                }
            }

            // The first available quality in preference order wins. For example, if only itags 22
            // and 37 were stored, 22 is chosen. If none matches, the URI stays null.
            for (quality in preferredVideoQualities) {
                if (encryptedSig.get(quality, null) != null) {
                    decryptedUri = Uri.parse(encryptedSig.get(quality))
                    break
                }
            }

            // Thumbnail URIs are optional and stay null when their key is absent.
            if (queryMap.containsKey("iurlmq"))
                mediumThumbUri = Uri.parse(queryMap["iurlmq"])
            if (queryMap.containsKey("iurlhq"))
                highThumbUri = Uri.parse(queryMap["iurlhq"])
            if (queryMap.containsKey("iurl"))
                defaultThumbUri = Uri.parse(queryMap["iurl"])
            if (queryMap.containsKey("iurlsd"))
                standardThumbUri = Uri.parse(queryMap["iurlsd"])

            return YouTubeExtractorResult(decryptedUri, mediumThumbUri, highThumbUri, defaultThumbUri, standardThumbUri)
        }

        /**
         * Runs on the extractor thread. It reads the whole response body and disconnects even when
         * reading fails, then parses the body and posts the result or error to the UI handler
         * unless cancelled.
         */
        private class StartExtractingTask(val extractor: YouTubeExtractor, val infoUrl: String, val language: String,
                                          val uiHandler: Handler, val listener: YouTubeExtractorListener?,
                                          val thread: HandlerThread) : Runnable {
            override fun run() {
                try {
                    val connection = URL(infoUrl).openConnection() as HttpURLConnection
                    connection.setRequestProperty("Accept-Language", language)
                    val html = try {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        connection.disconnect()
                    }
                    val result = extractor.getYouTubeResult(html)
                    if (!extractor.mCancelled) uiHandler.post { listener?.onSuccess(result) }
                } catch (e: Exception) {
                    if (!extractor.mCancelled) uiHandler.post { listener?.onFailure(Error(e)) }
                } finally {
                    thread.quit()
                }
            }
        }

        /**
         * Holds the chosen stream URI and up to four thumbnail URIs, any of which may be null.
         */
        class YouTubeExtractorResult(val videoUri: Uri?, val mediumThumbUri: Uri?, val highThumbUri: Uri?, val defaultThumbUri: Uri?, val standardThumbUri: Uri?)

        interface YouTubeExtractorListener {
            fun onSuccess(result: YouTubeExtractorResult)
            fun onFailure(error: Error)
        }

        /**
         * An inner class, so it can only be created through an extractor instance, as
         * getYouTubeResult does.
         */
        inner class YouTubeExtractorException constructor(detailMessage: String) : Exception(detailMessage)
    }
}
