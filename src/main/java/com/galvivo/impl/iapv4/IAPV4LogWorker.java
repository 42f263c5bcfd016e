/*
 * Drains the queue of pending purchase logs held by IAPV4LogSender on a background thread, posting
 * each entry's stored JSON to its stored URL. work() starts at most one drain at a time. The
 * isIdle flag is read and set under the worker's monitor, so calls made while a drain runs are
 * turned away. Entries whose HTTP call fails, or whose reply does not parse as a successful
 * Response, are collected and offered back to the sender in one batch after the queue is empty.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;

class IAPV4LogWorker {
    private boolean isIdle = true;
    /**
     * Captured at construction and used only to tag log lines, so the lines of one worker instance
     * can be told apart.
     */
    private int hashCode = hashCode();

    synchronized void work() {
        if (isIdle == false) {
            LoggerImpl.dB(null, "[IAPV4LogWorker](" + hashCode + ") is working");
            return;
        }

        LoggerImpl.vB(null, "[IAPV4LogWorker](" + hashCode + ") work!");

        // Set before the thread starts, still under the monitor, so a second work() call arriving
        // at once sees the worker busy.
        isIdle = false;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                ArrayList<IAPV4LogRequestData> failedLog = new ArrayList<IAPV4LogRequestData>();
                // Failed entries go to a local list instead of straight back into the queue, so
                // one pass never retries the same entry and the loop ends once the queue is empty.
                while (IAPV4LogSender.getInstance().peek() != null) {
                    IAPV4LogRequestData data = IAPV4LogSender.getInstance().poll();
                    HttpClient httpClient = new HttpClient(data.getUrl());
                    HttpClient.HttpClientResponse response = httpClient.requestHttp(data.getOriginalJson(), null);
                    if (response.resultApi.isFailure()) {
                        failedLog.add(data);
                        continue;
                    }

                    IAPV4Network.Response apiResponse = new IAPV4Network.Response(response.content);
                    if (apiResponse.isSuccess() == false) {
                        failedLog.add(data);
                    }
                }

                if (failedLog.size() > 0) {
                    IAPV4LogSender.getInstance().offer(failedLog);
                }
                // Written under the monitor, so a work() call after this line sees the worker idle.
                synchronized (IAPV4LogWorker.this) {
                    isIdle = true;
                }
                // A log queued after the empty check may have found the worker busy.
                if (failedLog.size() == 0 && IAPV4LogSender.getInstance().peek() != null) {
                    // Only retried when nothing failed, because re-offered failures would make the
                    // queue non-empty again and start an immediate retry loop.
                    work();
                }
            }
        });
        thread.start();
    }
}
