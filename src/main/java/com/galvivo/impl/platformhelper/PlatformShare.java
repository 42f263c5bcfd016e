/*
 * Holds the data for a share request: a type code plus a subject, text and media paths kept in a
 * map under the DATA_ key constants. Each getter casts the stored value back to its type and
 * returns null if that field was never set.
 */
package com.galvivo.impl.platformhelper;

import java.util.HashMap;
import java.util.Map;

public class PlatformShare {

    /**
     * Values meant for setShareType; the default field value 0 matches neither of them.
     */
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_MEDIA = 2;

    public static final String SHARE_TYPE = "shareType";
    public static final String DATA_SUBJECT = "shareSubject";
    public static final String DATA_TEXT = "shareText";
    public static final String DATA_MEDIA = "shareMedia";

    private int shareType;
    /**
     * Each setter puts its value under its own key, so setting a field again replaces the earlier
     * value.
     */
    private Map<String, Object> shareData = new HashMap<String, Object>();

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getShareType() {
        return shareType;
    }

    public void setSubject(String subject) {
        shareData.put(DATA_SUBJECT, subject);
    }

    public String getSubject() {
        // The cast matches what setSubject stores, since no other setter writes this key.
        return (String) shareData.get(DATA_SUBJECT);
    }

    public void setText(String text) {
        shareData.put(DATA_TEXT, text);
    }

    public String getText() {
        return (String) shareData.get(DATA_TEXT);
    }

    public void setMedia(String[] media) {
        // The array reference itself is stored, so later changes to the caller's array show
        // through getMedia.
        shareData.put(DATA_MEDIA, media);
    }

    public String[] getMedia() {
        return (String[]) shareData.get(DATA_MEDIA);
    }

}
