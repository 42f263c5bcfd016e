/*
 * Builds the banner-style promotion view. onCreateView first works out the orientation from the
 * display rotation and size, and sizes a fixed-aspect box through CustomSizeView. It then inflates
 * the banner layout into this view, loads the promotion page with request parameters serialized as
 * JSON, wires the lower outline controls and resizes the root. The URL and parameters given to
 * onCreateView are kept in fields, so reCreateView can remove the children and run the same path
 * again. getNewRootViewSize scales a size to fit the usable display, and the web view swallows
 * drag gestures.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import org.json.JSONObject;

public class PromotionViewBanner extends PromotionView
{
    /**
     * mParam and mUrl hold the arguments of the most recent onCreateView call, so reCreateView can
     * replay it.
     */
    JSONObject mParam;
    String mUrl;
    public PromotionViewBanner(Context contextBase, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String strUrl, PromotionViewRequirementListener promotionViewRequirementListener)
    {
        super(contextBase, webviewInfo, strUrl, promotionViewRequirementListener);
    }
    /**
     * Rebuilt on every onCreateView; drawOutline reads its rootSize, so it must be set before
     * drawOutline runs.
     */
    private CustomSizeView customSizeView = null;
    /**
     * Computes one scale factor that fits the reference box for the current orientation inside the
     * real display while keeping the box's aspect ratio.
     */
    public class CustomSizeView
    {
        private final int rootWidthOriginal_Portrait = 492;
        private final int rootHeightOriginal_Portrait = 900;
        private final int rootWidthOriginal_Landscape = 842;
        private final int rootHeightOriginal_Landscape = 550;
        /**
         * Zero until initialize runs; afterwards it is the smaller of the width and height ratios.
         */
        public float ratio = (float) 0.0;
        public Point rootSize;

        public void initialize(boolean isLandscapeMode)
        {
            Point disp = Android.getRealDisplaySize(Configuration.getContext());
            float ratioWidth = (float) disp.x / (isLandscapeMode ? rootWidthOriginal_Landscape: rootWidthOriginal_Portrait);
            float ratioHeight = (float) disp.y / (isLandscapeMode ? rootHeightOriginal_Landscape: rootHeightOriginal_Portrait);

            // Taking the smaller ratio keeps both sides inside the display: for a 1080x1920
            // display in portrait, ratioWidth is 1080/492 ≈ 2.195 and ratioHeight is 1920/900 ≈
            // 2.133, so ratio is about 2.133.
            if(ratioWidth > ratioHeight) ratio = ratioHeight;
            else ratio = ratioWidth;

            // Continuing the example, the box becomes (int)(492 × 2.133) = 1049 by (int)(900 ×
            // 2.133) = 1920; the int casts truncate toward zero.
            rootSize = new Point((int)((isLandscapeMode? rootWidthOriginal_Landscape: rootWidthOriginal_Portrait) * ratio), (int)((isLandscapeMode? rootHeightOriginal_Landscape:rootHeightOriginal_Portrait) * ratio));
        }
    }


    @Override
    protected void onCreateView(String v, JSONObject param)
    {
        // for CustomSizeView
        Point disp = Android.getDisplaySize(mContext);

        WindowManager wm = (WindowManager) Configuration.getContext().getSystemService(Context.WINDOW_SERVICE);;
        int rotation = wm.getDefaultDisplay().getRotation();
        // The flag holds when height is the long side at rotation 0 or 180, or width is the long
        // side at rotation 90 or 270; disp comes from mContext while the rotation comes from the
        // configuration context.
        boolean isLandscapeScreen = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (disp.y > disp.x)
                ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (disp.x > disp.y));
        // When the flag holds, rotations 90 and 270 set isLandscape; otherwise rotations 0 and 180
        // do. An upright 1080x1920 display at ROTATION_0 gives the flag true and isLandscape
        // false, while a 1920x1200 display at ROTATION_0 gives the flag false and isLandscape
        // true.
        if(isLandscapeScreen)
        {
            if (rotation == Surface.ROTATION_0)
            {
                isLandscape = false;
            }
            else if (Surface.ROTATION_180 == rotation)
            {
                isLandscape = false;
            }
            else if (Surface.ROTATION_90 == rotation)
            {
                isLandscape = true;
            }
            else if (Surface.ROTATION_270 == rotation) {
                isLandscape = true;
            }
        }
        else
        {
            if (rotation == Surface.ROTATION_0)
            {
                isLandscape = true;
            }
            else if (Surface.ROTATION_180 == rotation)
            {
                isLandscape = true;
            }
            else if (Surface.ROTATION_90 == rotation)
            {
                isLandscape = false;
            }
            else if (Surface.ROTATION_270 == rotation) {
                isLandscape = false;
            }
        }

        // Must come before drawOutline, which passes customSizeView.rootSize to
        // applyNewRootViewSize.
        customSizeView = new CustomSizeView();
        customSizeView.initialize(isLandscape);


        // Inflating with this as the parent attaches the banner layout's children directly to this
        // view, and the findViewById lookups later in this class depend on those children
        // existing.
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_banner"), this);

        mParam = param;
        mUrl = v;
        // The request object built from the parameters is extended by UserEngagementEvent and
        // handed to the page as a JSON string.
        JSONObject event = PromotionNetwork.getInstance().generateRequestObject(mParam);
        JSONObject uee = UserEngagementEvent.appendQueryParameters(event);
        String strQueryParam = uee.toString();
        showWebView(FillType.BANNER, mUrl, strQueryParam);

        // Reads customSizeView and the inflated children, so it has to run after both are set up.
        drawOutline(mWebviewInfo, mRequirementListener);

        resizeRootView();
    }

    /**
     * Replays onCreateView with the stored URL and parameters, so it depends on onCreateView
     * having run once. Clearing the old children first keeps the second inflate from stacking
     * another layout on top, and forceReload follows the rebuild.
     */
    public void reCreateView() {
        // Old View Remove
        removeAllViewsInLayout();

        // Re-Create View
        onCreateView(mUrl, mParam);
        forceReload();
    }

    @Override
    protected void showWebView(FillType fillType, String url, String strQueryParam)
    {
        super.showWebView(fillType, url, strQueryParam);

        // The tablet flag comes from a boolean resource looked up by name in the host package.
        boolean isTablet = getResources().getBoolean(mContext.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", mContext.getPackageName()));
        Point disp = Android.getDisplaySize(mContext);
        int initScalePercent;
        // Tablets scale from display height and other devices from width, with integer division: a
        // 1080-wide phone gives 1080*95/480 = 213, and a 1600-high tablet gives 1600*30/976 = 49.
        initScalePercent = isTablet ? disp.y * 30 / 976 : disp.x * 95 / 480;
        mWebView.setInitialScale(initScalePercent);
    }

    /**
     * Returns the root layout's declared params, which may hold MATCH_PARENT or WRAP_CONTENT
     * constants rather than pixels; the cast requires that layout's parent to be a FrameLayout.
     */
    Point getRootViewSize()
    {
        final String TAG_ROOTPORTRAIT = "promotion_view_custom_root";
        ConstraintLayout layoutportrait = (ConstraintLayout)findViewById(Resource.getViewId(Configuration.getContext(), TAG_ROOTPORTRAIT));
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)layoutportrait.getLayoutParams();
        return new Point(flp.width, flp.height);
    }

    public Point getNewRootViewSize(Point originalSize)
    {
        Activity activity = null;
        Context context = Configuration.getContext();

        if (context instanceof Activity) { // it is an instance of Activity
            activity = (Activity) context;
        }

        boolean isLandscapeScreen;
        Point disp;
        // With a non-zero system UI setting, the app display size is used, minus the status bar
        // height when the configuration context is an Activity. Otherwise the real display size is
        // used, except in multi-window mode on API 24 and later.
        if (Configuration.getSystemUI() != 0)
        {
            disp = Android.getDisplaySize(Configuration.getContext());
            disp.y = disp.y - (activity == null ? 0 : Android.getStatusBarHeight(activity));
        }
        else{
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                if(activity != null && activity.isInMultiWindowMode())
                {
                    // 멀티 윈도우 모드에서는 앱 창 크기를 사용
                    disp = Android.getDisplaySize(Configuration.getContext());
                }
                else
                    disp = Android.getRealDisplaySize(Configuration.getContext());
            }
            else
                disp = Android.getRealDisplaySize(Configuration.getContext());
        }

        // isLandscapeScreen only chooses among branches that all apply the same factor, so the
        // result does not change with it.
        isLandscapeScreen = disp.x > disp.y;

        float ratioWidth = (float)disp.x/originalSize.x;
        float ratioHeight = (float)disp.y/originalSize.y;
        // isWidthOver is true when the width ratio is smaller or equal, so the factor below is
        // always the smaller ratio and the result fits inside disp. For example, 500x1000 on a
        // 1000x2500 display gives ratios 2.0 and 2.5, factor 2.0, and a 1000x2000 result.
        boolean isWidthOver = false;
        if(ratioWidth > ratioHeight) {
            isWidthOver = false;
        }
        else
        {
            isWidthOver = true;
        }
        Point newSize = new Point();
        if(isLandscapeScreen) {
            if (originalSize.x > originalSize.y) {
                newSize.x = (int) (originalSize.x * (isWidthOver? ratioWidth: ratioHeight));
                newSize.y = (int) (originalSize.y * (isWidthOver? ratioWidth: ratioHeight));
            } else {
                newSize.x = (int) (originalSize.x * (isWidthOver? ratioWidth: ratioHeight));
                newSize.y = (int) (originalSize.y * (isWidthOver? ratioWidth: ratioHeight));
            }
        }
        else
        {
            if(originalSize.x > originalSize.y){
                newSize.x = (int)(originalSize.x * (isWidthOver? ratioWidth: ratioHeight));
                newSize.y = (int)(originalSize.y * (isWidthOver? ratioWidth: ratioHeight));
            }
            else{
                newSize.x = (int)(originalSize.x * (isWidthOver? ratioWidth: ratioHeight));
                newSize.y = (int)(originalSize.y * (isWidthOver? ratioWidth: ratioHeight));
            }
        }
        return newSize;
    }


    @Override
    protected WebView onCreateWebView(WebView wv)
    {
        // The web view comes from the layout inflated under mRoot rather than being created here.
        WebView webView = (WebView)mRoot.findViewById(Resource.getViewId(Configuration.getContext(),"promotion_view_custom_webview"));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true for ACTION_MOVE consumes drags so the page cannot be scrolled by
        // dragging; taps and other actions return false and reach the web view.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;

                return false;
            }
        });
        promotion_view_spinner = (ProgressBar)findViewById(Resource.getViewId(Configuration.getContext(),"promotion_view_spinner"));
        return webView;
    }

    void applyNewRootViewSize(Point newSize) {
        // do nothing.
    }


    // 자동띄움 Outline을 그리는 routine
    private void drawOutline(final PromotionNetwork.ResponseInit.WebviewInfo info, final PromotionViewRequirementListener listener)
    {
        applyNewRootViewSize(customSizeView.rootSize);

        final ImageView ivBit = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_upper_outline"));

        final ImageView ivOutlineLowerLeft_normal = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_left_outline_normal"));
        final ImageView ivOutlineLowerLeft_checked = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_left_outline_checked"));
        final ImageView ivOutlineLowerRight = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(), "iv_promotion_view_custom_lower_right_outline"));

        final TextView tvOutlineLowerLeftAutolaunchMsg = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "tv_promotion_view_custom_lower_left_once_at_a_day"));
        tvOutlineLowerLeftAutolaunchMsg.setText(PromotionWords.getTextForCustomSizeView(mContext));
        try
        {

            // The checked image starts hidden, so the left control begins in its unchecked state.
            ivOutlineLowerLeft_checked.setVisibility(View.INVISIBLE);

            // Both left images share this listener. Returning true for every event keeps
            // ACTION_DOWN consumed, so the same image receives the ACTION_UP that follows.
            View.OnTouchListener listenerLeftOutline = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    LoggerImpl.iB(Promotion.TAG, "CustomSizeViewOutline::onTouch:: " + event.toString() + " called.");
                    switch (event.getAction())
                    {
                        // Each touch down swaps which of the two images is visible, so the state
                        // toggles on every press.
                        case MotionEvent.ACTION_DOWN:
                            if(v instanceof ImageView) {
                                if (!ivOutlineLowerLeft_checked.isShown()) {
                                    ivOutlineLowerLeft_checked.setVisibility(View.VISIBLE);
                                    ivOutlineLowerLeft_normal.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    ivOutlineLowerLeft_checked.setVisibility(View.INVISIBLE);
                                    ivOutlineLowerLeft_normal.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if(v instanceof ImageView)
                            {
                                // If the press left the checked image showing,
                                // memorizeOffAutoParams is called with this webview type and pid;
                                // the view is closed on release in either case.
                                if(ivOutlineLowerLeft_checked.isShown() && !ivOutlineLowerLeft_normal.isShown()) {
                                    LoggerImpl.iB(Promotion.TAG, "::will call PromotionDialog.memorizeOffAutoParams( " + info.type_webview + ", " + info.pid + " )");
                                    PromotionDialog.memorizeOffAutoParams(info.type_webview, info.pid);
                                }

                                listener.shouldViewClosed(mRoot);
                            }
                            v.performClick();
                            break;
                    }
                    return true;
                }
            };
            ivOutlineLowerLeft_normal.setOnTouchListener(listenerLeftOutline);
            ivOutlineLowerLeft_checked.setOnTouchListener(listenerLeftOutline);

            // The right image only closes the view, and it returns true for every event so that it
            // receives the ACTION_UP after ACTION_DOWN.
            ivOutlineLowerRight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_UP:
                            listener.shouldViewClosed(mRoot);
                            v.performClick();
                            break;
                    }
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            // A failure while wiring is only printed, so any listener not yet set stays missing.
            e.printStackTrace();
        }
    }

}
