/*
 * Hosts a WebView that loads a promotion page by GET or POST, shows optional progress bars while
 * it loads, and turns custom-scheme links into actions reported to a
 * PromotionViewRequirementListener. A subclass builds its layout in onCreateView and its WebView
 * in onCreateWebView, and must call showWebView to attach the clients, the JavaScript "Android"
 * bridge and the stored url and postdata before show() loads them. show() arms a timeout on
 * myHandler that onPageFinished or onReceivedError cancels; if it fires, or a page errors,
 * showErrorPage loads a bundled error page whose retry() bridge call leads to reload(). isRequest,
 * startTime, finishTime and targetTimeout are shared by the clients, the timeout runnable, show
 * and reload. getBackUrlIndex and getForwardUrlIndex compute history steps that skip error-page
 * entries.
 */
package com.galvivo.impl.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.MainThread;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 프로모션 WebView에 대한 공통 parent 클래스.
 * 공통적으로 필요한 url schemes에 대한 핸들링을 처리한다.
 * fill type에 따른 rootview의 size 협상과 view 생성은 상속받은 클래스가 추상메소드로 구현한다.
 */

public abstract class PromotionView extends FrameLayout {

    /**
     * Used to start the browser and video activities and to read the decor view's system UI flags;
     * startActivityForResult for video is only reached when this is an Activity.
     */
    Context mContext = null;
    boolean isLandscape = false;
    /**
     * Passed as the view argument of the listener callbacks, and tested by reload() to pick the
     * history-based retry path.
     */
    PromotionView mRoot = null;
    /**
     * Set only by the info-based constructor, whose fields feed the JSON object handed to
     * onCreateView.
     */
    PromotionNetwork.ResponseInit.WebviewInfo mWebviewInfo = null;
    protected WebView mWebView = null;
    PromotionViewRequirementListener mRequirementListener = null;
    /**
     * Stored by showWebView and read by show(); a non-null mPostdata makes show() POST instead of
     * GET.
     */
    String mUrl = null;
    String mPostdata = null;
    /**
     * Guards show() so the page is loaded once per request; reload() clears it to force show() to
     * load again.
     */
    boolean isRequest = false;  // view가 show된(요구된) 상태
    /**
     * Set by onProgressChanged: true for progress 1 to 99, false at 100, left unchanged at 0.
     */
    boolean isLoading = false;  // view는 요구됐으나 ready되지 않은 상태로 단순 참고
    /**
     * startTime and finishTime come from System.nanoTime at page start and finish; a non-zero
     * finishTime stops updateTimeout from arming. targetTimeout is the last value given to
     * updateTimeout and is used as the postDelayed delay.
     */
    long startTime = 0, finishTime = 0, lastUpdateTime = 0, targetTimeout = 0;

    /**
     * All three bars are optional and null-checked before use; subclasses assign them.
     */
    protected ProgressBar promotion_view_spinner = null;
    protected ProgressBar promotion_view_full_loadingbar = null;
    protected ProgressBar promotion_customview_loading_progress = null;
    protected PromotionWebviewHistoryListener mWebviewHistoryListener = null;

    /**
     * Each constant carries a lowercase string returned by getValue().
     */
    public enum FillType {
        FULLSCREEN("fullscreen"),
        BANNER("banner");
        String mValue = null;
        FillType(String value) {
            this.mValue = value;
        }
        public String getValue() {
            return this.mValue;
        }
    }
    /**
     * Callbacks this view issues: playback start on video launch, load-next after every finished
     * page, closing one or all views, and opening a new fullscreen view.
     */
    public interface PromotionViewRequirementListener {
        void onPlaybackStart(ResultAPI result);
        void onPlaybackFinish(ResultAPI result);
        void shouldViewLoadNext(PromotionView self);
        void shouldViewClosed(PromotionView self);
        void shouldAllViewClosed();
        void needToShowNewFullScreen(PromotionView self, String url);
    }

    public interface PromotionWebviewHistoryListener {
        void checkHistoryAndUpdateButtons();
    }

