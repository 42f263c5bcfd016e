/*
 * Records, per promotion badge target, the epoch second at which that target's contents were last
 * requested, and reads it back. Both public methods load the shared Property store from the
 * configuration context first if it is not loaded yet. memorizeContentsRequest then writes the
 * timestamp under the target's promotion key, persists the store and logs the elapsed time for the
 * NEWS and NOTICE targets.
 */
package com.galvivo.impl.promotion;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

/**
 * This contains methods which make it possible to deal with information about badges on promotion UI
 *
 */
public class PromotionBadgeManager {
    public static void memorizeContentsRequest(Promotion.PromotionBadgeTarget promotionBadgeState) {
        // Stored in seconds, not milliseconds, so it can be subtracted directly from another
        // seconds timestamp read back through getTimeContentsRequested.
        long nowTsSeconds = System.currentTimeMillis() / 1000;

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String keyPrefix = promotionBadgeState.getPromotionKey();
        String key = keyPrefix;
        String value = String.valueOf(nowTsSeconds);

        // Each call overwrites the value, so only the latest request time per target is kept;
        // writeProperties below persists it.
        Property.getInstance().setValue(key, value);

        LoggerImpl.iB(Promotion.TAG, "[BadgeManager::memorize..()] key : " + key + ", value : " + value);

        Property.getInstance().writeProperties(Configuration.getContext());

        printTimeContentsRequested();
    }

    public static long getTimeContentsRequested(Promotion.PromotionBadgeTarget promotionBadgeState) {
        long timeContentsRequested = 0;

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        try {
            String key = promotionBadgeState.getPromotionKey();

            String value = Property.getInstance().getValue(key);
            // A missing key leaves the result at 0, the same value returned when the stored text
            // is not a number, so callers cannot tell the two cases apart.
            if (value != null) {
                timeContentsRequested = Long.valueOf(value);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return timeContentsRequested;
    }

    private static void printTimeContentsRequested() {

        long nowTsSeconds = System.currentTimeMillis() / 1000;

        LoggerImpl.iB(Promotion.TAG, "[BadgeManager::printTimeContentsRequested()] : ");
        LoggerImpl.iB(Promotion.TAG, ":: Let's check the time contents has requested. \n:: Now : " + nowTsSeconds);

        long timeContentsRequestedNews = getTimeContentsRequested(Promotion.PromotionBadgeTarget.NEWS);
        long timeContentsRequestedNotice = getTimeContentsRequested(Promotion.PromotionBadgeTarget.NOTICE);

        // Each unit is the full elapsed span, not a remainder: 3700 seconds logs as 1 h 61 m 3700
        // s. A target never memorized reads as 0, so its span equals the current epoch second.
        LoggerImpl.iB(Promotion.TAG, ":: [timeContentsRequestedNews] was called at " + timeContentsRequestedNews + " and is " + (nowTsSeconds - timeContentsRequestedNews)/3600 + " h " + (nowTsSeconds - timeContentsRequestedNews)/60 + " m " + (nowTsSeconds - timeContentsRequestedNews) + " s before.");
        LoggerImpl.iB(Promotion.TAG, ":: [timeContentsRequestedNotice] was called at " + timeContentsRequestedNotice + " and is " + (nowTsSeconds - timeContentsRequestedNotice)/3600 + " h " + (nowTsSeconds - timeContentsRequestedNotice)/60 + " m " + (nowTsSeconds - timeContentsRequestedNotice) + " s before.");
    }
}
