/*
 * Shows a promotion page in a full-screen web view with a bottom bar of back, forward, reload and
 * close buttons. onCreateView inflates the layout into this view and builds an optional request
 * body from the JSON. It then asks the base class to show the web view in full-screen fill mode,
 * and wires the buttons last. The buttons and a history listener share myWebview: the listener
 * reads its back/forward list to enable or disable each button, and the close button hands mRoot
 * to the requirement listener. The root-size methods read and write the root frame's layout
 * params, sized from the display and the view's system UI flags.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;

import org.json.JSONObject;

public class PromotionCustomViewFullscreen extends PromotionView {
    /**
     * Bound by onCreateWebView and used by every button handler and the history check, so those
     * must not run before it is set.
     */
    private WebView myWebview;

    /**
     * Assigned in initButtons and read by the click handlers and the history listener, so they
     * stay null until onCreateView has run.
     */
    ImageView btnPrev;
    ImageView btnNext;
    ImageView btnRefresh;
    ImageView btnClose;

    /////////////////////////////////////////////////////

    public PromotionCustomViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo info, String offauto, PromotionViewRequirementListener promotionを見せるViewListener) {
        super(context, info, offauto, promotionを見せるViewListener);

    }

    public PromotionCustomViewFullscreen(Context context, String privateType, PromotionViewRequirementListener promotionを見せるViewListener) {
        super(context, privateType, promotionを見せるViewListener);
    }

    protected void onCreateView(String offauto, JSONObject jsonObject) {
        // inflate with this as the root attaches the layout to this view and returns this view,
        // which is why the result can be cast to PromotionView.
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_v2_full"), this);

        // Without a JSON object the body stays null and showWebView gets none; otherwise the JSON
        // is wrapped by generateRequestObject and turned into a string.
        String requestBody = null;
        if (jsonObject != null)
            requestBody = PromotionNetwork.getInstance().generateRequestObject(jsonObject).toString();

        showWebView(PromotionView.FillType.FULLSCREEN, offauto, requestBody);

        // Buttons are wired after showWebView, with mRequirementListener as the target of the
        // close button.
        initButtons(mRequirementListener);
    }

    /**
     * Writes the size into the root frame's layout params and sets them again so the next layout
     * pass uses it; the cast requires the root's parent to hand out FrameLayout.LayoutParams.
     */
    void applyNewRootViewSize(Point point) {
        FrameLayout layout = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_root"));
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        rootParams.width = (int) point.x;
        rootParams.height = (int) point.y;
        layout.setLayoutParams(rootParams);
    }

    /**
     * Returns what the layout params hold, which can be MATCH_PARENT (-1) or WRAP_CONTENT (-2)
     * rather than pixels if applyNewRootViewSize has not set a size yet.
     */
    Point getRootViewSize(){
        FrameLayout layout = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_root"));
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        return new Point(rootParams.width, rootParams.height);
    }

    /**
     * Without SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN the status bar height is taken off the display
     * size: a 1080x2200 display with a 63-pixel bar gives 1080x2137. The bar is only subtracted
     * when Configuration's context is an Activity.
     */
    public Point getNewRootViewSize(Point point) {
        Context context = Configuration.getContext();
        Activity activity = (context instanceof Activity ? (Activity) context : null);

        Point point1 = null;
        if ((getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
            point1 = Android.getDisplaySize(Configuration.getContext());
            point1.y -= (activity != null ? Android.getStatusBarHeight(activity) : 0);

        } else {
            // With the flag set, multi-window mode (API 24 and up) uses the display size, because
            // the window does not span the whole screen; otherwise the real display size is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null && activity.isInMultiWindowMode()) {
                point1 = Android.getDisplaySize(Configuration.getContext());

            } else {
                point1 = Android.getRealDisplaySize(Configuration.getContext());
            }
        }
        LoggerImpl.iB(Promotion.TAG, "Android.getDisplaySize (" + point1.x + ", " + point1.y + ")");

        return point1;
    }

    protected WebView onCreateWebView(WebView wv) {
        // Returns the layout's own web view, not the wv argument, and also binds the spinner and
        // loading bar found in the same layout.
        myWebview = (WebView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_webview"));
        promotion_view_spinner = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_spinner"));
        promotion_customview_loading_progress = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_loadingbar"));

        return myWebview;
    }

    private void initButtons(PromotionViewRequirementListener listener) {
        final LinearLayout layoutButtons = (LinearLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_bottom"));
        btnPrev = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_prev"));
        btnNext = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_next"));
        btnRefresh = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_refresh"));
        btnClose = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_customview_v2_btn_close"));

        // Tinting needs appearance; navbar_color and frame_color go through Color.parseColor,
        // which throws IllegalArgumentException on a malformed colour string. The icons below are
        // set in either case.
        if (mWebviewInfo != null && mWebviewInfo.appearance != null) {
            layoutButtons.setBackgroundColor(Color.parseColor(mWebviewInfo.appearance.navbar_color));

            btnPrev.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnNext.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnRefresh.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
            btnClose.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
        }
        btnPrev.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_prev_vector"));
        btnNext.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_next_vector"));
        btnRefresh.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_refresh_vector"));
        btnClose.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_close_vector"));

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBackUrlIndex gives the offset passed to goBackOrForward; 0 is treated as
                // nothing to go back to, so the click does nothing.
                if (getBackUrlIndex() != 0)
                    myWebview.goBackOrForward(getBackUrlIndex());
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule forward: a zero offset leaves the page where it is.
                if (getForwardUrlIndex() != 0)
                    myWebview.goBackOrForward(getForwardUrlIndex());
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myWebview.reload();
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The history listener field is cleared before the view is handed back, so
                // checkHistoryAndUpdateButtons is no longer reachable through it.
                if (mWebviewHistoryListener != null) {
                    mWebviewHistoryListener = null;
                }

                // Closing is delegated; the listener decides what happens to mRoot.
                listener.shouldViewClosed(mRoot);
            }
        });

        mWebviewHistoryListener = new PromotionWebviewHistoryListener() {
            @Override
            public void checkHistoryAndUpdateButtons() {
                WebBackForwardList webBackForwardList = myWebview.copyBackForwardList();

                // An empty or missing history has nothing to navigate, so back and forward are
                // disabled while reload stays enabled.
                if ((webBackForwardList == null) || (webBackForwardList.getSize() == 0)) {
                    updateButtons(btnPrev, false);
                    updateButtons(btnNext, false);
                    updateButtons(btnRefresh, true);
                } else {
                    WebHistoryItem webHistory = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex());

                    // When the current entry's URL contains the marker file name, all three
                    // buttons are disabled and the back/forward checks are skipped.
                    if (webHistory != null && webHistory.getUrl().contains("hive_error_embed.html")) {
                        updateButtons(btnPrev, false);
                        updateButtons(btnNext, false);
                        updateButtons(btnRefresh, false);

                        return;
                    }

                    // Each direction follows its offset: 0 disables the button and any other value
                    // enables it, matching the guards in the click handlers.
                    if (getBackUrlIndex() == 0) {
                        updateButtons(btnPrev, false);
                    } else {
                        updateButtons(btnPrev, true);
                    }

                    if (getForwardUrlIndex() == 0) {
                        updateButtons(btnNext, false);
                    } else {
                        updateButtons(btnNext, true);
                    }

                    updateButtons(btnRefresh, true);
                }
            }
        };
    }

    /**
     * true paints the button with frame_color, and false with navbar_button_inactive_color. Both
     * are read from mWebviewInfo.appearance; without it only the enabled state is updated.
     */
    private void updateButtons(ImageView btn, boolean bool) {
        btn.setEnabled(bool);

        if (mWebviewInfo == null || mWebviewInfo.appearance == null) {
            return;
        }
        if (bool) {
            btn.setColorFilter(Color.parseColor(mWebviewInfo.appearance.frame_color));
        } else {
            btn.setColorFilter(Color.parseColor(mWebviewInfo.appearance.navbar_button_inactive_color));
        }
    }
}
