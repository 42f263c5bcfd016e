/*
 * An image button that remembers which share target it stands for and shows the matching icon.
 * setButtonSNSType stores the type and resolves a drawable by resource name through the shared
 * Resource helper. The share dialog later reads the type back with getButtonSNSType when the
 * button is clicked.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.galvivo.base.Resource;

public class PromotionUAShareButton extends AppCompatImageButton {

    /**
     * Kept from whichever constructor ran so that getSNSDrawable can look up drawables by name.
     */
    Context context;
    PromotionUAShareDialog.SnsType type;

    public PromotionUAShareButton(Context context) {
        super(context);

        this.context = context;
    }

    public PromotionUAShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public PromotionUAShareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
    }
    /**
     * Until this is called, getButtonSNSType returns null. A null type makes the switch in
     * getSNSDrawable throw a NullPointerException.
     */
    public void setButtonSNSType(PromotionUAShareDialog.SnsType type){
        this.type = type;


        setImageDrawable(getSNSDrawable(this.type));
    }
    public PromotionUAShareDialog.SnsType getButtonSNSType(){
        return this.type;
    }
    /**
     * Maps each type to a drawable resource name. id starts at -1, and a drawable is returned only
     * when the lookup yields a positive id, so a missing resource leads to null.
     * setImageDrawable(null) then leaves the button without an image.
     */
    private Drawable getSNSDrawable(PromotionUAShareDialog.SnsType buttonSNSType) {

        int id = -1;
        switch(buttonSNSType){
            case KAKAO:
                id = Resource.getDrawableId(context, "promotion_ua_share_btn_kakao");
                break;
            case LINE:
                id = Resource.getDrawableId(context, "promotion_ua_share_btn_line");
                break;
            case FACEBOOK:
                id =  Resource.getDrawableId(context, "promotion_ua_share_btn_facebook");
                break;
            case WHATSAPP:
                id =  Resource.getDrawableId(context, "promotion_ua_share_btn_whatsapp");
                break;
            case MESSENGER:
                id = Resource.getDrawableId(context, "promotion_ua_share_btn_messenger");
                break;
            case WECHAT:
                id = Resource.getDrawableId(context, "promotion_ua_share_btn_wechat");
                break;
            case URL:
                id = Resource.getDrawableId(context, "promotion_ua_share_btn_url");
                break;
            case SMS:
                id = Resource.getDrawableId(context, "promotion_ua_share_btn_sms");
                break;
        }
        return id > 0 ? ContextCompat.getDrawable(context, id) : null;
    }
}
