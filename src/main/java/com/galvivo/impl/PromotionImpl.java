/*
 * A lazily created singleton that runs the promotion jobs. Each view call asks PromotionNetwork
 * for content, then opens HiveInternalActivity or a dialog, and reports through onPromotionView,
 * which posts to the main handler. Two slots, plain promotion and offerwall, each hold one dialog,
 * one dialog listener and a showing flag, so only one view of each kind is open at a time.
 * Engagement URIs queue in pendingEvents and run one at a time, only while the game is ready and a
 * user is signed in. Each event ends in finishEvent, which takes the next one.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.HiveInternalActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.promotion.PromotionBadgeManager;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionExitDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.promotion.PromotionReviewDialog;
import com.galvivo.impl.promotion.PromotionUAShareDialog;
import com.galvivo.impl.promotion.PromotionVideoActivity;
import com.galvivo.impl.userengagement.UserEngagementCoupon;
import com.galvivo.impl.userengagement.UserEngagementEvent;
import com.galvivo.promotion.EngagementErrorDialog;
import com.galvivo.promotion.google.inappreview.InAppReview;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the promotion jobs behind com.galvivo.Promotion: the promotion web dialogs (through
 * HiveInternalActivity), video results, review, exit, UA share, banner and badge info, CPI, and
 * the engagement URIs that deep links, pages and IAP hand over.
 */
public class PromotionImpl {
    /**
     * onActivityResult handles only results carrying this request code and returns at once for any
     * other.
     */
    public static final int YOUTUBE_VIDEO_PLAY_REQUEST = 1628;

    private static PromotionImpl instance = null;

    /**
     * Created on first call; the second check inside the class lock keeps two threads that both
     * passed the outer check from each creating one.
     */
    public static PromotionImpl getInstance() {
        if (instance == null) {
            synchronized (PromotionImpl.class) {
                if (instance == null)
                    instance = new PromotionImpl();
            }
        }
        return instance;
    }

    /**
     * Callbacks to the game, dialog creation and the engagement queue are posted here, so they run
     * in posting order on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set through setPromotionDialog and setPromotionOfferwallDialog, and set back to null by the
     * matching PromotionDialogListener when its view closes.
     */
    private PromotionDialog promotionDialog = null;
    private PromotionDialog promotionOfferwallDialog = null;
    /**
     * Set when requestPromotion starts HiveInternalActivity and cleared only in needDialogClosed;
     * while set, another show call of the same kind is answered with PromotionAlreadyShowing.
     */
    private boolean isShowingPromotion = false;
    private boolean isShowingOfferwall = false;
    /**
     * HiveInternalActivity hands these to the dialog it opens; each show call sets the one that
     * reports to its caller.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogListener = null;
    /**
     * Null whenever no offerwall is open, as needDialogClosed clears it with the slot.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogOfferwallListener = null;

    private Promotion.EngagementListener engagementListener = null;
    /**
     * The two gates of the engagement queue; an event starts only while both are true.
     */
    private boolean isEngagementReady = false;
    private boolean isLoggedIn = false;
    /**
     * True from runEvent until finishEvent, so at most one event runs at a time.
     */
    private boolean isEngagementRunning = false;
    /**
     * Added to and polled only under its own lock.
     */
    private final LinkedList<UserEngagementEvent> pendingEvents = new LinkedList<>();

    private PromotionImpl() {
    }

    /**
     * How UserEngagementCoupon reports a consume; runEvent writes consumeResult and message into
     * the event's parameters before reporting END.
     */
    public interface CouponListener {
        void onCouponConsume(ResultAPI result, UserEngagementCoupon.CouponConsumeResult consumeResult, String message);
    }

    public enum InterworkTarget {
        PROMOTION,
        IAP,
        COUPON
    }

    /**
     * The jobs an interwork://hive/<path> URI can ask for. A page that calls one closes its own
     * view (PROMOTION) or every view (IAP) before the URI is processed.
     */
    public enum InterworkApi {
        /**
         * Paths are compared exactly, leading slash and case included, so "/promotion/" or
         * "/Promotion" finds no api.
         */
        SHOW_PROMOTION("/promotion", InterworkTarget.PROMOTION),
        SHOW_OFFERWALL("/offerwall", InterworkTarget.PROMOTION),
        CONSUME_COUPON("/coupon", InterworkTarget.COUPON),
        /**
         * IAP_UPDATED has no job of its own in runEvent; it only reports its states.
         */
        IAP_UPDATED("/iapupdated", InterworkTarget.IAP);

