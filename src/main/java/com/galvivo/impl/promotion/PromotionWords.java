/*
 * Returns the localized banner text for the promotion custom-size view; the context argument is
 * not read.
 */
package com.galvivo.impl.promotion;

import android.content.Context;

import com.galvivo.base.Resource;

public class PromotionWords {

    public static String getTextForCustomSizeView(final Context context) {
        String msg = Resource.getString("hive_promotion_style_banner");
        return msg;
    }
}
