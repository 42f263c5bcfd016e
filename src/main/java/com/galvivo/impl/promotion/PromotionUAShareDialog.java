/*
 * Full-screen translucent dialog that lets the user share an invite message and link. When the
 * dialog is created, init asks the package manager which launcher apps are installed and builds a
 * queue of matching share targets, always adding URL copy and SMS. It then inflates one button per
 * target into up to three rows, choosing the row size from the tablet and portrait resource flags.
 * Clicks are dispatched by type to a send intent, a Facebook share dialog, a clipboard copy or an
 * SMS intent. The constructor reports failure when there is nothing to share, and the dismiss
 * listener reports a default result when the dialog closes.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Resource;
import com.galvivo.base.ShadowLayout;

import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class PromotionUAShareDialog extends Dialog implements View.OnClickListener {
    private static final int REQUEST_CODE_SEND_TEXT = 1626;
    private static final int REQUEST_CODE_SEND_SMS = 1627;

    Activity activity;

    /**
     * Filled by init and drained by its button loop, so the queue is empty once the dialog has
     * been built.
     */
    Queue<PromotionUAShareDialog.SnsType>      snsTypeQueue         = null;
    String      inviteMessage       = null;
    String      inviteLink          = null;
    boolean     isShowing           = false;

    public PromotionUAShareDialog(Activity activity, String message, String link, final Promotion.PromotionShareListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        this.activity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false); // 바깥 레이어 클릭시 안닫히게
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // Dims the content behind the transparent window to 80 percent, which only works together
        // with FLAG_DIM_BEHIND set above.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        inviteMessage = message;
        inviteLink = link;
        // When both the message and the link are empty, failure is reported at once and the
        // constructor returns before the dismiss listener is attached. Closing such a dialog
        // therefore sends no further result.
        if(TextUtils.isEmpty(inviteMessage) && TextUtils.isEmpty(inviteLink)){
            if(listener != null)
                listener.onPromotionShare(new ResultAPI(-1, ResultAPI.Code.PromotionShareFailed));
            return;
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
                if(listener != null)
                    listener.onPromotionShare(new ResultAPI());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views are built here rather than in the constructor, so the installed-app scan and
        // the layout run each time the dialog is created.
        init();
    }

    private void init()
    {
        snsTypeQueue = getInstallSNSAppList();

        // The size is captured before the loop because each remove() in the loop shrinks the
        // queue. The value is between 2 and 8, since URL and SMS are always present.
        int type_size = snsTypeQueue.size();

        int id_line_space  = 0;

        // Both flags are looked up by resource name. If either bool resource is missing, the
        // lookup id is 0 and getBoolean throws Resources.NotFoundException.
        boolean is_tablet = activity.getResources().getBoolean(activity.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", activity.getPackageName()));
        boolean is_portrait = activity.getResources().getBoolean(activity.getResources().getIdentifier("com_galvivo_sdk_is_portrait", "bool", activity.getPackageName()));

        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"));

        ConstraintLayout root = (ConstraintLayout) findViewById(Resource.getViewId(activity, "promotion_ua_root"));

        TextView share = (TextView) findViewById(Resource.getViewId(activity,"promotion_ua_share_textview_share"));
        share.setText(Resource.getString("hive_promotion_share_title"));

        RelativeLayout close_btn = (RelativeLayout) findViewById(Resource.getViewId(activity,"promotion_ua_share_btn_close"));
        close_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dismiss();
            }
        });

        LinearLayout line1 = ((LinearLayout)findViewById(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row1")));
        // The rows are cleared so that only buttons added below appear in them.
        line1.removeAllViews();
        LinearLayout line2 = ((LinearLayout)findViewById(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row2")));
        line2.removeAllViews();
        LinearLayout line3 = ((LinearLayout)findViewById(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row3")));
        line3.removeAllViews();

        for(int i = 0; i < type_size; i++)
        {
            ShadowLayout layout = (ShadowLayout) View.inflate(activity, activity.getResources().getIdentifier("promotion_ua_dialog_btn", "layout", activity.getPackageName()), null);
            PromotionUAShareButton btn = (PromotionUAShareButton) layout.findViewById(Resource.getViewId(activity,"promotion_ua_share_button"));
            // The PriorityQueue orders SnsType by enum ordinal, so buttons come out in declaration
            // order whatever the insertion order. For example, with LINE and WECHAT installed the
            // order is LINE, WECHAT, URL, SMS.
            btn.setButtonSNSType(snsTypeQueue.remove());
            btn.setOnClickListener(this);

            int maxButtonPerRow;
            // Rows hold 3 buttons on a phone in portrait, 5 on a phone in landscape and 4 on a
            // tablet. With the maximum of 8 buttons, portrait fills indices 0-2, 3-5 and 6-7
            // across all three rows, while the other cases use only two rows. Rows 2 and 3 are
            // made visible only when they receive a button.
            if(!is_tablet)
            {
                if(is_portrait)
                {
                    maxButtonPerRow = 3;

                    if(i >= (maxButtonPerRow*2))
                    {
                        line3.addView(layout);
                        line3.setVisibility(View.VISIBLE);
                    }
                    else if(i >= maxButtonPerRow)
                    {
                        line2.addView(layout);
                        line2.setVisibility(View.VISIBLE);
                    }
                    else if(i < maxButtonPerRow)
                    {
                        line1.addView(layout);
                    }
                }
                else
                {
                    maxButtonPerRow = 5;

                    if(i >= maxButtonPerRow)
                    {
                        line2.addView(layout);
                        line2.setVisibility(View.VISIBLE);
                    }
                    else if(i < maxButtonPerRow)
                    {
                        line1.addView(layout);
                    }
                }
            }
            else
            {
                maxButtonPerRow = 4;

                if(i >= maxButtonPerRow)
                {
                    line2.addView(layout);
                    line2.setVisibility(View.VISIBLE);
                }
                else if(i < maxButtonPerRow)
                {
                    line1.addView(layout);
                }
            }

            // This must come after addView, because the layout was inflated with a null root and
            // only gets LinearLayout params once it is added to a row.
            LinearLayout.LayoutParams lp_layout_btn = (LinearLayout.LayoutParams) layout.getLayoutParams();

            // With three or more buttons, every button except the first in its row gets a left
            // margin. For example, in portrait i=4 gives 4%3=1 and gets the margin, while i=3 does
            // not. Fewer than three means exactly URL and SMS, so only i=1 gets the two-button
            // margin.
            if(type_size >= 3){

                if(i % maxButtonPerRow != 0){

                    //행의 첫 버튼을 제외하고 왼쪽 여백 적용
                    int id = activity.getResources().getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", activity.getPackageName());

                    if(id > 0)
                        lp_layout_btn.setMargins(activity.getResources().getDimensionPixelSize(id), 0, 0, 0);
                }
            }
            else if(type_size < 3){
                if(i % 2 != 0){
                    int id = activity.getResources().getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", activity.getPackageName());

                    if(id > 0)
                        lp_layout_btn.setMargins(activity.getResources().getDimensionPixelSize(id), 0, 0, 0);
                }
            }
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();

        int id = activity.getResources().getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", activity.getPackageName());

        // If this dimension is missing, the row spacing stays 0.
        if(id > 0)
            id_line_space = activity.getResources().getDimensionPixelSize(id);

        if(type_size >= 3){
            //3개 이상일 경우 버튼 영역의 여백 설정
            id = activity.getResources().getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", activity.getPackageName());

            if(id > 0)
                setBottomBodyMargin(id_line_space, activity.getResources().getDimensionPixelSize(id));
        }

        // Popup width is chosen by button count. Phones with 5 or more buttons use the five-button
        // width. Any other case with 4 or more buttons, including tablets with more, uses the
        // four-button width, and otherwise the layout width is kept. For example, a tablet with 6
        // buttons uses the four-button width.
        if(type_size >= 5 && !is_tablet){

            id = activity.getResources().getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", activity.getPackageName());

            if(id > 0)
                lp.width = activity.getResources().getDimensionPixelSize(id);
        }
        else if(type_size >= 4)
        {
            id = activity.getResources().getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", activity.getPackageName());

            if(id > 0)
                lp.width = activity.getResources().getDimensionPixelSize(id);
        }
    }

    /**
     * Applies left_space to all three rows. Rows 2 and 3 also get line_space as their top margin,
     * while row 1 gets 0 so that it stays flush with the area above.
     */
    private void setBottomBodyMargin(int line_space, int left_space)
    {
        for(int i = 1; i < 4; i++)
        {
            LinearLayout layout = (LinearLayout)findViewById(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row"+ i));

            ((LinearLayout.LayoutParams)layout.getLayoutParams()).setMargins(left_space, i == 1 ? 0 : line_space, 0, 0);
        }
    }

    /**
     * Scans launcher activities and matches each package name against the app package values of
     * SnsType. The boolean flags collapse several launcher activities from one package into a
     * single entry.
     */
    private Queue<SnsType> getInstallSNSAppList() {

        Queue<SnsType> typeList = new PriorityQueue<>();

        Boolean kakao = false;
        Boolean line = false;
        Boolean facebook = false;
        Boolean whatsapp = false;
        Boolean messenger = false;
        Boolean wechat = false;

        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : list) {

            ActivityInfo ai = resolveInfo.activityInfo;
            if (ai != null && !TextUtils.isEmpty(ai.packageName)) {
                if(SnsType.KAKAO.getValue().equals(ai.packageName)){
                    kakao = true;
                }
                else if(SnsType.LINE.getValue().equals(ai.packageName)){
                    line = true;
                }
                else if(SnsType.FACEBOOK.getValue().equals(ai.packageName)){
                    facebook = true;
                }
                else if(SnsType.WHATSAPP.getValue().equals(ai.packageName)){
                    whatsapp = true;
                }
                else if(SnsType.MESSENGER.getValue().equals(ai.packageName)){
                    messenger = true;
                }
                else if(SnsType.WECHAT.getValue().equals(ai.packageName)){
                    wechat = true;
                }
            }
        }

        if(kakao)
            typeList.add(SnsType.KAKAO);

        if(line)
            typeList.add(SnsType.LINE);

        if(facebook)
            typeList.add(SnsType.FACEBOOK);

        if(whatsapp)
            typeList.add(SnsType.WHATSAPP);

        if(messenger)
            typeList.add(SnsType.MESSENGER);

        if(wechat)
            typeList.add(SnsType.WECHAT);

        typeList.add(SnsType.URL);
        typeList.add(SnsType.SMS);

        return typeList;
    }

    @Override
    public void onClick(View view) {

        // The cast holds because this listener is only registered on the PromotionUAShareButton
        // instances created in init.
        PromotionUAShareButton btn = ((PromotionUAShareButton)view);

        SnsType type = btn.getButtonSNSType();

        switch(type){
            case KAKAO:
            case LINE:
            case WHATSAPP:
            case MESSENGER:
            case WECHAT:
                sendText(type);
                break;
            case FACEBOOK:
                shareFacebook();
                break;
            case URL:
                copyClipBoard();
                break;
            case SMS:
                sendSms();
                break;
        }
    }

    /**
     * Joins the message and the link with a newline when both are present. For example, "Hi" and
     * "L" give "Hi\nL", a link alone gives the link, and when both are empty the result is null.
     */
    private String getInviteString(){
        String ret = null;

        if(!TextUtils.isEmpty(inviteMessage))
            ret = inviteMessage;

        if(!TextUtils.isEmpty(inviteLink))
            ret = !TextUtils.isEmpty(ret) ? ret + "\n" + inviteLink : inviteLink;
        return ret;
    }

    private void sendText(SnsType type){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString());
        intent.setType("text/plain");

        // Only messaging-app types reach this method, so the value is a real package name and the
        // chooser is limited to that app.
        String packageName = type.getValue();

        if(!TextUtils.isEmpty(packageName))
            intent.setPackage(packageName);

        String title = Resource.getString("hive_promotion_share_selectapp");

        // Started from HiveActivity's recent activity rather than from the activity field, with
        // REQUEST_CODE_SEND_TEXT as the request code.
        HiveActivity.getRecentActivity().startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE_SEND_TEXT);
    }

    private void shareFacebook(){
        // Nothing happens when the Facebook share dialog cannot show link content. The message is
        // used as the hashtag and the link as the content URL.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareDialog shareDialog = new ShareDialog(HiveActivity.getRecentActivity());
            ShareHashtag hashtag = new ShareHashtag.Builder()
                    .setHashtag(this.inviteMessage)
                    .build();

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setShareHashtag(hashtag)
                    .setContentUrl(Uri.parse(this.inviteLink))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    private void copyClipBoard(){
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData temp = ClipData.newPlainText("label", getInviteString());
        clipboard.setPrimaryClip(temp);

        String toast = Resource.getString("hive_promotion_share_clipboard");
        Toast.makeText(activity, toast , Toast.LENGTH_SHORT).show();
    }

    private void sendSms() {
        Intent intent_sms = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "sms:" URI limits the handlers to SMS apps. The text goes in
        // the "sms_body" extra.
        intent_sms.setData(Uri.parse("sms:"));
        intent_sms.putExtra("sms_body", getInviteString());
        HiveActivity.getRecentActivity().startActivityForResult(intent_sms, REQUEST_CODE_SEND_SMS);
    }

    public enum SnsType {
        /**
         * App types carry their package name, which is used both for install detection and as the
         * send target. URL and SMS carry plain markers that do not match any package.
         */
        KAKAO("com.kakao.talk"),
        LINE("jp.naver.line.android"),
        FACEBOOK("com.facebook.katana"),
        WHATSAPP("com.whatsapp"),
        MESSENGER("com.facebook.orca"),
        WECHAT("com.tencent.mm"),
        URL("URL"),
        SMS("SMS");

        private String type;

        private SnsType(String type){
            this.type = type;
        }

        public String getValue(){
            return type;
        }

        /**
         * Returns the first type whose value equals _type and falls back to URL when none matches.
         * _type must be non-null, because equals is called on it.
         */
        public static SnsType getEnum(String _type){
            for(SnsType type: SnsType.values()){
                if(_type.equals(type.getValue())){
                    return type;
                }
            }

            return SnsType.URL;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
