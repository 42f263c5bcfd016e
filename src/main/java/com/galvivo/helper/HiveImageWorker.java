/*
 * Loads image bytes for queued requests on a background thread, serving each URL from the loader's
 * cache when readCache returns data and otherwise downloading it over HTTP(S) and storing the
 * result with writeCache. Callers invoke work() after queuing requests; a busy worker ignores the
 * call, and an idle one starts a single thread that drains the HiveImageLoader task queue. Every
 * outcome, whether cached, downloaded or failed, is handed back by posting to the request's own
 * Handler. As a result, listener callbacks run on that handler's thread, not on the download
 * thread.
 */
package com.galvivo.helper;

import android.content.Context;

import com.galvivo.Configuration;
import com.galvivo.base.LoggerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HiveImageWorker {

    private Context context = null;
    /**
     * Guarded by this object's monitor: work() sets it false before starting the download thread,
     * and that thread sets it back to true once the queue looks empty, so at most one drain thread
     * per worker runs at a time.
     */
    private boolean isIdle = true;
    /**
     * Cached identity hash (the class does not override hashCode), used only as a tag so log lines
     * from different workers can be told apart.
     */
    private int hashCode;

    HiveImageWorker(Context context) {
        this.context = context;
        this.hashCode = this.hashCode();
    }

    /**
     * Synchronized so that checking and flipping isIdle is atomic; two concurrent calls on an idle
     * worker still start only one thread.
     */
    synchronized void work() {
        LoggerImpl.vB(null, "[HiveIAPImageWorker](" + hashCode + ") work!");
        if (isIdle == false) {
            LoggerImpl.dB(null, "[HiveIAPImageWorker](" + hashCode + ") is working");
            return;
        }

        final HiveImageLoader loader = HiveImageLoader.getInstance(context);

        isIdle = false;
        LoggerImpl.dB(null, "[HiveIAPImageWorker](" + hashCode + ") worker state: working");

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        // The loop re-checks with peek before each poll and ends as soon as the
                        // queue reports empty.
                        while (loader.peekTaskQueue() != null) {
                            String failReason = null;
                            byte[] sendData = null;

                            final HiveImageRequestData requestData = loader.pollTaskQueue();
                            LoggerImpl.dB(null, "[HiveIAPImageLoader](" + hashCode + ") pollTaskQueue");
                            // A null poll after a non-null peek just goes back to the peek check
                            // rather than being treated as a request.
                            if (requestData == null) {
                                continue;
                            }
                            // A cache hit skips the network entirely and is delivered through the
                            // same handler path as a fresh download.
                            final byte[] cachedData = loader.readCache(requestData.getUrl());
                            if (cachedData != null) {
                                LoggerImpl.dB(null, "[HiveIAPImageWorker](" + hashCode + ") cache data exist: " + requestData.getUrl());
                                requestData.getHandler().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                LoggerImpl.vB(null, "[HiveIAPImageWorker](" + hashCode + ") onLoadingComplete: " + requestData.getUrl());
                                                requestData.getListener().onLoadingComplete(requestData.getUrl(), cachedData);
                                            }
                                        }
                                );
                                continue;
                            }
                            // Any exception becomes failReason via toString, so a failed download
                            // is reported to the listener instead of ending the drain loop.
                            try {
                                sendData = getByteFromUrl(requestData.getUrl());
                            } catch (IllegalArgumentException e) {
                                failReason = e.toString();
                            } catch (IOException e) {
                                failReason = e.toString();
                            } catch (Exception e) {
                                failReason = e.toString();
                            }
                            // getByteFromUrl either returns a non-null array or throws, so a null
                            // here means failReason holds the exception text.
                            if (sendData != null) {
                                loader.writeCache(requestData.getUrl(), sendData);
                                // Copied into a final local because sendData is reassigned and
                                // cannot be captured by the anonymous Runnable.
                                final byte[] data = sendData;
                                requestData.getHandler().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                LoggerImpl.vB(null, "[HiveIAPImageWorker](" + hashCode + ") onLoadingComplete: " + requestData.getUrl());
                                                requestData.getListener().onLoadingComplete(requestData.getUrl(), data);
                                            }
                                        }
                                );
                            } else {
                                final String sendFailReason = failReason;
                                requestData.getHandler().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                LoggerImpl.wB(null, "[HiveIAPImageWorker](" + hashCode + ") onLoadingFailed: " + sendFailReason + ", url: " + requestData.getUrl());
                                                requestData.getListener().onLoadingFailed(requestData.getUrl(), sendFailReason);
                                            }
                                        }
                                );
                            }

                        }
                        // Cleared under the same monitor work() uses, so a concurrent work() call
                        // sees either busy (and returns) or idle (and starts a thread), never a
                        // half-updated flag.
                        synchronized (HiveImageWorker.this) {
                            isIdle = true;
                            LoggerImpl.dB(null, "[HiveIAPImageWorker](" + hashCode + ") worker state: idle");
                        }
                        // A request queued after the empty check may have found the worker busy.
                        if (loader.peekTaskQueue() != null) {
                            work();
                        }
                    }
                }
        ).start();

    }

    /**
     * Opens the URL, reads the whole response body into memory and returns it. A malformed URL
     * surfaces as IllegalArgumentException, and any failure after that is rethrown as a plain
     * Exception whose message carries the cause.
     */
    private byte[] getByteFromUrl(String url) throws IOException, IllegalArgumentException, Exception {
        URL imageUrl = null;
        try{
            // This check runs outside the try below, so the IllegalArgumentException reaches the
            // caller unwrapped.
            imageUrl = new URL(url);
        } catch (MalformedURLException e) {
            LoggerImpl.wB(null, "[HiveIAPImageWorker](" + hashCode + ") invalid url: " + url);
            throw new IllegalArgumentException("[HiveIAPImageWorker](" + hashCode + ") invalid url: " + url);
        }

        LoggerImpl.vB(null, "[HiveIAPImageLoader] request to " + imageUrl);

        HttpURLConnection conn = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        InputStream is = null;
        try {
            conn = (HttpURLConnection) imageUrl.openConnection();

            // The verifier must be installed before the connection is made; it accepts a host only
            // if the session is valid and the platform default verifier also accepts the hostname.
            if (conn instanceof HttpsURLConnection){
                ((HttpsURLConnection) conn).setHostnameVerifier(
                        new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                LoggerImpl.dB(null, "[HiveIAPImageWorker](" + hashCode + ") hostname: " + hostname);
                                LoggerImpl.dB(null, "[HiveIAPImageWorker](" + hashCode + ") session: " + session.isValid());
                                // the hostname must still match the server certificate
                                return session.isValid()
                                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        }
                );
            }

            // Configuration values are in seconds and converted to milliseconds, so a setting of
            // 10 gives a 10000 ms timeout.
            conn.setConnectTimeout(Configuration.getHttpConnectTimeout()*1000);
            conn.setReadTimeout(Configuration.getHttpReadTimeout()*1000);
            // Reading the response message is what actually sends the request, so connection and
            // status errors can be thrown here.
            String responseMessage = conn.getResponseMessage();
            LoggerImpl.iB(null, "[HiveIAPImageWorker](" + hashCode + ") Response Message : " + responseMessage);

            is = conn.getInputStream();
            byte[] buffer = new byte[8096];
            int readLen = -1;

            // Copies in chunks of up to the buffer size; for an error status, getInputStream has
            // already thrown before this point.
            while ((readLen = is.read(buffer)) > 0) {
                baos.write(buffer, 0, readLen);
            }
            byte[] result = baos.toByteArray();
            LoggerImpl.iB(null, "[HiveIAPImageWorker](" + hashCode + ") Response data success");
            return result;
        } catch (Exception e) {
            // Wrapping hides the original exception type from the caller, but its toString text is
            // kept in the message.
            LoggerImpl.wB(null, "[HiveIAPImageWorker](" + hashCode + ") getByteFromUrl failed with exception: " + e.toString());
            throw new Exception("[HiveIAPImageWorker](" + hashCode + ") getByteFromUrl failed with exception: " + e.toString());
        } finally {
            // Cleanup runs on success and failure alike, and close or disconnect errors are
            // swallowed so they cannot replace the result or the original exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
            try {
                baos.close();
            } catch (IOException e) {
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {

                }
            }
        }
    }
}
