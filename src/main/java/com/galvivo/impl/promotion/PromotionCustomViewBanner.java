/*
 * Shows a promotion web page as a full-screen banner with a bottom bar of back, forward, refresh
 * and close buttons. onCreateView inflates the banner layout, encodes optional padn parameters
 * into a query string, passes the URL to showWebView and then wires the buttons. onCreateWebView
 * hands the base class the layout's own WebView and progress bars instead of the one passed in. A
 * history listener stored in mWebviewHistoryListener reads the WebView's back/forward list to
 * enable or grey out buttons, and the close button drops that listener before asking the
 * requirement listener to close the root view. The new root size comes from the display, not from
 * the layout.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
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
import com.galvivo.impl.userengagement.UserEngagementEvent;

import org.json.JSONObject;

@SuppressWarnings("ResourceType")
public class PromotionCustomViewBanner extends PromotionView {

    /**
     * Assigned in onCreateWebView and used by the button handlers and the history listener; it
     * stays null until the layout's WebView has been looked up.
     */
    private WebView myWebview;
    /**
     * The four buttons are assigned in initButtons and captured by the history listener, which
     * toggles them after each history check.
     */
    ImageView btnPrev ;
    ImageView btnNext ;
    ImageView btnRefresh ;
    ImageView btnClose ;

    public PromotionCustomViewBanner(Context context, String modalJson, PromotionViewRequirementListener listener) {
        super(context, modalJson, listener);
    }

    public PromotionCustomViewBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String externalJsObject, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, externalJsObject, listener);
    }

    @Override
    protected void onCreateView(String url, JSONObject padn) {
        // Inflation must come before showWebView and initButtons, which look up the WebView,
        // progress bars and buttons inside this layout.
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_v2_banner"), this);
        String encodedPadnParams = null;
        // Without padn no extra parameters are passed; otherwise the request object built from it
        // is appended as query parameters and turned into one string.
        if (padn != null) {
            encodedPadnParams = UserEngagementEvent.appendQueryParameters(PromotionNetwork.getInstance().generateRequestObject(padn)).toString();
        }

        showWebView(FillType.FULLSCREEN, url, encodedPadnParams);

        initButtons(mRequirementListener);
    }

    @Override
    Point getRootViewSize() {
        // Reads the requested width and height from the root frame's layout params, not its
        // measured size.
        FrameLayout root = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_root"));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();

        return new Point(layoutParams.width, layoutParams.height);
    }

    @Override
    void applyNewRootViewSize(Point point) {
    }

    @Override
    public Point getNewRootViewSize(Point point) {

        // The incoming point is not used; the result depends only on the system UI flags and the
        // configuration context.
        Activity activity = null;

        if (Configuration.getContext() instanceof Activity) {
            activity = (Activity) Configuration.getContext();
        }

        Point displaySize;

        // When the view does not lay out under the status bar, the display height loses the status
        // bar, e.g. 1080x1920 with a 63 pixel bar gives 1080x1857, and the bar is subtracted only
        // when the context is an Activity. In multi-window mode on Android N or later the plain
        // display size is kept; otherwise the full real display size is used.
        if ((getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {

            displaySize = Android.getDisplaySize(Configuration.getContext());

            int statusBarHeight = 0;
            if (activity != null) {
                statusBarHeight = Android.getStatusBarHeight(activity);
            }
            displaySize.y -= statusBarHeight;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null && activity.isInMultiWindowMode()) {

            displaySize = Android.getDisplaySize(Configuration.getContext());
        } else {

            displaySize = Android.getRealDisplaySize(Configuration.getContext());
        }

        LoggerImpl.iB(Promotion.TAG, "Android.getDisplaySize (" + displaySize.x + ", " + displaySize.y + ")");

        return displaySize;
    }

    @Override
    protected WebView onCreateWebView(WebView webview) {
        // The WebView passed in is ignored. The one from the inflated banner layout is returned,
        // and the base class's spinner and loading bar fields are filled from the same layout.
        myWebview = (WebView) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_webview"));

        promotion_view_spinner = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_view_spinner"));
        promotion_customview_loading_progress = (ProgressBar) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_loadingbar"));

        return myWebview;
    }

    private void initButtons(final PromotionViewRequirementListener listener) {

        LinearLayout bottomBar = (LinearLayout) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_bottom"));
        LinearLayout bgBar = (LinearLayout) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_bg"));
        btnPrev = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_btn_prev"));
        btnNext = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_btn_next"));
        btnRefresh = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_btn_refresh"));
        btnClose = (ImageView) findViewById(Resource.getViewId(Configuration.getContext(),"promotion_customview_v2_btn_close"));

        // apply appearance colors
        if (mWebviewInfo != null && mWebviewInfo.appearance != null) {
            // getCurrent resolves a stateful background to its active drawable, which this cast
            // expects to be a GradientDrawable.
            GradientDrawable gradientDrawable = (GradientDrawable) bgBar.getBackground().getCurrent();
            gradientDrawable.setColor(Color.parseColor(this.mWebviewInfo.appearance.frame_color));

            bottomBar.setBackgroundColor(Color.parseColor(this.mWebviewInfo.appearance.navbar_color));

            btnPrev.setColorFilter(Color.parseColor(this.mWebviewInfo.appearance.frame_color));
            btnNext.setColorFilter(Color.parseColor(this.mWebviewInfo.appearance.frame_color));
            btnRefresh.setColorFilter(Color.parseColor(this.mWebviewInfo.appearance.frame_color));
            btnClose.setColorFilter(Color.parseColor(this.mWebviewInfo.appearance.frame_color));
        }

        btnPrev.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_prev_vector"));
        btnNext.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_next_vector"));
        btnRefresh.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_refresh_vector"));
        btnClose.setImageResource(Resource.getDrawableId(Configuration.getContext(), "promotion_customview_btn_close_vector"));

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A zero index means there is no earlier page, so the click does nothing.
                if (getBackUrlIndex() != 0) {
                    myWebview.goBackOrForward(getBackUrlIndex());
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Zero means there is no later page to move to.
                if (getForwardUrlIndex() != 0) {
                    myWebview.goBackOrForward(getForwardUrlIndex());
                }
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                myWebview.reload();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The history listener is dropped before mRoot is handed to the requirement
                // listener for closing.
                if (mWebviewHistoryListener != null) {
                    mWebviewHistoryListener = null;
                }
                listener.shouldViewClosed(mRoot);
            }
        });

        mWebviewHistoryListener = new PromotionWebviewHistoryListener() {
            @Override
            public void checkHistoryAndUpdateButtons() {
                // An empty history disables back and forward but keeps refresh enabled. A current
                // page whose URL contains the embedded error page name disables all three.
                // Otherwise back and forward are enabled only when their indices are non-zero, and
                // refresh stays enabled.
                boolean isErrorPageState = false;
                WebBackForwardList history = myWebview.copyBackForwardList();
                if (history != null && history.getSize() != 0) {
                    WebHistoryItem historyItem = history.getItemAtIndex(history.getCurrentIndex());
                    isErrorPageState = (historyItem != null && historyItem.getUrl().contains("hive_error_embed.html"));

                    if (isErrorPageState) {
                        updateButtons(btnPrev, false);
                        updateButtons(btnNext, false);
                        updateButtons(btnRefresh, false);
                        return;
                    }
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
                } else {
                    updateButtons(btnPrev, false);
                    updateButtons(btnNext, false);
                    updateButtons(btnRefresh, true);
                }
            }
        };
    }

    /**
     * Applies the appearance colors only when mWebviewInfo and its appearance are set;
     * otherwise only the enabled state is updated.
     */
    private void updateButtons(ImageView imageView, boolean isEnabled) {
        imageView.setEnabled(isEnabled);
        if (mWebviewInfo == null || mWebviewInfo.appearance == null) {
            return;
        }
        // Enabled buttons take the frame color; disabled ones take the inactive navbar button
        // color.
        if (isEnabled) {
            imageView.setColorFilter(Color.parseColor(this.mWebviewInfo.appearance.frame_color));
        } else {
            imageView.setColorFilter(Color.parseColor(this.mWebviewInfo.appearance.navbar_button_inactive_color));
        }
    }
}