        private final String path;
        private final InterworkTarget target;

        InterworkApi(String path, InterworkTarget target) {
            this.path = path;
            this.target = target;
        }

        public InterworkTarget getInterworkTarget() {
            return target;
        }

        /**
         * A linear search over the four values; any other path, null included, gives null, since
         * equals with null is false.
         */
        public static InterworkApi getInterworkApi(String path) {
            for (InterworkApi api : values()) {
                if (api.path.equals(path))
                    return api;
            }
            return null;
        }
    }

    // ============ host hooks ============

    /**
     * Called when Auth is initialized or AuthV4 is set up: sends the CPI download info once per
     * app version. Both call it before they count as started (AuthV4 marks it in a runnable it
     * posts right after), so the account is read after what they posted has run.
     */
    public void initialize() {
        // Posted twice: the outer post runs after what the caller had already posted, and the
        // inner one after anything that work posted in turn, so the account read in
        // sendDownloadInfo sees the state the caller set up.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendDownloadInfo();
                    }
                });
            }
        });
    }

    /**
     * Skips when the account has no vid type yet or PromotionNetwork reports the info already
     * sent. Only a 200 response saves the version, so after a failure the next initialize sends
     * again.
     */
    private void sendDownloadInfo() {
        final String vidType = AuthV4Impl.getAccountV4().vidType;
        final PromotionNetwork network = PromotionNetwork.getInstance();
        if (vidType == null || network.isUpdatedDownloadInfo())
            return;
        network.sendDownloadInfo(vidType, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                if (result.isSuccess() && response != null && response.code == 200)
                    network.saveDownloadInfoVersion();
                else
                    LoggerImpl.wB(Promotion.TAG, "[initialize] sendDownloadInfo failed : " + result);
            }
        });
    }

    /**
     * Only gives the engagement queue another pass; an event that waited while gates were closed
     * still waits for them.
     */
    public void onResume(Activity activity) {
        processPendingEvents();
    }

    /**
     * Handles the result of a promotion video. It logs the play to the server, then tells the open
     * dialog's requirement listener whether playback finished.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != YOUTUBE_VIDEO_PLAY_REQUEST)
            return;
        // A missing intent or extra counts as UNDEFINED_RESULT, which is neither finished nor
        // canceled, so it is logged as a close of type "1".
        final int videoResult = (data == null) ? PromotionVideoActivity.UNDEFINED_RESULT : data.getIntExtra("result", PromotionVideoActivity.UNDEFINED_RESULT);
        final String errorMessage = (data == null) ? null : data.getStringExtra("errorMessage");
        Property property = Property.getInstance();
        // The video's pid and start time come from stored properties, loaded here first if they
        // were not yet.
        if (!property.isLoaded())
            property.loadProperties(Configuration.getContext());
        int pid = 0;
        // Defaults kept when the record is missing: pid 0 and a start time of now, which makes the
        // reported runtime 0. A bad pid also leaves the start time unread.
        long startAt = System.currentTimeMillis();
        try {
            pid = Integer.parseInt(property.getValue("promotion.video_promotion_pid"));
            startAt = Long.parseLong(property.getValue("promotion.video_promotion_start_at"));
        } catch (Exception e) {
            LoggerImpl.wB(Promotion.TAG, "[onActivityResult] no video promotion record : " + e);
        }
        // Runs whatever the log call's outcome, so the dialog hears of the playback even when the
        // server log fails.
        HttpClient.HttpRequestListener finishListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                LoggerImpl.iB(Promotion.TAG, "[onActivityResult] video log : " + result);
                ResultAPI playback = (videoResult == PromotionVideoActivity.VIDEO_PLAY_FINISHED)
                        ? new ResultAPI()
                        : new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.PromotionCancelPlayback, errorMessage);
                // The offerwall dialog wins when both are open; with neither open, the playback
                // result stops at the log line.
                PromotionDialog dialog = (promotionOfferwallDialog != null) ? promotionOfferwallDialog : promotionDialog;
                if (dialog != null && dialog.getPromotionViewRequirementListener() != null)
                    dialog.getPromotionViewRequirementListener().onPlaybackFinish(playback);
            }
        };
        // A finished play logs only the pid; any other result logs a close with its type, message
        // and runtime.
        if (videoResult == PromotionVideoActivity.VIDEO_PLAY_FINISHED) {
            PromotionNetwork.getInstance().apiVideoEnd(pid, finishListener);
        } else {
            // "0": closed with the X button, "1": left any other way.
            String closeType = (videoResult == PromotionVideoActivity.VIDEO_PLAY_CANCELED) ? "0" : "1";
            // Whole seconds since the stored start, truncated: a start at 1,000,000 ms and now
            // 1,045,500 ms give 45.
            int runtime = (int) ((System.currentTimeMillis() - startAt) / 1000);
            PromotionNetwork.getInstance().apiVideoClose(pid, closeType, errorMessage, runtime, finishListener);
        }
    }

    /**
     * Resizes whichever of the two dialogs is open; an empty slot is null and skipped.
     */
    public void resizePromotionView() {
        if (promotionDialog != null)
            promotionDialog.resizeLayout();
        if (promotionOfferwallDialog != null)
            promotionOfferwallDialog.resizeLayout();
    }

    public void setPromotionDialog(PromotionDialog dialog) {
        promotionDialog = dialog;
    }

    public void setPromotionOfferwallDialog(PromotionDialog dialog) {
        promotionOfferwallDialog = dialog;
    }

    // ============ promotion views ============

    public void showPromotion(Promotion.PromotionWebviewType promotionType, boolean isForced, Promotion.PromotionViewListener listener) {
        // Opening news or notice stores the request time that getBadgeInfo compares badge start
        // dates with, so badges that started before this open no longer count as new.
        if (promotionType == Promotion.PromotionWebviewType.NEWS)
            PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS);
        else if (promotionType == Promotion.PromotionWebviewType.NOTICE)
            PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE);
        requestPromotion("showPromotion", "", promotionType, isForced, false, listener);
    }

    public void showCustomContents(Promotion.PromotionCustomType customType, String contentsKey, Promotion.PromotionViewListener listener) {
        // Custom contents are always forced, and pass their key on to apiInit where the other
        // calls pass an empty one.
        requestPromotion("showCustomContents", contentsKey, customType.getWebviewType(), true, false, listener);
    }

    public void showOfferwall(Promotion.PromotionViewListener listener) {
        // The offerwall uses its own slot and flag, so it can open while a promotion view is open.
        requestPromotion("showOfferwall", "", Promotion.PromotionWebviewType.OFFERWALL, false, true, listener);
    }

    /**
     * Asks /api/init for the views, then opens HiveInternalActivity, whose dialog reports back
     * through the listener set here.
     */
    private void requestPromotion(final String apiName, String contentKey, final Promotion.PromotionWebviewType type, final boolean isForced, final boolean isOfferwall, final Promotion.PromotionViewListener listener) {
        // Checked before the request and again in its callback, since another call of the same
        // kind can open its view while this one waits for the server.
        if (isOfferwall ? isShowingOfferwall : isShowingPromotion) {
            onPromotionView(apiName, listener, new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, "API Call Duplicated : " + apiName), Promotion.PromotionViewResultType.CLOSED);
            return;
        }
        PromotionNetwork.getInstance().apiInit(contentKey, type, isForced, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // Each early answer here reports CLOSED with no OPENED before it. Only a transport
                // failure or a missing response gets PromotionNetworkError.
                if (result.isFailure() || response == null) {
                    onPromotionView(apiName, listener, new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, String.valueOf(result)), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                if (responseInit.result_code != 200) {
                    onPromotionView(apiName, listener, new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, responseInit.result_message), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // An empty list of views is a success that closes at once.
                if (responseInit.webview_infos.isEmpty()) {
                    onPromotionView(apiName, listener, new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                if (isOfferwall ? isShowingOfferwall : isShowingPromotion) {
                    onPromotionView(apiName, listener, new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, "API Call Duplicated : " + apiName), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // The slot is claimed before the activity starts, because HiveInternalActivity
                // hands the listener stored here to the dialog it opens.
                PromotionDialogListener dialogListener = new PromotionDialogListener(apiName, isOfferwall, listener);
                if (isOfferwall) {
                    isShowingOfferwall = true;
                    mPromotionDialogOfferwallListener = dialogListener;
                } else {
                    isShowingPromotion = true;
                    mPromotionDialogListener = dialogListener;
                }
                Context context = Configuration.getContext();
                Intent intent = new Intent(context, HiveInternalActivity.class);
                intent.setAction(isOfferwall ? "PromotionOfferwall" : "PromotionDialog");
                // The raw init reply goes to the activity as an extra, and bShowAlways carries
                // isForced.
                intent.putExtra("responseInit", responseInit.rawdata);
                intent.putExtra("bShowAlways", isForced);
                // Starting an activity from a context that is not an activity needs
                // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
                if (!(context instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Reports the dialog of one show call. Closing dismisses the dialog and finishes its
     * HiveInternalActivity 100 ms later, so the close event that led here completes first.
     */
    private class PromotionDialogListener implements PromotionDialog.PromotionDialogListener {
        private final String apiName;
        private final boolean isOfferwall;
        private final Promotion.PromotionViewListener listener;

        /**
         * One listener per show call, so each report reaches the caller that asked for that view.
         */
        PromotionDialogListener(String apiName, boolean isOfferwall, Promotion.PromotionViewListener listener) {
            this.apiName = apiName;
            this.isOfferwall = isOfferwall;
            this.listener = listener;
        }

        @Override
        public void onDialogShow() {
            // OPENED comes from the dialog itself, after the activity and its dialog are up.
            onPromotionView(apiName, listener, new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
        }

        @Override
        public void needDialogClosed(final ResultAPI resultAPI) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The slot is read when the delay ends, so it dismisses whichever dialog of
                    // that kind is set at that moment.
                    PromotionDialog dialog = isOfferwall ? promotionOfferwallDialog : promotionDialog;
                    if (dialog != null) {
                        if (isOfferwall)
                            dialog.dismissOfferwall();
                        else
                            dialog.dismissMercury();
                        if (dialog.getParentContext() instanceof Activity)
                            ((Activity) dialog.getParentContext()).finish();
                    }
                    // The slot is emptied before the caller hears CLOSED, since onPromotionView
                    // posts. A show call made from the CLOSED callback therefore finds the slot
                    // free.
                    if (isOfferwall) {
                        promotionOfferwallDialog = null;
                        mPromotionDialogOfferwallListener = null;
                        isShowingOfferwall = false;
                    } else {
                        promotionDialog = null;
                        mPromotionDialogListener = null;
                        isShowingPromotion = false;
                    }
                    onPromotionView(apiName, listener, resultAPI, Promotion.PromotionViewResultType.CLOSED);
                }
            }, 100);
        }

        @Override
        public void onPlaybackStart(ResultAPI resultAPI) {
            onPromotionView(apiName, listener, resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK);
        }

        @Override
        public void onPlaybackFinish(ResultAPI resultAPI) {
            // Playback reports pass the dialog's result through unchanged.
            onPromotionView(apiName, listener, resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK);
        }
    }

    /**
     * Posted to the main handler, so the caller hears back on the main thread even from an HTTP
     * callback; with a null listener only the log line is left.
     */
    private void onPromotionView(final String apiName, final Promotion.PromotionViewListener listener, final ResultAPI result, final Promotion.PromotionViewResultType type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result + ", " + type);
                if (listener != null)
                    listener.onPromotionView(result, type);
            }
        });
    }

    // ============ review, exit, share ============

    public void showReview(final Promotion.PromotionViewListener listener) {
        PromotionNetwork.getInstance().apiReview(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                if (result.isFailure() || response == null) {
                    onPromotionView("showReview", listener, new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, String.valueOf(result)), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                final PromotionNetwork.ResponseReview review = new PromotionNetwork.ResponseReview(response.content);
                // A reply other than 200 closes with the server's own message.
                if (review.result_code != 200) {
                    onPromotionView("showReview", listener, new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, review.result_message), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // Only state 1 asks for the popup; otherwise there is nothing to show.
                if (review.state != 1) {
                    onPromotionView("showReview", listener, new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // The dialog is built on the main thread over the most recent HiveActivity.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new PromotionReviewDialog(HiveActivity.getRecentActivity(), review, new PromotionReviewDialog.PromotionReviewDialogListener() {
                            @Override
                            public void onDialogShow() {
                                onPromotionView("showReview", listener, new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
                            }

                            @Override
                            public void onReview() {
                                reviewClick("ok", listener);
                            }

                            @Override
                            public void onNext() {
                                reviewClick("later", listener);
                            }

                            @Override
                            public void onCancel() {
                                reviewClick("no", listener);
                            }
                        }).show();
                    }
                });
            }
        });
    }

    /**
     * The click log runs in the background, and CLOSED is posted at once without waiting for it,
     * so a failed click log reaches only the log.
     */
    private void reviewClick(String typeButton, final Promotion.PromotionViewListener listener) {
        PromotionNetwork.getInstance().apiReviewClick(typeButton, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                LoggerImpl.iB(Promotion.TAG, "[showReview] review click : " + result);
            }
        });
        onPromotionView("showReview", listener, new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
    }

    public void showNativeReview() {
        // Launches the in-app review flow on the most recent activity; this call has no listener,
        // so nothing reports back.
        new InAppReview().launchReviewFlow(HiveActivity.getRecentActivity());
    }

    public void showExit(final Promotion.PromotionViewListener listener) {
        PromotionNetwork.getInstance().apiMoregames(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                if (result.isFailure() || response == null) {
                    onPromotionView("showExit", listener, new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, String.valueOf(result)), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // The exit dialog shows the moregames reply; unlike review, any 200 reply opens
                // it.
                final PromotionNetwork.ResponseMoregames moregames = new PromotionNetwork.ResponseMoregames(response.content);
                if (moregames.result_code != 200) {
                    onPromotionView("showExit", listener, new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, moregames.result_message), Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new PromotionExitDialog(HiveActivity.getRecentActivity(), moregames, new PromotionExitDialog.PromotionExitDialogListener() {
                            @Override
                            public void onMoreGames() {
                                moregamesClick("more", listener, Promotion.PromotionViewResultType.CLOSED);
                            }

                            @Override
                            public void onExit() {
                                // Only the exit button reports EXIT; more games and cancel both
                                // report CLOSED.
                                moregamesClick("close", listener, Promotion.PromotionViewResultType.EXIT);
                            }

                            @Override
                            public void onCancel() {
                                moregamesClick("cancel", listener, Promotion.PromotionViewResultType.CLOSED);
                            }

                            @Override
                            public void onDialogShow() {
                                onPromotionView("showExit", listener, new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
                            }
                        }).show();
                    }
                });
            }
        });
    }

    private void moregamesClick(String typeButton, final Promotion.PromotionViewListener listener, Promotion.PromotionViewResultType type) {
        PromotionNetwork.getInstance().apiMoregamesClick(typeButton, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                LoggerImpl.iB(Promotion.TAG, "[showExit] moregames click : " + result);
            }
        });
        // As with review, the result type is posted right away, whatever the click log later
        // returns.
        onPromotionView("showExit", listener, new ResultAPI(), type);
    }

    public void showUAShare(final Promotion.PromotionShareListener listener) {
        PromotionNetwork.getInstance().appInvitationData(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, HttpClient.HttpClientResponse response) {
                // The reply is parsed from null content when there is no response, so its
                // result_code decides failure below together with result.
                final PromotionNetwork.ResponseAppInvitation invitation = new PromotionNetwork.ResponseAppInvitation(response == null ? null : response.content);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isFailure() || invitation.result_code != 200) {
                            LoggerImpl.apiCallbackLog(Promotion.TAG, "showUAShare", result + ", " + invitation.result_message);
                            if (listener != null)
                                listener.onPromotionShare(new ResultAPI(-1, ResultAPI.Code.PromotionShareFailed, invitation.result_message));
                            return;
                        }
                        // The dialog reports the failure itself when message and link are both
                        // empty, and then must not be shown.
                        PromotionUAShareDialog dialog = new PromotionUAShareDialog(HiveActivity.getRecentActivity(), invitation.invite_message, invitation.invite_link, listener);
                        if (!TextUtils.isEmpty(invitation.invite_message) || !TextUtils.isEmpty(invitation.invite_link))
                            dialog.show();
                    }
                });
            }
        });
    }

    // ============ banner, badge, additional info ============

    public void getBannerInfo(Promotion.PromotionCampaignType campaignType, Promotion.PromotionBannerType bannerType, final Promotion.PromotionBannerInfoListener listener) {
        PromotionNetwork.getInstance().banner(campaignType, bannerType, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                PromotionNetwork.ResponseBanner banner = new PromotionNetwork.ResponseBanner(response == null ? null : response.content);
                final ResultAPI callbackResult;
                if (result.isFailure())
                    callbackResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, String.valueOf(result));
                else if (banner.result_code != 200)
                    callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, banner.result_message);
                else
                    callbackResult = new ResultAPI();
                // Only a full success passes on the server's banners; every failure gets an empty
                // list rather than null. A transport failure takes precedence over a bad
                // result_code.
                final ArrayList<Promotion.PromotionBanner> list = callbackResult.isSuccess() ? banner.bannerArrayList : new ArrayList<Promotion.PromotionBanner>();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoggerImpl.apiCallbackLog(Promotion.TAG, "getBannerInfo", callbackResult + ", " + list);
                        if (listener != null)
                            listener.onReceiveInfo(callbackResult, list);
                    }
                });
            }
        });
    }

    /**
     * A badge is new when it started after its target was last shown and has not expired
     * (expire 0: no badge, 1: never expires, n: seconds after startdate).
     */
    public void getBadgeInfo(final Promotion.PromotionBadgeInfoListener listener) {
        // The public call starts the two-step chain with NEWS and an empty list.
        getBadgeInfo(Promotion.PromotionWebviewType.NEWS, new ArrayList<Promotion.PromotionBadge>(), listener);
    }

    /** Asks for the news entries, then the notice entries, and answers with the badges of both. */
    private void getBadgeInfo(final Promotion.PromotionWebviewType type, final ArrayList<Promotion.PromotionBadge> badges, final Promotion.PromotionBadgeInfoListener listener) {
        // Chained requests: the NEWS callback starts the NOTICE request with the same list. Only
        // the NOTICE step, or a failure of either, answers the listener.
        PromotionNetwork.getInstance().apiInit("", type, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                final ResultAPI callbackResult;
                if (result.isFailure() || response == null) {
                    callbackResult = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, String.valueOf(result));
                } else {
                    PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                    if (responseInit.result_code != 200) {
                        callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, responseInit.result_message);
                    } else {
                        callbackResult = new ResultAPI();
                        // Seconds, to match startdate and expire.
                        long now = System.currentTimeMillis() / 1000;
                        for (PromotionNetwork.ResponseInit.WebviewInfo info : responseInit.webview_infos) {
                            // Each entry's target comes from its own type, not the request's.
                            // Types other than notice and news, entries without a badge and
                            // entries with expire 0 are skipped.
                            Promotion.PromotionBadgeTarget target = "notice".equals(info.type_webview) ? Promotion.PromotionBadgeTarget.NOTICE
                                    : "news".equals(info.type_webview) ? Promotion.PromotionBadgeTarget.NEWS : null;
                            if (target == null || info.badge == null || info.badge.expire == 0)
                                continue;
                            // For example, startdate 5,000 and expire 600 stay alive while now is
                            // below 5,600; expire 1 never ends. The cast keeps the sum in long.
                            boolean isAlive = info.badge.expire == 1 || now < (long) info.badge.startdate + info.badge.expire;
                            // A badge counts only if it started after its target was last opened
                            // through showPromotion.
                            if (isAlive && info.badge.startdate > PromotionBadgeManager.getTimeContentsRequested(target))
                                badges.add(new Promotion.PromotionBadge(target, info.content_key, info.badge.type_badge));
                        }
                    }
                }
                // A failed NEWS step answers at once, with an empty list, and never asks for
                // notices.
                if (callbackResult.isSuccess() && type == Promotion.PromotionWebviewType.NEWS) {
                    getBadgeInfo(Promotion.PromotionWebviewType.NOTICE, badges, listener);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoggerImpl.apiCallbackLog(Promotion.TAG, "getBadgeInfo", callbackResult + ", " + badges);
                        if (listener != null)
                            listener.onReceiveInfo(callbackResult, badges);
                    }
                });
            }
        });
    }

    public void setAdditionalInfo(String additionalInfo) {
        PromotionNetwork.setAdditionalInfo(additionalInfo);
    }

    public String getAddtionalInfo() {
        return PromotionNetwork.getAddtionalInfo();
    }

    // ============ engagement ============

    public void setEngagementListener(Promotion.EngagementListener listener) {
        engagementListener = listener;
    }

    public Promotion.EngagementListener getEngagementListener() {
        return engagementListener;
    }

    /**
     * Events wait until the game is ready and a user is signed in. The flag is refused while no
     * listener could hear the events.
     */
    public ResultAPI setEngagementReady(boolean isReady) {
        // Turning ready off is always accepted; either way the queue gets another pass.
        if (isReady && engagementListener == null)
            return new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.UserEngagementListenerNotSet, "EngagementListener is not set");
        isEngagementReady = isReady;
        processPendingEvents();
        return new ResultAPI();
    }

    /**
     * Clearing this stops new events from starting but not one already running.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
        processPendingEvents();
    }

    /**
     * Takes a valid engagement URI (scheme push, interwork, httpsrwork, intent or the app's
     * package; host hive or game) and runs it now or once ready. Returns false for any other URI,
     * which the caller keeps.
     */
    public boolean processURI(String uri) {
        // Returns false before anything is queued for an empty string, a failed validation, or a
        // hive host whose path matches no InterworkApi. A valid URI with any other host is queued
        // as a plain event.
        if (TextUtils.isEmpty(uri))
            return false;
        UserEngagementEvent event = new UserEngagementEvent(uri);
        if (event.getValidationResult() != UserEngagementEvent.ValidationResult.OK) {
            LoggerImpl.iB(Promotion.TAG, "[processURI] not an engagement URI (" + event.getValidationResult() + ") : " + uri);
            return false;
        }
        if ("hive".equals(event.getHost()) && InterworkApi.getInterworkApi(event.getPath()) == null) {
            LoggerImpl.wB(Promotion.TAG, "[processURI] unknown engagement api : " + uri);
            return false;
        }
        // Queued in arrival order; the pass posted next runs the head event if the gates allow.
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        processPendingEvents();
        return true;
    }

    private void processPendingEvents() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // One event per pass. Nothing starts while an event runs or a gate is closed, and
                // the event stays queued until a later pass is posted by resume, ready, login, a
                // new URI or finishEvent.
                if (isEngagementRunning || !isEngagementReady || !isLoggedIn)
                    return;
                UserEngagementEvent event;
                synchronized (pendingEvents) {
                    event = pendingEvents.poll();
                }
                if (event != null)
                    runEvent(event);
            }
        });
    }

    /**
     * Reports BEGIN, runs the job, reports START when it runs, END with its result and FINISH
     * when it is over, then takes the next pending event. While an event runs, its query
     * parameters go with the web requests (UserEngagementEvent.appendQueryParameters).
     */
    private void runEvent(final UserEngagementEvent event) {
        isEngagementRunning = true;
        // Set before the job starts so the web requests of this event carry its query parameters;
        // finishEvent clears it.
        UserEngagementEvent.setCurrentEvent(event);
        final JSONObject param = event.toJson();
        // Only the hive host maps to an interwork api; any other host becomes EVENT, and
        // IAP_UPDATED is the one api left for the last branch.
        final InterworkApi api = "hive".equals(event.getHost()) ? InterworkApi.getInterworkApi(event.getPath()) : null;
        final Promotion.EngagementEventType type = (api == null) ? Promotion.EngagementEventType.EVENT
                : (api == InterworkApi.SHOW_PROMOTION) ? Promotion.EngagementEventType.PROMOTION_VIEW
                : (api == InterworkApi.SHOW_OFFERWALL) ? Promotion.EngagementEventType.OFFERWALL_VIEW
                : (api == InterworkApi.CONSUME_COUPON) ? Promotion.EngagementEventType.COUPON
                : Promotion.EngagementEventType.IAP_UPDATED;
        // BEGIN is reported for every event before its job, with the event's query as JSON.
        onEngagement(new ResultAPI(), type, Promotion.EngagementEventState.BEGIN, param);

        if (type == Promotion.EngagementEventType.PROMOTION_VIEW || type == Promotion.EngagementEventType.OFFERWALL_VIEW) {
            Promotion.PromotionViewListener viewListener = new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType viewResultType) {
                    // Only OPENED and CLOSED matter; playback reports are ignored. CLOSED ends the
                    // event, including the early CLOSED of a duplicate call or a failed request,
                    // so the queue still moves on.
                    if (viewResultType == Promotion.PromotionViewResultType.OPENED) {
                        onEngagement(result, type, Promotion.EngagementEventState.START, param);
                    } else if (viewResultType == Promotion.PromotionViewResultType.CLOSED) {
                        onEngagement(result, type, Promotion.EngagementEventState.END, param);
                        finishEvent(type, param);
                    }
                }
            };
            if (type == Promotion.EngagementEventType.OFFERWALL_VIEW) {
                showOfferwall(viewListener);
            } else {
                // The query's type picks the view; when get finds none, NEWS is used. The view is
                // always forced.
                Promotion.PromotionWebviewType webviewType = Promotion.PromotionWebviewType.get(event.getHashMapQuery().get("type"));
                showPromotion(webviewType == null ? Promotion.PromotionWebviewType.NEWS : webviewType, true, viewListener);
            }
        } else if (type == Promotion.EngagementEventType.COUPON) {
            // START is reported before the consume request, so it comes first whatever the
            // coupon's outcome.
            onEngagement(new ResultAPI(), type, Promotion.EngagementEventState.START, param);
            new UserEngagementCoupon(event.getHashMapQuery().get("coupon"), new CouponListener() {
                @Override
                public void onCouponConsume(ResultAPI result, UserEngagementCoupon.CouponConsumeResult consumeResult, String message) {
                    try {
                        // A null consume result is written as JSON null. END and FINISH share this
                        // object, so both carry these fields.
                        param.put("couponConsumeResult", consumeResult == null ? JSONObject.NULL : consumeResult.name());
                        param.put("message", message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onEngagement(result, type, Promotion.EngagementEventState.END, param);
                    // Only a successful call with a Success result finishes at once, without a
                    // popup.
                    if (result.isSuccess() && consumeResult == UserEngagementCoupon.CouponConsumeResult.Success) {
                        finishEvent(type, param);
                        return;
                    }
                    // A failed coupon is shown to the user; the event ends when the popup closes.
                    new EngagementErrorDialog(HiveActivity.getRecentActivity(), new EngagementErrorDialog.EngagementErrorDialogListener() {
                        @Override
                        public void onClose() {
                            finishEvent(type, param);
                        }
                    }).show();
                }
            }).consume();
        } else {
            // EVENT and IAP_UPDATED have no job here, so they report START, END and FINISH in one
            // go.
            onEngagement(new ResultAPI(), type, Promotion.EngagementEventState.START, param);
            onEngagement(new ResultAPI(), type, Promotion.EngagementEventState.END, param);
            finishEvent(type, param);
        }
    }

    /**
     * The only step that clears isEngagementRunning and the current event; the next pending event
     * starts only after it runs.
     */
    private void finishEvent(Promotion.EngagementEventType type, JSONObject param) {
        onEngagement(new ResultAPI(), type, Promotion.EngagementEventState.FINISH, param);
        UserEngagementEvent.setCurrentEvent(null);
        isEngagementRunning = false;
        processPendingEvents();
    }

    /**
     * Reports reach the listener on the calling thread, unlike onPromotionView, which posts; each
     * one is logged first.
     */
    private void onEngagement(ResultAPI result, Promotion.EngagementEventType type, Promotion.EngagementEventState state, JSONObject param) {
        LoggerImpl.apiCallbackLog(Promotion.TAG, "onEngagement", result + ", " + type + ", " + state + ", " + param);
        if (engagementListener != null)
            engagementListener.onEngagement(result, type, state, param);
    }
}