    /**
     * Bound to the looper of the constructing thread; the timeout, the delayed interwork call and
     * JavaScript retry calls are posted here so they run on that thread.
     */
    Handler myHandler = new Handler(Looper.myLooper());
    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        @Deprecated
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Returning true stops the WebView from navigating itself; processPromotionScheme
            // returns true only for schemes it consumes.
            return processPromotionScheme(url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Logs request details, then forwards to the String overload so both API levels go
            // through processPromotionScheme.
            if( request.getRequestHeaders() != null) LoggerImpl.dB(Promotion.TAG, "request.getRequestHeaders() : " + request.getRequestHeaders().toString());
            LoggerImpl.d(Promotion.TAG, "request.getUrl() : " + request.getUrl().toString());
            LoggerImpl.dR(Promotion.TAG, "request.getUrl() : " + request.getUrl().toString().length());
            LoggerImpl.dB(Promotion.TAG, "request.getMethod() : " + request.getMethod());
            LoggerImpl.d(Promotion.TAG, "request : " + request.toString());
            LoggerImpl.dR(Promotion.TAG, "request : " + request.toString().length());
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            LoggerImpl.i(Promotion.TAG, "onPageStarted : loading url is "+url);
            LoggerImpl.iR(Promotion.TAG, "onPageStarted : loading url is "+url.length());
            if(promotion_view_spinner != null) {
                promotion_view_spinner.bringToFront();
                promotion_view_spinner.setVisibility(View.VISIBLE);
            }

            if(promotion_view_full_loadingbar != null) {
                promotion_view_full_loadingbar.bringToFront();
                promotion_view_full_loadingbar.setVisibility(View.VISIBLE);
            }

            // Start of the interval that onPageFinished logs and that timeoutEvent measures.
            startTime = System.nanoTime();
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            finishTime = System.nanoTime();
            long recordTime = finishTime - startTime;
            LoggerImpl.i(Promotion.TAG, "onPageFinished : loaded url is "+url+" recordTime : "+recordTime);
            LoggerImpl.iR(Promotion.TAG, "onPageFinished : loaded url is "+url.length()+" recordTime : "+recordTime);
            // Cancels the pending timeout so it cannot replace a page that already finished with
            // the error page.
            removeTimeout();
            if(promotion_view_spinner != null) {
                promotion_view_spinner.setVisibility(View.GONE);
            }
            if(promotion_view_full_loadingbar != null) {
                promotion_view_full_loadingbar.setVisibility(View.GONE);
            }

            if(mWebviewHistoryListener != null) {
                mWebviewHistoryListener.checkHistoryAndUpdateButtons();
            }

            // Runs after every finished page, including the error page and history navigation;
            // mRequirementListener must be non-null here.
            mRequirementListener.shouldViewLoadNext(mRoot);
        }

        @Override
        public void onLoadResource (WebView view, String url) {
            LoggerImpl.d(Promotion.TAG, "onLoadResource : loaded url is "+url);
            LoggerImpl.dR(Promotion.TAG, "onLoadResource : loaded url is "+url.length());
        }

