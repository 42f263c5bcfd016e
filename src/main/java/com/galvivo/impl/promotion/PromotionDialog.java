/*
 * Hosts promotion views in a translucent full-screen dialog that the back key does not cancel.
 * show builds one view for each valid entry of the init response, displays the first in
 * mMainLayout and queues the rest. The requirement listener made by initialize removes a closed
 * view, shows the next queued one, and asks the owner to close the dialog once no child is left.
 * Entries already seen today are skipped unless auto-play is requested, using a date kept in
 * Property per type and id by memorizeOffAutoParams and read back by getOffAutoParams. initialize
 * must run before any view is built, since each view is given its listener.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.TextFitTextView;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PromotionDialog extends Dialog {
    // Built by initialize and handed to every view; while it is null, onBackPressed skips the
    // close callback.
    private PromotionView.PromotionViewRequirementListener promotionViewRequirementListener;
    private Context parentContext = null;

    // Set to the number of entries in the last response, counting skipped ones.
    public int countWebView = 0;
    // Views waiting while another is on screen; shouldViewClosed takes them one at a time from the
    // head.
    public LinkedList<PromotionView> queuePromotionView = new LinkedList<>();

    private long timeout = 0;

    public PromotionDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        parentContext = context;
        // Not cancelable, so Dialog's own back handling does not cancel it; onBackPressed and the
        // listener close views instead.
        setCancelable(false);

        setContentView(Resource.getLayoutId(context, "promotion_dialog"));
        mMainLayout = (FrameLayout) findViewById(Resource.getViewId(Configuration.getContext(), "promotion_dialog"));
        Android.setSystemUiVisibility(getWindow().getDecorView());

        // The read timeout is multiplied by 1000, so 30 becomes 30000, and is passed to each
        // view's show.
        timeout = ConfigurationImpl.getInstance().getHttpReadTimeout() * 1000;
    }

    public PromotionView.PromotionViewRequirementListener getPromotionViewRequirementListener() {
        return promotionViewRequirementListener;
    }

    public FrameLayout mMainLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Context getParentContext() {
        return parentContext;
    }

    public TextFitTextView DebugView = null;

    // Every child of mMainLayout must be a PromotionView, or the cast throws. A page with history
    // goes back; otherwise only the topmost (last added) child is removed.
    @Override
    public void onBackPressed() {
        if (mMainLayout != null && mMainLayout.getChildCount() > 0) {
            View view = mMainLayout.getChildAt(mMainLayout.getChildCount() - 1);
            if (view != null) {
                WebView webView = ((PromotionView) view).getWebView();
                // A top view with no web view is left in place.
                if (webView != null) {
                    if (webView.canGoBack()) {
                        LoggerImpl.dB(Promotion.TAG, "webview can go back");
                        webView.goBack();
                        return;
                    } else {
                        LoggerImpl.dB(Promotion.TAG, "webview can not go back");
                        mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
                    }
                }
            }

            // Once the layout is empty, shouldViewClosed(null) skips removeView but still shows
            // the next queued view, or asks for the dialog to close if the queue is empty.
            if (mMainLayout.getChildCount() == 0){
                if (promotionViewRequirementListener != null) {
                    promotionViewRequirementListener.shouldViewClosed(null);
                }
            }
        }

        // Because the dialog is not cancelable, this default handling does not cancel it.
        super.onBackPressed();
    }

    public void initialize(Context context, PromotionDialogListener promotionDialogListener) {
        promotionViewRequirementListener = new PromotionView.PromotionViewRequirementListener() {
            /*
            Webview가 닫힐때 동작 합니다.
             */
            @Override
            public void shouldViewClosed(final PromotionView view) {
                // The instanceof test also rejects null, as passed from onBackPressed.
                if (view instanceof PromotionView) {
                    mMainLayout.removeView(view);
                }

                // Only the head of the queue is shown, with the read timeout, and then added, so
                // each closed view is replaced by at most one queued view.
                if (queuePromotionView != null && !queuePromotionView.isEmpty()) {
                    PromotionView nextView = queuePromotionView.poll();
                    nextView.show(timeout);
                    mMainLayout.addView(nextView);
                }

                // needDialogClosed gets a default ResultAPI when nothing is left on screen.
                if (mMainLayout.getChildCount() == 0)
                    promotionDialogListener.needDialogClosed(new ResultAPI());
            }

            @Override
            public void needToShowNewFullScreen(PromotionView current, String offauto) {
                // The current view is swapped for a new PromotionViewFullscreen built from
                // offauto, which reports to this same listener.
                if (current instanceof PromotionView) {
                    mMainLayout.removeView(current);
                }

                PromotionView newView = new PromotionViewFullscreen(Configuration.getContext(), offauto, this);

                newView.show(timeout);
                mMainLayout.addView(newView);
            }

            @Override
            public void shouldViewLoadNext(PromotionView next) {
                // Shows the first queued view whose isRequest is false with a zero timeout; that
                // view stays in the queue and is not added to mMainLayout here.
                if (queuePromotionView != null && !queuePromotionView.isEmpty()) {
                    //Mercury의 경우 같이 표시되는경우
                    for (PromotionView item : queuePromotionView) {
                        if ( ! item.isRequest) { /// separate the view where data is already exists. prevent show executed twice
                            item.show(0);
                            break;
                        }
                    }
                }
            }

            @Override
            public void shouldAllViewClosed() {
                // Removes every shown view and then reports the dialog closed.
                mMainLayout.removeAllViews();
                if (mMainLayout.getChildCount() == 0)
                    promotionDialogListener.needDialogClosed(new ResultAPI());
            }

            @Override
            public void onPlaybackStart(ResultAPI result) {
                // Playback events from the views are passed straight to the dialog's owner.
                promotionDialogListener.onPlaybackStart(result);
            }

            @Override
            public void onPlaybackFinish(ResultAPI result) {
                promotionDialogListener.onPlaybackFinish(result);
            }
        };
    }

    // Asks each PromotionView child to resize its root; other children are ignored.
    public void resizeLayout() {
        int count = mMainLayout.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View view = mMainLayout.getChildAt(i);
                if (view instanceof PromotionView) {
                    PromotionView promotionView = (PromotionView) view;
                    promotionView.resizeRootView();
                }
            }
        }
    }

    /* off auto play parameters save per days */
    public static void memorizeOffAutoParams(String typeWebview, int pid) {
        // yyyyMMdd, compared by string equality in show().
        String currentTime = String.format(Locale.US, "%1$tY%1$tm%1$td", Calendar.getInstance());

        // Properties are loaded on first use, before the value is set and the whole set is written
        // back.
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        // news drops its pid, so all news entries share one key; banner and spot keep theirs, e.g.
        // a banner with pid 12 is stored under offautobanner12. Other types store nothing, though
        // the properties are still written.
        switch (typeWebview) {
            case "news":
                pid = 0;
                // falls through
            case "banner":
            case "spot":
                Property.getInstance().setValue("offauto" + typeWebview + pid, currentTime);
                break;
        }
        // For news the logged pid is 0, after the reset above.
        LoggerImpl.iB(Promotion.TAG, "memorizeOffAutoParams. type_webview : " + typeWebview + ", pid : " + pid + ", today : " + currentTime);

        Property.getInstance().writeProperties(Configuration.getContext());
    }

    public static String getOffAutoParams(String typeWebview, int pid) {
        String last_off_auto = "";
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        // Uses the same key rules as memorizeOffAutoParams; other types return an empty string, so
        // they never match today's date.
        switch (typeWebview) {
            case "news":
                pid = 0;
                // falls through
            case "banner":
            case "spot":
                last_off_auto = Property.getInstance().getValue("offauto" + typeWebview + pid);
                break;
        }

        return last_off_auto;
    }

    public void show(PromotionNetwork.ResponseInit responseObject, PromotionDialogListener promotionDialogListener) {
        show(responseObject, false, promotionDialogListener);
    }

    public void show(PromotionNetwork.ResponseInit responseObject, boolean offauto, PromotionDialogListener promotionDialogListener) {
        final String functionName = LoggerImpl.getCallMethodName(2);

        // The listener must exist before any view below is constructed with it.
        initialize(parentContext, promotionDialogListener);
        PromotionView promotionView = null;

        String currentTime = String.format(Locale.US, "%1$tY%1$tm%1$td", Calendar.getInstance());

        countWebView = responseObject.webview_infos.size();

        for (int i = 0; i < countWebView; i++) {
            //getWebviewInfo의 사이즈 만큼 돌면서 해당 type에 따른 프로모션을 별도 관리
            PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = responseObject.webview_infos.get(i);

            String appearanceType = null;
            if (webviewInfo.appearance != null)
                appearanceType = webviewInfo.appearance.type;

            // An empty url, or no style and no appearance type, rejects the whole response: the
            // owner gets PromotionInvalidResponseData and the method returns at once, so no later
            // entry is built and super.show is not reached.
            if (webviewInfo.url.equals("") || (webviewInfo.style.equals("") && TextUtils.isEmpty(appearanceType))) {
                LoggerImpl.wB(Promotion.TAG, "[Mercury::show] responseInit error : " + webviewInfo.toString());

                ResultAPI result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionInvalidResponseData, webviewInfo.toString());
                LoggerImpl.apiCallbackLog(Promotion.TAG, functionName, result.toString());
                promotionDialogListener.needDialogClosed(result);

                return;
            }

            // A stored date equal to today means the entry was seen today; without offauto it is
            // skipped, with offauto it is shown again.
            if (currentTime.equals(getOffAutoParams(webviewInfo.type_webview, webviewInfo.pid))) {
                LoggerImpl.iB(Promotion.TAG, "getOffAutoParams says you have already seen this webview.");
                if (!offauto)
                    continue;
            }

            //getWebviewInfo의 style이 fullscreen인경우 PromotionViewFull로 판단
            if (webviewInfo.appearance != null) {
                // With appearance, classic gives PromotionViewFullscreen, fullscreen gives
                // PromotionCustomViewFullscreen, frame gives PromotionCustomViewBanner, and any
                // other type skips the entry. Without it, style fullscreen or banner picks
                // PromotionViewFullscreen or PromotionViewBanner. offauto becomes "on" or "off".
                if ("classic".equals(appearanceType))
                    promotionView = new PromotionViewFullscreen(Configuration.getContext(), webviewInfo, offauto ? "on" : "off", promotionViewRequirementListener);  /// classic
                else if ("fullscreen".equals(appearanceType))
                    promotionView = new PromotionCustomViewFullscreen(Configuration.getContext(), webviewInfo, offauto ? "on" : "off", promotionViewRequirementListener);  /// full
                else if ("frame".equals(appearanceType))
                    promotionView = new PromotionCustomViewBanner(Configuration.getContext(), webviewInfo, offauto ? "on" : "off", promotionViewRequirementListener);  /// frame
                else
                    continue;

            } else if ("fullscreen".equals(webviewInfo.style))
                promotionView = new PromotionViewFullscreen(Configuration.getContext(), webviewInfo, offauto ? "on" : "off", promotionViewRequirementListener);
            else if ("banner".equals(webviewInfo.style))
                promotionView = new PromotionViewBanner(Configuration.getContext(), webviewInfo, offauto ? "on" : "off", promotionViewRequirementListener);
            else
                continue;

            // Only the first built view is shown now; with three valid entries one is displayed
            // and two are queued.
            if (mMainLayout.getChildCount() > 0) {
                queuePromotionView.add(promotionView);
            } else {
                promotionView.show(timeout);
                mMainLayout.addView(promotionView);
            }
        }
        // If every entry was skipped the dialog is never shown and the owner is told to close;
        // otherwise the dialog appears and onDialogShow follows.
        if (mMainLayout.getChildCount() == 0)
            promotionDialogListener.needDialogClosed(new ResultAPI());
        else {
            super.show();
            promotionDialogListener.onDialogShow();
        }
    }

    /**
     * The host activity is going away: drop the views and the window with it.
     */
    public void onDestroy() {
        queuePromotionView.clear();
        mMainLayout.removeAllViews();
        if (isShowing())
            super.dismiss();
    }

    // Both dismiss the window directly, leaving the views and the queue as they are.
    public void dismissMercury() {
        super.dismiss();
    }

    public void dismissOfferwall() {
        super.dismiss();
    }

    // Requires the constructor's context to be an Activity; the flags are those of its window's
    // decor view.
    public int getSystemUiVisibility() {
        return ((Activity) getParentContext()).getWindow().getDecorView().getSystemUiVisibility();
    }

    // Implemented by the dialog's owner; needDialogClosed carries either the invalid-response
    // failure or a default ResultAPI.
    public interface PromotionDialogListener {
        void onDialogShow();
        void needDialogClosed(ResultAPI resultAPI);
        void onPlaybackStart(ResultAPI resultAPI);
        void onPlaybackFinish(ResultAPI resultAPI);
    }
}
