/*
 * Builds the fullscreen promotion view. onCreateView inflates the full layout into this view,
 * loads the page with an optional JSON query string, and sets up a close button whose image and
 * padding depend on whether the webview type is OFFERWALL. getNewRootViewSize returns the usable
 * display size whatever size it is given, and applyNewRootViewSize writes a size into the root
 * layout's params. onCreateWebView binds the web view, spinner and loading bar from the inflated
 * layout and tints the loading bar.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import org.json.JSONObject;

public class PromotionViewFullscreen extends PromotionView
{
    public PromotionViewFullscreen(Context contextBase, String url, PromotionViewRequirementListener promotionViewRequirementListener)
    {
        super(contextBase, url, promotionViewRequirementListener);
    }

    public PromotionViewFullscreen(Context contextBase, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String url, PromotionViewRequirementListener promotionViewRequirementListener)
    {
        super(contextBase, webviewInfo, url, promotionViewRequirementListener);
    }

    @Override
    protected void onCreateView(String url, JSONObject param)
    {
        mRoot = (PromotionView)inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_full"), this);

        String strQueryParam;
        // Without parameters, the page is loaded with a null query string instead of a serialized
        // request.
        if(param != null) {
            JSONObject event = PromotionNetwork.getInstance().generateRequestObject(param);
            JSONObject uee = UserEngagementEvent.appendQueryParameters(event);
            strQueryParam = uee.toString();
        }
        else
            strQueryParam = null;
        showWebView(FillType.FULLSCREEN, url, strQueryParam);

        // With no mWebviewInfo, a null type is passed to drawCloseButton.
        drawCloseButton(mWebviewInfo!=null? mWebviewInfo.type_webview: null, mRequirementListener);
    }

    /**
     * Writes the size into the root FrameLayout's params; calling setLayoutParams makes the new
     * size take effect in the next layout pass.
     */
    void applyNewRootViewSize(Point newSize)
    {
        FrameLayout rootLayout = (FrameLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_root"));
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
        flp.width = newSize.x;
        flp.height = newSize.y;
        rootLayout.setLayoutParams(flp);
    }

    /**
     * Returns declared params, which may be MATCH_PARENT or WRAP_CONTENT constants rather than
     * pixels.
     */
    Point getRootViewSize()
    {
        FrameLayout rootLayout = (FrameLayout)findViewById(Resource.getViewId(Configuration.getContext(), "promotion_view_full_root"));
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
        return new Point(flp.width, flp.height);
    }

    @Override
    public Point getNewRootViewSize(Point originalSize) {
        Activity activity = null;
        Context context = Configuration.getContext();

        if (context instanceof Activity) { // it is an instance of Activity
            activity = (Activity) context;
        }

        Point disp;
        // Same display choice as the banner view: for example, a 1080x2340 app display with a
        // 66-pixel status bar yields (1080, 2274) when the system UI setting is non-zero and the
        // context is an Activity.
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
        LoggerImpl.iB(Promotion.TAG, "Android.getDisplaySize (" + disp.x + ", " + disp.y + ")");
        // The result depends only on the display, not on originalSize, so the root is sized to the
        // whole usable display.
        return disp;
    }

    protected WebView onCreateWebView(WebView wv)
    {
        WebView retWebView = (WebView)findViewById(Resource.getViewId(Configuration.getContext(),"promotion_view_full_webview"));

        promotion_view_spinner = (ProgressBar)findViewById(Resource.getViewId(Configuration.getContext(),"promotion_view_spinner"));

        // loading bar
        promotion_view_full_loadingbar = (ProgressBar)findViewById(Resource.getViewId(Configuration.getContext(),"promotion_view_full_loadingbar"));
        // Tinting needs API 21 or later; the scale is applied only on versions 21 and 22.
        if (Build.VERSION.SDK_INT >= 21) {
            promotion_view_full_loadingbar.setProgressTintList(ColorStateList.valueOf(0xFF0085DF));
            promotion_view_full_loadingbar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFDCDCDC));

            if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT==22) {
                promotion_view_full_loadingbar.setScaleY(4f);
            }
        }

        return retWebView;
    }

    private void drawCloseButton(String webview_type, final PromotionViewRequirementListener listener)
    {
        final ImageView promotion_view_full_close_button = (ImageView)findViewById(Resource.getViewId(Configuration.getContext(),"iv_promotion_view_full_close_button"));
        try
        {
            Bitmap image;
            // Density converts the dp paddings to pixels: at density 3.0, the offerwall button
            // gets 57 px top and 42 px right padding, and other types get 9 px and 6 px.
            float density = Configuration.getContext().getResources().getDisplayMetrics().density;
            if (Promotion.PromotionWebviewType.get(webview_type) == Promotion.PromotionWebviewType.OFFERWALL) {
                image = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), "hive_promotion_offerwall_btn_x"));
            } else {
                image = BitmapFactory.decodeResource(Configuration.getContext().getResources(), Resource.getDrawableId(Configuration.getContext(), "hive_promotion_btn_native_x"));
            }
            // If the drawable cannot be decoded, image is null, and the exception raised here is
            // caught below, leaving the button without a touch listener.
            int width = image.getWidth();
            int height = image.getHeight();
            int top = Promotion.PromotionWebviewType.get(webview_type) == Promotion.PromotionWebviewType.OFFERWALL ? 19 : 3;
            int right = Promotion.PromotionWebviewType.get(webview_type) == Promotion.PromotionWebviewType.OFFERWALL ? 14 : 2;
            promotion_view_full_close_button.setPadding(0, (int) (top * density), (int) (right * density), 0);
            Bitmap resizedImage = Bitmap.createScaledBitmap(image, width, height, true);
            promotion_view_full_close_button.setImageBitmap(resizedImage);

            // Only ACTION_UP closes the view. Returning true for every event keeps the later
            // events of a gesture coming to this button after ACTION_DOWN.
            promotion_view_full_close_button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    LoggerImpl.iB(Promotion.TAG, "FullSizeViewCloseButton::onTouch:: " + event.toString() + " called.");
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
            e.printStackTrace();
        }
    }


}