        // The newer request-based overload is not overridden, and its default implementation
        // forwards main-frame errors to this method.
        @Override
        @Deprecated
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            LoggerImpl.w(Promotion.TAG, "onReceivedError : code(" + errorCode + "):" + description + "\n fail url is " + failingUrl);
            LoggerImpl.wR(Promotion.TAG, "onReceivedError : code(" + errorCode + "):" + description + "\n fail url is " + failingUrl.length());
            removeTimeout();
            showErrorPage ();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LoggerImpl.wB(Promotion.TAG, "onReceivedSslError : " + error);
            // Calling super keeps the WebViewClient default, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    };

    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged (WebView view, int newProgress) {
            LoggerImpl.dB(null, "LoadingProgress = " + newProgress);
            // The spinner and full loading bar get every value; the custom progress bar is also
            // hidden once progress reaches 100.
            if (newProgress == 100) {
                isLoading = false;
            } else if (newProgress > 0) {
                isLoading = true;
            }
            if(promotion_view_spinner != null) {
                promotion_view_spinner.setProgress(newProgress);
            }

            if(promotion_view_full_loadingbar != null) {
                promotion_view_full_loadingbar.setProgress(newProgress);
            }

            if(promotion_customview_loading_progress != null) {
                promotion_customview_loading_progress.setProgress(newProgress);
                if (newProgress >= 100) {
                    promotion_customview_loading_progress.setVisibility(View.INVISIBLE);
                } else {
                    promotion_customview_loading_progress.setVisibility(View.VISIBLE);
                }
            }
            lastUpdateTime = System.nanoTime();
        }
    };

    /**
     * Posted by updateTimeout and removed when a page finishes or errors. When it runs, it always
     * shows the error page; the log only notes when it fired before targetTimeout had elapsed
     * since startTime.
     */
    Runnable timeoutEvent = new Runnable() {
        @Override
        public void run() {
            long recordTime = System.nanoTime() - startTime;
            if (recordTime < targetTimeout) {
                LoggerImpl.dB(Promotion.TAG, "TimeoutEvent in = " + recordTime + "/ " + targetTimeout);
            }
            showErrorPage();
        }
    };

    /**
     * Builds the JSON passed to onCreateView from content_key, pid and type_webview, plus
     * "forced". option must be non-null; any value other than exactly "on" or "off" becomes "off",
     * so "ON" yields "off".
     */
    public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo info, String option, PromotionViewRequirementListener listener) {
        super(context);
        mContext = context;
        mWebviewInfo = info;
        mRequirementListener = listener;

        JSONObject obj = new JSONObject();
        try {
            obj.put("content_key", mWebviewInfo.content_key);
            obj.put("pid", mWebviewInfo.pid);
            obj.put("type_webview", mWebviewInfo.type_webview);
            if(!option.equals("on") && !option.equals("off")) option = "off";
            obj.put("forced", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onCreateView(info.url, obj);
    }

    /**
     * Without WebviewInfo, onCreateView receives a null JSON object and mWebviewInfo stays null.
     */
    public PromotionView(Context context, String url, PromotionViewRequirementListener listener) {
        super(context);
        mContext = context;
        mRequirementListener = listener;
        onCreateView(url, null);
    }

    /**
     * Returns true when the URL is consumed here and false when the WebView should load it. Three
     * cases: interwork and intent schemes, hivepromotion with a host-named action, and everything
     * else.
     */
    protected boolean processPromotionScheme (String url) {
        LoggerImpl.w(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url);
        LoggerImpl.wR(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url.length());
        Uri uri = Uri.parse(url);
        // A missing scheme or host becomes "" so the equals checks and the switch below do not
        // throw.
        String scheme = (uri.getScheme() == null) ? "" : uri.getScheme();
        String host = (uri.getHost() == null) ? "" : uri.getHost();
        String path = uri.getPath();
        String sQuery = uri.getQuery();
        LoggerImpl.w(Promotion.TAG, "[shouldOverrideUrlLoading] query : " + sQuery);
        LoggerImpl.wR(Promotion.TAG, "[shouldOverrideUrlLoading] query : " + ((sQuery != null) ? sQuery.length() : ""));
        LoggerImpl.wB(Promotion.TAG, "[shouldOverrideUrlLoading] path : " + path);

        // The interwork target looked up from the path decides whether to close this view
        // (PROMOTION) or all views (IAP); the URI is then handed to PromotionImpl.processURI 500
        // ms later on myHandler, after those close callbacks have been issued.
        if(scheme.equals("interwork") || scheme.equals("intent")) {
            PromotionImpl.InterworkApi api = PromotionImpl.InterworkApi.getInterworkApi(path);
            if(api != null) {
                switch (api.getInterworkTarget()){
                    case PROMOTION:
                        mRequirementListener.shouldViewClosed(mRoot);
                        break;
                    case IAP:
                        mRequirementListener.shouldAllViewClosed();
                        break;
                    default:
                        break;
                }
            }
            final String _url = url;
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromotionImpl.getInstance().processURI(_url);
                }
            }, 500L);


            return true;

        } else if(scheme.equals("hivepromotion")) {
            String [] values = null;
            if(sQuery != null) {
                values = sQuery.split("\\|");
            }
            switch (host) {

                // Closes this view, then opens the offerwall with a listener that ignores its
                // result.
                case "showOfferwall":
                    mRequirementListener.shouldViewClosed(mRoot);
                    PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType promotionViewResultType) {

                        }
                    });
                    return true;

                // Opens values[1] with ACTION_VIEW and closes this view when values[0] is "1";
                // with fewer than two parts nothing happens, but the URL is still consumed.
                case "gobrowser":
                    if(values != null && values.length >= 2) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(values[1]));
                        this.mContext.startActivity(intent);
                        if(values[0].equals("1")) {
                            mRequirementListener.shouldViewClosed(mRoot);
                        }
                    }
                    return true;

                // The raw, unsplit query is passed on as the URL of the new fullscreen view.
                case "fullscreen":
                    mRequirementListener.needToShowNewFullScreen(mRoot, sQuery);
                    return true;

                case "close":
                    mRequirementListener.shouldViewClosed(mRoot);
                    return true;

                // values[0] is a key and values[1] an integer; "k|3" memorizes ("k", 3) and closes
                // the view. A non-numeric time returns false so the WebView loads the URL, and
                // fewer than two parts breaks out to the fullscreen fallback below.
                case "offauto":
                    if(values != null && values.length >= 2) {
                        LoggerImpl.iB(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]. query is " + values[0] + " & " + values[1]);
                        try{
                            int autoTime = Integer.valueOf(values[1]);
                            PromotionDialog.memorizeOffAutoParams(values[0], autoTime);
                            mRequirementListener.shouldViewClosed(mRoot);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    break;

                case "videoplay":
                    Intent intent;
                    Context context;

                    if(mContext !=null){
                        context=mContext;
                    }else{
                        context= Configuration.getContext();
                    }
                    String pid = null;
                    String videoId = null;
                    String developerId = null;
                    String okShowAfter = null;
                    String okHideAfter = null;
                    // Captured from the host Activity's decor view and sent along as the uiFlags
                    // extra.
                    int uiFlags = getSystemUiVisibility();
                    String autoplay = null;
                    String loop = null;
                    String queryParameter = null;
                    String enableUserInteraction=null;
                    // The "/youtube" form reads named query parameters and opens
                    // PromotionWebVideoActivity; any other path uses the positional '|' form and
                    // PromotionVideoActivity.
                    if (path != null && "/youtube".equals(path)) {
                        intent = new Intent(context, PromotionWebVideoActivity.class);
                        pid = uri.getQueryParameter("pid");
                        if(TextUtils.isEmpty(pid)){
                            pid="0";
                        }
                        okShowAfter = uri.getQueryParameter("show_time");
                        okHideAfter = uri.getQueryParameter("remain_time");
                        autoplay=uri.getQueryParameter("autoplay");
                        enableUserInteraction=uri.getQueryParameter("enable_user_interaction");
                        loop=uri.getQueryParameter("loop");
                        queryParameter = sQuery;
                        videoId = uri.getQueryParameter("video_id");
                        // video_id가 없으면 playlist의 첫 항목을 사용
                        if (TextUtils.isEmpty(videoId)) {
                            // getQueryParameters returns every value of a repeated key, so
                            // "playlist=a&playlist=b" picks "a".
                            List<String> playlistIds = uri.getQueryParameters("playlist");
                            if (playlistIds != null && playlistIds.size() > 0) {
                                videoId = playlistIds.get(0);
                            } else {
                                videoId = uri.getQueryParameter("playlist");
                            }
                        }
                    } else {
                        // The positional form needs pid|showAfter|hideAfter|videoUrl; with fewer
                        // parts the URL is consumed and nothing is launched. An empty pid becomes
                        // "0".
                        if(values == null || values.length < 4) return true;
                        pid = values[0];
                        if(TextUtils.isEmpty(pid)){
                            pid="0";
                        }
                        okShowAfter = values[1];
                        okHideAfter = values[2];
                        Uri videoUri = Uri.parse(values[3]);
                        // 1. Youtube URI 파싱
                        String youtubeScheme = videoUri.getScheme();
                        String youtubeHost = videoUri.getHost();
                        String youtubePath = videoUri.getPath();
                        // The embedded Base64 text is decoded with default flags and sent as the
                        // developerId extra; only this positional branch sets developerId.
                        byte[] encodedId = new String("QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n").getBytes();
                        developerId = new String(Base64.decode(encodedId, 0));

                        // 1. scheme
                        if ("https".equals(youtubeScheme)) {
                            // 2. host
                            if ("youtube.com".equals(youtubeHost) || "www.youtube.com".equals(youtubeHost)) {
                                // 3. path
                                if ("/watch".equals(youtubePath)) {
                                    // 4. query v=...
                                    Set<String> names = videoUri.getQueryParameterNames();

                                    for (String name : names) {
                                        if ("v".equals(name)) {
                                            videoId = videoUri.getQueryParameter("v");
                                            break;
                                        }
                                    }
                                }
                            } else if ("youtu.be".equals(youtubeHost)) {
                                videoId = youtubePath;
                                if (youtubePath.startsWith("/")) {
                                    videoId = youtubePath.substring(1);
                                }
                            }
                        }
                        intent = new Intent(context, PromotionVideoActivity.class);
                    }

                    intent.putExtra("pid", pid);
                    if(pid == null){
                        return true;
                    }
                    intent.putExtra("videoId", videoId);
                    intent.putExtra("showAfter", okShowAfter);
                    intent.putExtra("hideAfter", okHideAfter);
                    intent.putExtra("developerId", developerId);
                    intent.putExtra("uiFlags", uiFlags);
                    intent.putExtra("queryParameter", queryParameter);
                    intent.putExtra("autoplay",autoplay);
                    intent.putExtra("loop", loop);
                    intent.putExtra("enableUserInteraction", enableUserInteraction);
                    // Launching and the onPlaybackStart callback happen only for an Activity
                    // context; the result arrives under YOUTUBE_VIDEO_PLAY_REQUEST.
                    if(context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(intent, PromotionImpl.YOUTUBE_VIDEO_PLAY_REQUEST);
                        mRequirementListener.onPlaybackStart(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.PromotionStartPlayback, null));
                    }
                    // hive_properties
                    if (!Property.getInstance().isLoaded()) {
                        Property.getInstance().loadProperties(Configuration.getContext());
                    }
                    Property.getInstance().setValue("promotion.video_promotion_pid", pid);
                    Property.getInstance().setValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
                    Property.getInstance().writeProperties(Configuration.getContext());
                    return true;

                default:
                    return false;
            }
            // offauto 파라미터가 부족한 경우 fullscreen과 동일하게 처리
            mRequirementListener.needToShowNewFullScreen(mRoot, sQuery);
            return true;
        }
        // Schemes not handled above, such as http and https, return false so the WebView loads
        // them normally.
        return false;
    }

    public WebView getWebView() {
        // Null until showWebView has run.
        return (mWebView == null) ? null : mWebView;
    }

    abstract void onCreateView(String url, JSONObject obj);
    abstract WebView onCreateWebView(WebView webview);

    /**
     * Reads the current root size, lets the subclass compute a new size from it, and applies that
     * size, in that order.
     */
    public void resizeRootView () {
        Point pt = getRootViewSize();
        Point presizePt = getNewRootViewSize(pt);
        applyNewRootViewSize(presizePt);
    }

    abstract Point getNewRootViewSize(Point size);
    abstract Point getRootViewSize();
    abstract void applyNewRootViewSize(Point point);

    /**
     * Must run before show(). The subclass may return a new or reused WebView, which replaces
     * mWebView. LOAD_CACHE_ELSE_NETWORK serves cached content, even when stale, before going to
     * the network.
     */
    protected void showWebView(FillType fillType, String url, String postdata) {     // usual web view
        mWebView = onCreateWebView(mWebView);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Exposes retry() and retry(String) to page scripts as window.Android. Both post reload()
        // to myHandler because bridge methods run on a WebView background thread, and the String
        // argument is only logged.
        mWebView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void retry()
            {
                Log.d("JS", "retry no params");
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }

            @JavascriptInterface
            public void retry(String tmp)
            {
                Log.d("JS", "retry with params: " + tmp);
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        }, "Android");

        // mUrl is set on both branches, but mPostdata is only overwritten when non-null, so a
        // later GET call keeps an earlier POST body.
        if(postdata == null){
            mUrl = url;
        }else{
            mUrl = url;
            mPostdata = postdata;
        }
    }

    /**
     * For the three listed subclasses with history, it steps back one entry, usually leaving the
     * error page, and re-arms the timeout. Otherwise it clears isRequest and calls show() to load
     * the stored URL again. Only the last branch resets finishTime, so on the others no timeout is
     * armed once any page has finished.
     */
    @MainThread
    private void reload() {
        if(mRoot instanceof PromotionCustomViewBanner || mRoot instanceof PromotionCustomViewFullscreen || mRoot instanceof PromotionViewFullscreen) {
            if(mWebView.canGoBack()) {
                mWebView.goBackOrForward(-1);
                isRequest = true;
                updateTimeout(targetTimeout);
            } else {
                isRequest = false;
                show(targetTimeout);
            }
        } else {
            isRequest = false;
            finishTime = 0L;
            show(targetTimeout);
        }
    }

    protected void forceReload() {
        reload();
    }

    /**
     * A no-op while isRequest is set. The POST body is mPostdata encoded with the platform default
     * charset.
     */
    @MainThread
    public void show(long timeout) {
        if(!isRequest) {
            if (mPostdata == null) {
                mWebView.loadUrl(mUrl);
            } else {
                mWebView.postUrl(mUrl, mPostdata.getBytes());
            }
            isRequest = true;
            updateTimeout(timeout);
        }
    }

    /**
     * Replaces any pending timeout. It arms a new one only when the timeout is positive and no
     * page has finished yet, so show(0) or a call after onPageFinished arms none.
     */
    private void updateTimeout(long timeout) {
        targetTimeout = timeout;
        myHandler.removeCallbacks(timeoutEvent);
        if(targetTimeout > 0 && finishTime == 0) {
            myHandler.postDelayed(timeoutEvent, targetTimeout);
        }
    }
    private void removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent);
    }

    @MainThread
    public void showErrorPage() {
        mWebView.stopLoading();
        String hiveLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + hiveLanguage);
    }

    protected void showWebView(FillType fillType, String url) {
        showWebView(fillType, url, null);
    }

    /**
     * Returns the host Activity's decor-view flags, or 0 when the context is not an Activity,
     * instead of this view's own flags.
     */
    @Override
    public int getSystemUiVisibility() {
        int uifalg = 0;

        if( this.mContext instanceof Activity) {
            uifalg = ((Activity) this.mContext).getWindow().getDecorView().getSystemUiVisibility();
        }
        return uifalg;
    }

    /**
     * Walks back from the entry before the current one over error-page entries. For history [A,
     * err, err, current] at index 3, steps goes from -1 to -3 and lands on A. Returns 0 when the
     * list is null or the WebView cannot move that far, for example when every earlier entry is an
     * error page.
     */
    protected int getBackUrlIndex(){
        WebBackForwardList backForwardList = mWebView.copyBackForwardList();
        if(backForwardList != null) {
            int index = backForwardList.getCurrentIndex();
            index = index - 1; // 오류 페이지가 아닌 경우 뒤로가기 한칸
            int steps = -1;
            while(index >=0 && backForwardList.getItemAtIndex(index).getUrl().contains("hive_error_embed.html")) {
                steps--;
                index--;
            }
            if(mWebView.canGoBackOrForward(steps)) {
                return steps;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
    /**
     * The forward counterpart: for [current, err, B] at index 0 it returns 2, and it returns 0
     * when no reachable non-error entry lies ahead.
     */
    protected int getForwardUrlIndex() {
        WebBackForwardList backForwardList = mWebView.copyBackForwardList();
        if(backForwardList != null) {
            int index = backForwardList.getCurrentIndex();
            index = index + 1; // 오류 페이지가 아닌 경우 앞으로가기 한칸
            int steps = 1;
            while(index < backForwardList.getSize() && backForwardList.getItemAtIndex(index).getUrl().contains("hive_error_embed.html")) {
                steps++;
                index++;
            }
            if(mWebView.canGoBackOrForward(steps)) {
                return steps;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
