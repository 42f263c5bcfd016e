/*
 * Sends one analytics pageview hit by HTTP POST on a background thread, recording a payment
 * attempt for an app and product. The constructor picks one of two tracking IDs and stores the
 * context and product data. doInBackground builds a form body from helper methods for the page
 * path, the title and a user-agent, writes it, and then only reads the status code. The user-agent
 * joins OS build values, the installed versions of two packages looked up through the
 * PackageManager, and the network operator name. Caught failures are only printed or ignored and
 * the task returns null, so callers learn nothing of the outcome.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class PaymentTrackingTask extends AsyncTask<Void, Void, Void> {

    private final String baseUrl = "http://www.google-analytics.com";
    private final String collectPath = "/collect";

    private final String primaryTrackingId = "UA-XXXXXXXX-5";
    private final String fallbackTrackingId = "UA-XXXXXXXX-4";

    private final Context context;
    private final String appId;
    private final String productId;
    private final String productName;
    private final String trackingId;

    public PaymentTrackingTask(final boolean useFallback, final Context context, final String appId,
                               final String productId, final String productName) {
        // A true useFallback sends the hit under fallbackTrackingId, false under
        // primaryTrackingId; the choice is fixed for the life of the task.
        trackingId = useFallback ? fallbackTrackingId : primaryTrackingId;

        this.context = context;
        this.appId = appId;
        this.productId = productId;
        this.productName = productName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(baseUrl + collectPath);

            conn = (HttpURLConnection)url.openConnection();
            // Read timeout is 10 seconds and connect timeout 15 seconds; exceeding either raises
            // an IOException, which the catch below only prints.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream is called below, since the hit travels
            // as the POST body rather than in the URL.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // Measurement Protocol pageview hit
            final QueryParams queryParams = new QueryParams();
            // Every hit gets a fresh random UUID as client id, so no two hits from this code share
            // a client.
            queryParams.put("v", "1")
                    .put("t", "pageview")
                    .put("tid", trackingId)
                    .put("cid", randomClientId())
                    .put("ds", "sdk")
                    .put("dp", buildPaymentPath(appId, productId))
                    .put("dt", buildNotInstalledMessage(productName))
                    .put("ua", buildUserAgent())
                    .put("sc", "start");

            // The body is already URL-encoded and holds only ASCII characters, so the writer's
            // default charset does not change it; closing the writer finishes the body before the
            // response is read.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            try {
                writer.write(queryParams.toQueryString());
            } finally {
                writer.close();
            }

            // The connection is already open from getOutputStream, so this call is ignored.
            conn.connect();
            // The request is completed here. The status code only picks the stream to close.
            final InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null)
                in.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {

        } finally {
            // Runs whether or not the write succeeded, releasing the connection on every path that
            // reaches the finally block.
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    private String randomClientId() {
        return UUID.randomUUID().toString();
    }

    private String buildPaymentPath(final String appId, final String productId) {
        // For appId "A1" and productId "P1" the path is "/payplanet/A1/P1/sendPayment.req"; a null
        // argument becomes the text "null".
        return String.format("/payplanet/%s/%s/sendPayment.req", appId, productId);
    }

    private String buildNotInstalledMessage(final String productName) {
        final String NOT_INSTALLED = "notInstalled";
        // For productName "Gold" this yields "sendPayment: Gold, notInstalled".
        return String.format("sendPayment: %s, %s", productName, NOT_INSTALLED);
    }

    private String buildUserAgent() {
        final String SDK_VERSION = "4";
        // Produces the SDK prefix with version 4, then the device block in parentheses, then the
        // two package versions, then "carrier/" and the operator name.
        return String.format("ONEstoreIAP/%s (%s) %s carrier/%s", SDK_VERSION, buildDeviceInfo(), buildSdkInfo(),
                getCarrierName());
    }

    private String buildDeviceInfo() {
        return String.format("Linux; Android %s; %s Build/%s", Build.VERSION.RELEASE, Build.MODEL, Build.ID);
    }

    private String buildSdkInfo() {
        final String OSSPackageName = "com.skt.skaf.OA00018282";
        final String OSCPackageName = "com.skt.skaf.A000Z00040";

        return String.format("OSS/%s OSC/%s", getAppVersion(OSSPackageName), getAppVersion(OSCPackageName));
    }

    private String getAppVersion(final String packageName) {
        // Stays empty when the package is not installed, so that slot of the user-agent reads as
        // "OSS/" or "OSC/" with nothing after it.
        String version = "";

        try {
            PackageInfo pInfo = context.getPackageManager().
                    getPackageInfo(packageName, PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        return version;
    }

    private String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    private class QueryParams {
        /**
         * HashMap keeps no insertion order, so the parameters may appear in the body in any order.
         */
        private final Map<String, String> params = new HashMap<String, String>();

        /**
         * Returns this so that puts can be chained; putting the same key twice keeps only the
         * later value.
         */
        public QueryParams put(final String key, final String value) {
            params.put(key, value);
            return this;
        }

        // URL-encoded form body; entries with null or empty values are skipped
        public String toQueryString() {
            boolean isFirst = true;

            final StringBuilder stringBuffer = new StringBuilder();

            if( params == null )
                return stringBuffer.toString();

            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String,String> entry : entrySet) {

                if( entry.getValue() == null || "".equals(entry.getValue()) )
                    continue;

                // Puts "&" before every emitted entry except the first, so skipped entries never
                // leave a doubled or leading separator.
                if( isFirst )
                    isFirst = false;
                else
                    stringBuffer.append("&");

                // URLEncoder uses form encoding, so "sendPayment: Gold" becomes
                // "sendPayment%3A+Gold"; UTF-8 is a charset every Java platform must support, so
                // the catch does not run.
                try {
                    stringBuffer.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    stringBuffer.append("=");
                    stringBuffer.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (final UnsupportedEncodingException e) {}
            }

            return stringBuffer.toString();
        }
    }
}
