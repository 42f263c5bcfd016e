/*
 * An activity that shows one dialog chosen by its launching intent's action string, binding each
 * dialog to a listener taken from a singleton such as AuthV4Impl, AuthImpl, SocialHiveImpl,
 * PromotionImpl or ProviderHiveImpl. The launch happens once, from onCreate, and the dialog it
 * creates is kept in runningDialog so onDestroy can tear it down. Lifecycle, result, permission
 * and configuration callbacks are forwarded to static hooks on HiveActivity. The newest instance
 * is published through a static field. onCreate reads HiveActivity.getRecentActivity(), so a
 * HiveActivity must already be recorded there before this activity starts.
 */
package com.galvivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.Provider.ProviderHiveImpl;
import com.galvivo.impl.SocialHiveImpl;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.helper.AuthV4HelperConflictDialog;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.social.SocialDialog;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class HiveInternalActivity extends FragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance finishing late cannot erase a newer one.
     */
    private static Activity recentActivity;

    public static Activity getRecentActivity() {
        return recentActivity;
    }

    /**
     * Typed as Object because the dialogs share no common type here; onDestroy picks the teardown
     * by instanceof. It stays null when the intent action matches no branch.
     */
    private Object runningDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LoggerImpl.v("HiveInternalActivity onCreate - " + hashCode() + "\nAction : " + getIntent().getAction());
        // Below API 16 the window is made fullscreen through window flags; on API 19 and later,
        // onWindowFocusChanged hides the system bars instead.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Only the keep-screen-on bit is copied from the host window: if the host's flags include
        // FLAG_KEEP_SCREEN_ON, the AND yields that flag, otherwise it yields 0 and addFlags(0)
        // changes nothing. This throws if no HiveActivity is recorded.
        WindowManager.LayoutParams lp = HiveActivity.getRecentActivity().getWindow().getAttributes();
        getWindow().addFlags(lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // The instance is published before intentLaunch, so it is already visible through
        // getRecentActivity while the dialog is being built.
        recentActivity = this;
        intentLaunch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared HiveActivity hook runs after the framework's own onResume, and onPause
        // follows the same order.
        HiveActivity.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HiveActivity.onPause(this);
    }

    @Override
    protected void onDestroy() {
        LoggerImpl.v("HiveInternalActivity onDestroy - " + hashCode());
        super.onDestroy();
        if (recentActivity == this) {
            recentActivity = null;
        }
        // The promotion, web view and social dialogs get their own onDestroy, while the conflict
        // and login-center dialogs are only dismissed.
        if (runningDialog instanceof PromotionDialog) {
            ((PromotionDialog)runningDialog).onDestroy();
        } else if (runningDialog instanceof AuthV4WebViewDialog) {
            ((AuthV4WebViewDialog)runningDialog).onDestroy();
        } else if (runningDialog instanceof SocialDialog) {
            ((SocialDialog)runningDialog).onDestroy();
        } else if (runningDialog instanceof AuthV4HelperConflictDialog) {
            ((AuthV4HelperConflictDialog)runningDialog).dismiss();
        } else if (runningDialog instanceof LoginCenterSelectDialog) {
            ((LoginCenterSelectDialog)runningDialog).dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is first passed through HiveActivity.attachBaseContext, and the result
        // is what the framework stores.
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase));
    }

    /**
     * Each action is compared as "literal".equals(action), so a null action matches nothing, and
     * an unmatched action shows no dialog. Every branch stores the dialog in runningDialog before
     * showing it.
     */
    private void intentLaunch() {
        Intent intent = getIntent();
        if ("AuthV4AgreementDialog".equals(intent.getAction())) {
            // Raw cast of the serialized extra, which the class-level unchecked suppression
            // covers; a missing extra passes null to the dialog.
            ArrayList agreementList = (ArrayList)intent.getSerializableExtra("agreementList");

            AuthV4AgreementDialog dialog = new AuthV4AgreementDialog(
                    this,
                    agreementList,
                    AuthV4Impl.getInstance().authV4AgreementDialogListener);
            runningDialog = dialog;
            dialog.show();
        } else if ("AuthV4WebViewDialogShowProfile".equals(intent.getAction())) {
            // The three web-view actions share one builder and differ only in which listener
            // receives the outcome.
            AuthV4WebViewDialogLaunch(intent, AuthV4Impl.getInstance().showProfileListener);
        } else if ("AuthV4WebViewDialogCheckGDPRAgreement".equals(intent.getAction())) {
            AuthV4WebViewDialogLaunch(intent, AuthV4Impl.getInstance().checkGDPRAgreementListener);
        } else if ("AuthV4WebViewDialogHiveLogin".equals(intent.getAction())) {
            AuthV4WebViewDialogLaunch(intent, ProviderHiveImpl.getInstance().loginListener);
        } else if ("AuthV4ShowCafe".equals(intent.getAction())) {
            // The cafe, inquiry and Hive-dialog actions likewise share SocialDialogLaunch,
            // differing only in the listener.
            SocialDialogLaunch(intent, AuthV4Impl.getInstance().showCafeListener);
        } else if ("AuthV4Inquiry".equals(intent.getAction())) {
            SocialDialogLaunch(intent, AuthV4Impl.getInstance().showInquiryListener);
        } else if ("ShowHiveDialog".equals(intent.getAction())) {
            SocialDialogLaunch(intent, SocialHiveImpl.getInstance().showHiveDialogListener);
        } else if ("SocialHiveLogin".equals(intent.getAction())) {
            SocialDialog dialog = SocialDialog.loginHive(this, AuthImpl.getInstance().socialLoginHiveListener);
            runningDialog = dialog;
            dialog.show();
        } else if ("SocialHiveLogout".equals(intent.getAction())) {
            SocialDialog dialog = SocialDialog.logoutHive(this, AuthImpl.getInstance().socialLogoutHiveListener);
            runningDialog = dialog;
            dialog.show();
        } else if ("PromotionDialog".equals(intent.getAction())) {
            com.galvivo.impl.promotion.PromotionDialog dialog = new PromotionDialog(this);
            // The dialog is registered with PromotionImpl before it is shown, and the init
            // response is rebuilt from the string carried in the extra.
            PromotionImpl.getInstance().setPromotionDialog(dialog);
            PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(intent.getStringExtra("responseInit"));
            runningDialog = dialog;
            // bShowAlways defaults to false when the extra is absent.
            dialog.show(responseInit, intent.getBooleanExtra("bShowAlways", false), PromotionImpl.getInstance().mPromotionDialogListener);
        } else if ("PromotionOfferwall".equals(intent.getAction())) {
            com.galvivo.impl.promotion.PromotionDialog dialog = new PromotionDialog(this);
            // Same flow as PromotionDialog, but registered as the offerwall dialog and reporting
            // to the offerwall listener.
            PromotionImpl.getInstance().setPromotionOfferwallDialog(dialog);
            PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(intent.getStringExtra("responseInit"));
            runningDialog = dialog;
            dialog.show(responseInit, intent.getBooleanExtra("bShowAlways", false), PromotionImpl.getInstance().mPromotionDialogOfferwallListener);
        } else if("TermsDialogV1".equals(intent.getAction())) {
            TermsDialog dialog = new TermsDialog();
            String reviewUrl = intent.getStringExtra("reviewUrl");
            // A null or empty reviewUrl is normalized to the empty string before it reaches the
            // dialog.
            dialog.setUrl(TextUtils.isEmpty(reviewUrl) ? "" : reviewUrl);
            dialog.setOnDismissListener(AuthImpl.getInstance().showTermsDialogListener);
            runningDialog = dialog;
            // TermsDialog is a fragment dialog, shown through the support fragment manager with
            // the action name as its tag; the V4 branch differs only in tag and listener.
            dialog.show(getSupportFragmentManager(), "TermsDialogV1");
        } else if("TermsDialogV4".equals(intent.getAction())) {
            TermsDialog dialog = new TermsDialog();
            String reviewUrl = intent.getStringExtra("reviewUrl");
            dialog.setUrl(TextUtils.isEmpty(reviewUrl) ? "" : reviewUrl);
            dialog.setOnDismissListener(AuthV4Impl.getInstance().showTermsDialogListener);
            runningDialog = dialog;
            dialog.show(getSupportFragmentManager(), "TermsDialogV4");
        } else if ("AuthLoginCenterSelectDialog".equals(intent.getAction())) {
            // Absent extras reach the dialog as null.
            LoginCenterSelectDialog dialog = new LoginCenterSelectDialog(this, intent.getStringExtra("recentSelectAccountUrl"), intent.getStringExtra("postData"), AuthImpl.getInstance().loginCenterSelectDialogListener);
            runningDialog = dialog;
            dialog.show();
        }
    }

    private void AuthV4WebViewDialogLaunch(Intent intent, AuthV4WebViewDialog.AuthV4WebViewDialogListener listener) {
        // closeButtonType is cast from a serialized extra, so a missing extra yields null rather
        // than a default type.
        AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(
                this,
                intent.getStringExtra("url"),
                intent.getStringExtra("postData"),
                intent.getStringExtra("scheme"),
                intent.getStringExtra("host"),
                (AuthV4WebViewDialog.CloseButtonType)intent.getSerializableExtra("closeButtonType"),
                listener);
        runningDialog = dialog;
        dialog.show();
    }

    private void SocialDialogLaunch(Intent intent, SocialHive.ShowHiveDialogListener listener) {
        SocialDialog dialog = new SocialDialog(
                this,
                intent.getStringExtra("url"),
                intent.getBooleanExtra("shouldShow", false),
                listener);
        runningDialog = dialog;
        dialog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On API 19 and later, each time the window gains focus while a view holds focus, sticky
        // immersive mode is applied, hiding both status and navigation bars. The null check skips
        // the call when nothing is focused.
        if (Build.VERSION.SDK_INT >= 19 && (hasFocus && getCurrentFocus() != null)) {
            getCurrentFocus().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoggerImpl.v("HiveInternalActivity run onActivityResult");
        // The result is forwarded to HiveActivity after the framework's own handling.
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Unlike the other hooks, the configuration change reaches HiveActivity before the
        // framework's own handling.
        HiveActivity.onConfigurationChanged(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        LoggerImpl.v("HiveInternalActivity finish - " + hashCode());
        // finish is logged with the instance hash so it can be matched with the onCreate and
        // onDestroy logs.
        super.finish();

        // 액티비티 닫을 때 페이드 아웃 애니메이션 제거
        overridePendingTransition(0, 0);
    }
}
