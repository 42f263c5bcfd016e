/*
 * Puts a close button over a promotion video player and drives the button's visibility from
 * touches and two lazily built CountDownTimers. setCloseButtonShowTimer reveals the button after
 * the show delay. showCloseButton, called by that timer or by a touch-down on the control layout,
 * makes the button visible and starts the hide countdown unless the hide delay is negative. Both
 * timers read their delays when they are first built, so the delay setters must run before the
 * first timer call. A finger release on the button goes to the listener, while the player
 * callbacks and the menu do nothing beyond keeping a list.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu;
import com.galvivo.Configuration;
import com.galvivo.base.Resource;

import java.util.ArrayList;

/**
 * A User Interface Controller that shows a close button over the promotion video player.
 */
public class PromotionWebVideoPlayerUiController implements PlayerUiController, YouTubePlayerListener {

    // Player
    private PromotionWebVideoPlayerMenu youTubePlayerMenu;
    /**
     * Holds the youtube_control_layout child found inside the view passed to the constructor, not
     * that view itself; showUi toggles only this child.
     */
    private View rootView;
    private ImageView closeButton;

    /**
     * A negative value is the unset state (a negative hide delay keeps the button shown); both
     * delays must be set before the matching timer is first built.
     */
    private Long delayToShowCloseButton = -1L;
    private Long delayToHideCloseButton = -1L;
    /**
     * Read on every touch of the control layout; it must not be null, because the comparison there
     * unboxes it.
     */
    private Boolean enableUserInteraction = false;


    /**
     * This listener is responsible for listening to events from the PlayerUiController buttons.
     */
    private PlayerUiControllerListener playerUiControllerListener;

    /**
     * Called once for each finger release on the close button, so the owner decides what closing
     * means.
     */
    public interface PlayerUiControllerListener {
        void onCloseButton();
    }


    public PromotionWebVideoPlayerUiController(final View rootView,
                                    final YouTubePlayer youTubePlayer,
                                    PlayerUiControllerListener playerUiControllerListener) {
        this.playerUiControllerListener = playerUiControllerListener;

        Context context = Configuration.getContext();
        youTubePlayerMenu = new PromotionWebVideoPlayerMenu(context);


        // Views and drawables are looked up by resource name at run time, so these names must
        // exist in the app's resources.
        closeButton = (ImageView) rootView.findViewById(Resource.getViewId(context, "iv_close_button"));
        Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(), Resource.getDrawableId(context, "hive_promotion_btn_native_x"));
        // Scales to the bitmap's own width and height with filtering, so the size stays the same
        // and the scaled copy is what gets displayed.
        closeButton.setImageBitmap(Bitmap.createScaledBitmap(bitmapOrg, bitmapOrg.getWidth(), bitmapOrg.getHeight(), true));
        // Returning true for every event keeps the whole gesture on the button, and only ACTION_UP
        // fires the callback, so a press that is dragged and released still counts.
        closeButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    playerUiControllerListener.onCloseButton();
                }
                return true;
            }
        });
        // Starts hidden until a touch or the show timer reveals it.
        closeButton.setVisibility(View.GONE);


        // The parameter shadows the field here, so the lookup runs on the constructor argument and
        // its result replaces nothing but this field.
        this.rootView = rootView.findViewById(Resource.getViewId(context, "youtube_control_layout"));
        this.rootView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN reveals the button, so one tap restarts the hide countdown once
                // rather than on every move event.
                if ( motionEvent.getAction() ==  MotionEvent.ACTION_DOWN ) {
                    showCloseButton();
                }

                // false to enable native controller
                // (seekbar, play, puase, full screen buttons)
                return enableUserInteraction == false;
            }
        });
    }

    /**
     * Overridden methods
     */
    @Override
    public PlayerUiController showUi(final Boolean show) {
        rootView.setVisibility( show ? View.VISIBLE : View.GONE );
        return this;
    }

    /**
     * Built on first use with the delay current at that moment. The show timer is never reset, so
     * a later setDelayToShowCloseButton has no effect once it exists.
     */
    CountDownTimer timerCloseButtonShow = null;
    CountDownTimer timerCloseButtonHide = null;

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        // Without a hide delay (negative) the button stays.
        if ( delayToHideCloseButton < 0 ) {
            return;
        }

        if ( timerCloseButtonHide == null ) {
            // The one-second tick does nothing; only onFinish matters, so a delay of 3000 hides
            // the button about three seconds after start.
            timerCloseButtonHide = new CountDownTimer(delayToHideCloseButton, 1000) {
                public void onTick(long millisUntilFinished) {
                    // nothing to do
                }
                public void onFinish() {
                    // The hide is posted to the main looper so the view change runs on the UI
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){
                        public void run(){
                            hideCloseButton();
                        }
                    });
                }
            };
        }
        // Each new touch calls start again, which counts from the full delay once more, so
        // repeated taps keep the button up.
        timerCloseButtonHide.start();
    }

    /**
     * Call after setDelayToShowCloseButton; when it finishes, showCloseButton runs and in turn
     * starts the hide countdown.
     */
    public void setCloseButtonShowTimer() {
        if ( timerCloseButtonShow == null ) {
            timerCloseButtonShow = new CountDownTimer(delayToShowCloseButton, 1000) {
                public void onTick(long millisUntilFinished) {
                    // nothing to do
                }
                public void onFinish() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){
                        public void run(){
                            showCloseButton();
                        }
                    });
                }
            };
        }
        timerCloseButtonShow.start();
    }

    /**
     * Clearing the hide timer makes the next showCloseButton build a fresh one with whatever hide
     * delay is current then.
     */
    private void hideCloseButton() {
        closeButton.setVisibility(View.GONE);

        if ( timerCloseButtonHide != null ) {
            timerCloseButtonHide.cancel();
            timerCloseButtonHide = null;
        }
    }

    public void setDelayToHideCloseButton(long milliseconds) {
        delayToHideCloseButton = milliseconds;
    }

    public void setDelayToShowCloseButton(long milliseconds) {
        delayToShowCloseButton = milliseconds;
    }

    public void setEnableUserInteraction(Boolean enable) {
        enableUserInteraction = enable;
    }


    /**
     * The player callbacks are empty; the button reacts only to touches and its own timers.
     */
    @Override
    public void onReady(YouTubePlayer youTubePlayer) {}


    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState stateChange) {
    }

    @Override
    public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {}

    @Override
    public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
    }

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, Float second) {
    }

    @Override
    public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction) {
    }


    /**
     * No need to use menu for cusomizing
     */
    class PromotionWebVideoPlayerMenu implements YouTubePlayerMenu {


        /**
         * Items are only stored, because show and dismiss do nothing.
         */
        private ArrayList<MenuItem> menuItems;

        public PromotionWebVideoPlayerMenu(Context context) {
            menuItems = new ArrayList<>();
        }

        @Override
        public YouTubePlayerMenu addItem(MenuItem item) {

            menuItems.add(item);
            return this;
        }


        @Override
        public YouTubePlayerMenu removeItem(MenuItem item) {

            menuItems.remove(item);
            return this;
        }

        @Override
        public YouTubePlayerMenu removeItem(int index) {

            // This calls List.remove(int), which removes by position and throws for an index out
            // of range, whereas removeItem(MenuItem) removes the first item that is equal to the
            // one given.
            menuItems.remove(index);
            return this;
        }

        @Override
        public void show(View anchorView) { }

        @Override
        public void dismiss() { }
    }
}
