package com.galvivo.impl.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages shown so far under each noticeID, for pushes that group their messages into one
 * notification (buckettype 1); kept in memory until a push is opened.
 */
public class MsgsOfNoticeID {
    private static final Map<Integer, List<String>> msgs = new HashMap<>();

    /**
     * Adds msg to the notice's lines and returns the newest bucketSize lines, newest first.
     */
    public static synchronized List<String> addMsg(int noticeID, String msg, int bucketSize) {
        List<String> lines = msgs.get(noticeID);
        if (lines == null) {
            lines = new ArrayList<>();
            msgs.put(noticeID, lines);
        }
        lines.add(0, msg);
        while (lines.size() > Math.max(1, bucketSize)) {
            lines.remove(lines.size() - 1);
        }
        return new ArrayList<>(lines);
    }

    public static synchronized void clearAllMsgs(Context context) {
        msgs.clear();
    }
}
