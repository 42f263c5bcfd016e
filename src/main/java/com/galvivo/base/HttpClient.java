/*
 * Sends one HTTP request built from this instance's URL, method, headers, cookies, query
 * parameters and body, and turns the outcome into an HttpClientResponse carrying a ResultAPI. The
 * public requestHttp overloads store the body (some first hash it into headers and AES-encrypt it
 * through Crypto), then requestHttp(byte[], listener) runs the work on the caller's thread when no
 * listener is given, or on a new thread otherwise. mirrorUrl may try the configured URL and then a
 * mirror from UrlManager, retryInternal may race two sends on HandlerThreads, and
 * requestHttpInternal opens the connection through openURLConnection, follows redirects, reads,
 * inflates and decrypts the body. Responses are built in callbackHttpListener, whose synchronized
 * isFinished flag lets only the first finished send through; with a listener the result is posted
 * to the main looper and null is returned instead.
 */
package com.galvivo.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpClient {
    /**
     * Receives the final result; callbackHttpListener calls it from a Runnable posted to the main
     * looper, and mirrorUrl forwards a first-attempt result through Android.runOnMainThread.
     */
    public interface HttpRequestListener {
        void onHttpRequest(ResultAPI result, HttpClientResponse response);
    }
    /**
     * getValue is passed to setRequestMethod and to the logs; GET sends the parameters as a query
     * string and no body, while every other method writes the body.
     */
    public enum HttpMethodType {
        GET    ("GET"),
        POST   ("POST"),
        PUT    ("PUT"),
        DELETE ("DELETE")
        ;

        private String value;

        private HttpMethodType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * HTTP Client Response
     */
    public static class HttpClientResponse {
        /**
         * Set by callbackHttpListener on the synchronous path; the four-argument constructor
         * leaves it null, so on the listener path it stays null and the result arrives as the
         * separate callback argument.
         */
        public ResultAPI resultApi;
        public int code;
        public String message;
        public Map<String, List<String>> headerFields;
        public String content;

        /**
         * Placeholder whose INVALID_PARAM result is kept unless openURLConnection copies a failure
         * into it; requestHttpInternal returns it when no connection could be opened.
         */
        protected HttpClientResponse() {
            resultApi = new ResultAPI(-1, ResultAPI.Code.CommonHTTPResponseException, "INVALID_PARAM");
            this.code = 0;
        }

        protected HttpClientResponse(int code, String message, Map<String, List<String>> headerFields, String content) {
            this.code = code;
            this.message = message;
            this.headerFields = headerFields;
            this.content = content;
        }

        @Override
        public String toString() {
            // The header block is built first into its own string because buf is reused for the
            // outer text; null headerFields print as an empty value.
            StringBuffer buf = new StringBuffer();
            String headerString = "";
            if (headerFields != null) {
                buf = new StringBuffer();
                buf.append("{ \n");
                for (String key : headerFields.keySet()) {
                    buf.append("        " + key + " = " + headerFields.get(key) + "\n");
                }
                buf.append("    }");
                headerString = buf.toString();
            }

            buf = new StringBuffer();
            buf.append("HttpClientResponse { \n");
            buf.append("    code = " + code).append("\n");
            buf.append("    message = " + message).append("\n");
            buf.append("    headerFields = " + headerString).append("\n");
            buf.append("    content = " + content).append("\n");
            buf.append("}\n");

            return buf.toString();
        }
    }

    /**
     * Values feed the Accept and Content-Type headers; NONE's value makes openURLConnection skip
     * that header, compared case-insensitively.
     */
    public enum HttpContentType {
        TEXT_HTML                   ("text/html"),
        TEXT_PLAIN                  ("text/plain"),
        URL_ENCODING                ("application/x-www-form-urlencoded"),
        JSON                        ("application/json"),
        GZIP                        ("gzip"),
        ALL                         ("*/*"),
        NONE                        ("none")
        ;

        private String value;

        HttpContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Tag */
    public static final String TAG = HttpClient.class.getSimpleName();

    /** HTTP method type */
    private HttpMethodType httpMethodType;

    /** Default HTTP connection timeout (sec.) */
    private int httpConnectTimeout                  = Configuration.getHttpConnectTimeout();

    /** Default HTTP read timeout (sec.) */
    private int httpReadTimeout                     = Configuration.getHttpReadTimeout();

    /** Connection keep alive */
    private Boolean isKeepalive                     = false;

    /**
     * When true, both HttpURLConnection's own redirect following and the manual loop over 301/302
     * in requestHttpInternal are enabled; when false, a 3xx response is read and returned like any
     * other.
     */
    private Boolean isHttpRedirect                  = false;

    /** HTTP request url */
    private String url;

    /** HTTP request body */
    private byte[] httpBodySource;

    /** HTTP headers */
    private Map<String, List<String>> httpHeaders   = new HashMap<String, List<String>>();

    /** HTTP cookies */
    private Map<String, String> httpCookies          = new HashMap<String, String>();

    /** HTTP parameters */
    private Map<String, String> httpParams          = new HashMap<String, String>();

    /** HTTP accept header */
    private String acceptHeader = HttpContentType.TEXT_HTML.getValue();

    /** HTTP contentType header */
    private String contentTypeHeader = HttpContentType.TEXT_HTML.getValue();

    /** Logging flag */
    private Boolean isLogging = true;

    /**
     * When true, retryInternal may start a second send of the same body after 5 seconds;
     * setRetry(false) limits each attempt to one send.
     */
    private Boolean isRetry = true;

    /**
     * Shared by every send on this instance: callbackHttpListener sets it on the first result and
     * returns null for later ones; requestHttp(byte[], listener) and mirrorUrl reset it before a
     * new attempt.
     */
    private Boolean isFinished = false;

    /**
     * A HandlerThread that also carries the response its send produced, read by retryInternal
     * after join.
     */
    class RetryHandlerThread extends HandlerThread {
        public HttpClientResponse response;

        public RetryHandlerThread(String threadName) {
            super(threadName);
        }
    }

    public HttpClient() {
        this.httpMethodType = HttpMethodType.POST;
    }

    public HttpClient(String url) {
        this.httpMethodType = HttpMethodType.POST;
        this.url = url;
    }

    public HttpClient(String url, HttpMethodType type) {
        this.url = url;
        this.httpMethodType = type;
    }

    /**
     * Values are appended, so adding the same key twice sends both through addRequestProperty; the
     * crypto overloads also call this, so their headers accumulate when one instance sends more
     * than once.
     */
    public void addHeader(String key, String value) {
        List<String> values = httpHeaders.get(key);
        if (values == null) {
            values = new ArrayList<>();
        }

        values.add(value);
        httpHeaders.put(key, values);
    }

    public void removeHeader(String key) {
        httpHeaders.remove(key);
    }

    /**
     * Cookies are joined into a single Cookie header by openURLConnection; a null value is sent as
     * an empty one.
     */
    public void addCookie(String key, String value) {
        httpCookies.put(key, value);
    }

    public void removeCookie(String key) {
        httpCookies.remove(key);
    }

    /**
     * Used only for GET, where the map is URL-encoded into the query string; other methods ignore
     * it.
     */
    public void addParam(String key, String value) {
        httpParams.put(key, value);
    }

    public void removeParam(String key) {
        httpParams.remove(key);
    }

    public Boolean getIsKeepalive() {
        return isKeepalive;
    }

    public void setIsKeepalive(Boolean isKeepalive) {
        this.isKeepalive = isKeepalive;
    }

    public Boolean getIsHttpRedirect() {
        return isHttpRedirect;
    }

    public void setIsHttpRedirect(Boolean isHttpRedirect) {
        this.isHttpRedirect = isHttpRedirect;
    }

    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    /**
     * Seconds, not milliseconds: openURLConnection multiplies by 1000, so 10 becomes 10000 ms.
     */
    public void setHttpConnectTimeout(int httpConnectTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
    }

    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }

    /**
     * Seconds as well, multiplied by 1000 when the connection is opened.
     */
    public void setHttpReadTimeout(int httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
    }

    public String getAcceptHeader() {
        return acceptHeader;
    }

    /**
     * Passing HttpContentType.NONE's value, in any case, suppresses the Accept header.
     */
    public void setAcceptHeader(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }

    public String getContentTypeHeader() {
        return contentTypeHeader;
    }

    /**
     * Passing HttpContentType.NONE's value, in any case, suppresses the Content-Type header.
     */
    public void setContentTypeHeader(String contentTypeHeader) {
        this.contentTypeHeader = contentTypeHeader;
    }

    public Boolean isLogging() {
        return isLogging;
    }

    public void setIsLogging(Boolean isLogging) {
        this.isLogging = isLogging;
    }

    public void setRetry(Boolean bRetry) {
        this.isRetry = bRetry;
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android; the bytes are both
     * logged and sent unchanged.
     */
    public HttpClientResponse requestHttp(String httpBody, HttpRequestListener httpListener) {
        this.httpBodySource = httpBody.getBytes();
        return requestHttp(this.httpBodySource, httpListener);
    }

    public HttpClientResponse requestHttp(String httpBody, Crypto.CryptoHashType cryptoType, HttpRequestListener httpListener) {
        httpBodySource = httpBody.getBytes();
        return requestHttp(httpBodySource, cryptoType, httpListener);
    }

    /**
     * The hash type picks the header names: MD5 adds REQ-AUTHKEY and REQ-TIMESTAMP, SHA256 adds
     * TIMESTAMP, SIGNATURE and ISCRYPT, any other adds Hash and Timestamp. The hash covers the
     * plaintext, while the bytes sent are the AES cipher text derived with the same timestamp.
     */
    public HttpClientResponse requestHttp(byte[] httpBody, Crypto.CryptoHashType cryptoType, HttpRequestListener httpListener) {
        this.httpBodySource = httpBody;

        // Whole seconds: a clock reading of 12345678 ms gives "12345", and the same string goes
        // into a header and into encryption.
        String timestamp = String.valueOf(System.currentTimeMillis()/1000);
        if (cryptoType == Crypto.CryptoHashType.MD5) {
            this.addHeader("REQ-AUTHKEY", Crypto.createHash(cryptoType, httpBodySource));
            this.addHeader("REQ-TIMESTAMP", timestamp);
        } else if (cryptoType == Crypto.CryptoHashType.SHA256) {
            String hashString = Crypto.createHash(cryptoType, httpBodySource);
            this.addHeader("TIMESTAMP", timestamp);
            this.addHeader("SIGNATURE", hashString);
            this.addHeader("ISCRYPT", "1");
        } else {
            this.addHeader("Hash", Crypto.createHash(cryptoType, httpBodySource));
            this.addHeader("Timestamp", timestamp);
        }

        // httpBodySource keeps the plaintext, so requestHttpInternal logs the plaintext while
        // writing this cipher text.
        byte[] cipherText = Crypto.encryptAES(cryptoType, timestamp, httpBodySource, 4);
		return requestHttp(cipherText, httpListener);
    }

    /**
     * The JSON object is serialized with toString and then sent like a string body.
     */
    public HttpClientResponse requestHttp(JSONObject jsonObject, HttpRequestListener httpListener) {
        String httpBody = jsonObject.toString();
        this.httpBodySource = httpBody.getBytes();
        return requestHttp(this.httpBodySource, httpListener);
    }

    public HttpClientResponse requestHttp(JSONObject jsonObject, Crypto.CryptoHashType cryptoType, HttpRequestListener httpListener) {
        String httpBody = jsonObject.toString();
        this.httpBodySource = httpBody.getBytes();
        return requestHttp(this.httpBodySource, cryptoType, httpListener);
    }

    /**
     * Copies the configuration into locals for the whole exchange; hashCode serves as the request
     * id, so every request from this instance logs with the same id.
     */
    private HttpClientResponse requestHttpInternal(byte[] httpBody, final HttpRequestListener httpListener) {
        String urlPath                  = this.url;
        HttpMethodType httpMethodType   = this.httpMethodType;
        int httpConnectTimeout          = this.httpConnectTimeout;
        int httpReadTimeout             = this.httpReadTimeout;
        Boolean isKeepalive             = this.isKeepalive;
        Boolean isHttpRedirect          = this.isHttpRedirect;
        Map<String, List<String>> httpHeaders = this.httpHeaders;
        Map<String, String> httpCookies = this.httpCookies;
        Map<String, String> httpParams  = this.httpParams;
        String acceptHeader             = this.acceptHeader;
        String contentTypeHeader        = this.contentTypeHeader;
        Boolean isLogging               = this.isLogging;

        // Only fills the logged body when no overload stored one; the httpBody parameter is what
        // is actually written.
        if (this.httpBodySource == null) {
            this.httpBodySource = httpBody;
        }

        final byte[] httpBodySource     = this.httpBodySource;
        final int requestId             = hashCode();
        if (isLogging) {
            LoggerImpl.httpRequestLog(requestId, httpMethodType.getValue(), urlPath, httpHeaders, httpBodySource);
        }

        InputStream inputStream = null;
        Boolean isRedirect = false;
        HttpURLConnection httpURLConnection = null;

        // Timing starts before the first connection, so the latency includes redirects and reading
        // the body.
        long elapsedTimeInMilliseconds = 0;
        long start = System.nanoTime();

        try {
            // Counts followed redirects; the loop allows three connections, and if the third also
            // answers 301/302, that response is read as the result.
            int count = 0;
            // Holds the Set-Cookie value of a redirect response so it can be sent on the next hop.
            String cookie = null;
            // current request location, replaced on redirect
            String redirectUrl = urlPath;
            do {
                isRedirect = false;

                // GET method일 경우 params 처리
                java.net.URL url = null;
                // The query string is appended to redirectUrl on every hop, including a Location
                // taken from a redirect.
                if (this.httpMethodType == HttpMethodType.GET) {
                    if (httpParams.size() > 0) {
                        url = new java.net.URL(redirectUrl + "?" + buildHttpUrlParam(httpParams));
                    } else {
                        url = new java.net.URL(redirectUrl);
                    }

                } else {
                    url = new java.net.URL(redirectUrl);
                }

                // A fresh placeholder per hop, filled by openURLConnection only when opening
                // fails.
                HttpClientResponse response = new HttpClientResponse();
                // The previous hop's connection is released before the next one opens.
                if (httpURLConnection != null) {
                    try { httpURLConnection.disconnect(); }
                    catch (Exception e) { }
                }
                httpURLConnection = openURLConnection(requestId, redirectUrl, url
                        , this.httpMethodType, httpConnectTimeout, httpReadTimeout, isKeepalive, httpHeaders
                        , httpCookies, acceptHeader, contentTypeHeader, response, httpListener);
                if (httpURLConnection == null) {
                    return response;
                }

                // Set after openURLConnection, so it replaces any Cookie header built there; on a
                // redirect hop that map has just been emptied.
                if (cookie != null) {
                    httpURLConnection.setRequestProperty("Cookie", cookie);
                }

                // HttpURLConnection follows redirects within the same protocol on its own, so the
                // manual loop mostly sees redirects it does not follow, such as between HTTP and
                // HTTPS.
                httpURLConnection.setInstanceFollowRedirects(isHttpRedirect);

                if (this.httpMethodType == HttpMethodType.GET) {
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(false);
                    httpURLConnection.connect();

                } else {
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    // Content-Length is fixed to the body size, e.g. 42 bytes gives 42, so non-GET
                    // requests need a non-null body; the body is written after connect and before
                    // the response code is read.
                    httpURLConnection.setFixedLengthStreamingMode(httpBody.length);
                    httpURLConnection.connect();

                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(httpBody);
                    outputStream.flush();
                    outputStream.close();
                }

                int code = httpURLConnection.getResponseCode();
                // Only 301 and 302 are followed; 303, 307 and others leave the loop and are read
                // as the response.
                if (isHttpRedirect && (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP)) {
                    isRedirect = true;

                    count++;
                    redirectUrl = httpURLConnection.getHeaderField("Location");
                    // Cookies are cleared so the configured ones are not sent to the redirect
                    // target; only the server's Set-Cookie travels on.
                    httpCookies = new HashMap<String, String>();
                    cookie = httpURLConnection.getHeaderField("Set-Cookie");
                }
            } while (isRedirect && count < 3);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                // A missing or identity encoding reads the error stream for status 400 and above,
                // so error bodies are still returned as content; gzip and deflate always use
                // getInputStream, which throws on an error status and leads to the catch below.
                String encoding = httpURLConnection.getContentEncoding();
                if (encoding == null || "identity".equalsIgnoreCase(encoding)) {
                    if (httpURLConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                        inputStream = httpURLConnection.getInputStream();
                    } else {
                        inputStream = httpURLConnection.getErrorStream();
                    }
                } else if ("gzip".equalsIgnoreCase(encoding)) {
                    inputStream = new GZIPInputStream(httpURLConnection.getInputStream());
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    // Inflater(false) expects zlib-wrapped deflate data.
                    inputStream = new InflaterInputStream(httpURLConnection.getInputStream(), new Inflater(false));
                } else {
                    // An unknown encoding ends the request with NOT_SUPPORTED, naming the
                    // encoding, and no content.
                    return callbackHttpListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.CommonHTTPContentEncodingNotSupported
                                        , "not supported content-encoding (" + encoding + ")"
                                    )
                                    , requestId, urlPath, httpURLConnection, null, httpListener);
                }

                byte[] buff = new byte[8096];
                int length;
                // Copies in 8096-byte chunks until read returns 0 or -1; the text is then decoded
                // with the default charset.
                while ((length = inputStream.read(buff)) > 0) {
                    outStream.write(buff, 0, length);
                }

                String strResult = outStream.toString();

                // Response headers choose the decryption: REQ-TIMESTAMP means MD5, non-empty
                // TIMESTAMP and SIGNATURE mean SHA256, otherwise a Timestamp header means SHA1;
                // with none of them the body is returned as read.
                String reqTimestamp = httpURLConnection.getHeaderField("REQ-TIMESTAMP");
                String reqAuth_key = httpURLConnection.getHeaderField("REQ-AUTHKEY");
                String yyxuTimeStamp = httpURLConnection.getHeaderField("TIMESTAMP");
                String yyxuSignature = httpURLConnection.getHeaderField("SIGNATURE");
                if (reqTimestamp != null) {
                    // The decrypted text is checked against REQ-AUTHKEY case-insensitively when
                    // that header exists; without it the text is accepted unchecked, and a
                    // mismatch ends with CommonHTTPDecryptionFailed and no content.
                    strResult = Crypto.decryptAES(Crypto.CryptoHashType.MD5, reqTimestamp, strResult);
                    if (reqAuth_key != null) {
                        String recv_hashMD5 = Crypto.createHash(Crypto.CryptoHashType.MD5, strResult.getBytes());
                        if (!reqAuth_key.equalsIgnoreCase(recv_hashMD5)) {
                            return callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPDecryptionFailed, "decrypt failed.")
                                    , requestId, urlPath, httpURLConnection, null, httpListener);
                        }
                    }
                } else if (!TextUtils.isEmpty(yyxuTimeStamp) && !TextUtils.isEmpty(yyxuSignature)) {
                    // Here the signature is required and compared case-sensitively with the SHA256
                    // hash of the decrypted text.
                    strResult = Crypto.decryptAES(Crypto.CryptoHashType.SHA256, yyxuTimeStamp, strResult);
                    String recv_hashSHA256 = Crypto.createHash(Crypto.CryptoHashType.SHA256, strResult.getBytes());
                    if (!TextUtils.equals(yyxuSignature, recv_hashSHA256)) {
                        return callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPDecryptionFailed, "decrypt failed.")
                                , requestId, urlPath, httpURLConnection, null, httpListener);
                    }
                } else {
                    // This path checks against the REQ-AUTHKEY header read above; when it is
                    // absent, the decrypted text is accepted without a hash check.
                    String yyxuHash = httpURLConnection.getHeaderField("Timestamp");
                    if (yyxuHash != null) {
                        strResult = Crypto.decryptAES(Crypto.CryptoHashType.SHA1, yyxuHash, strResult);
                        if (reqAuth_key != null) {
                            String recv_hashSHA = Crypto.createHash(Crypto.CryptoHashType.SHA1, strResult.getBytes());
                            if (!reqAuth_key.equalsIgnoreCase(recv_hashSHA)) {
                                return callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPDecryptionFailed, "decrypt failed.")
                                        , requestId, urlPath, httpURLConnection, null, httpListener);
                            }
                        }
                    }
                }

                {
                    // Nanoseconds to milliseconds: 250000000 ns gives 250 ms, stored on a default
                    // ResultAPI for the success callback.
                    long elapsedTime = System.nanoTime() - start;
                    elapsedTimeInMilliseconds = elapsedTime / 1000000;

                    ResultAPI result = new ResultAPI();
                    result.latencyMs = elapsedTimeInMilliseconds;
                    return callbackHttpListener(result, requestId, urlPath, httpURLConnection, strResult, httpListener);
                }

            } catch (Exception e) {
                // Failures after the exchange began, such as reading, inflating or decrypting, are
                // reported as CommonHTTPResponseException.
                return callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPResponseException, e.getMessage())
                        , requestId, urlPath, httpURLConnection, null, httpListener);

            } finally {
                // Runs after callbackHttpListener returns; on the synchronous path the status,
                // message and headers were already read inside it.
                if (outStream != null) {
                    try { outStream.close(); }
                    catch (Exception e) { }
                }

                if (inputStream != null) {
                    try { inputStream.close(); }
                    catch (Exception e) { }
                }

                if (httpURLConnection != null) {
                    try { httpURLConnection.disconnect(); }
                    catch (Exception e) { }
                }
            }
        } catch (Exception e) {
            // Failures before reading, such as building the URL, connecting, writing the body or
            // reading the status, are reported as CommonHTTPConnectionException.
            return callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPConnectionException, e.getMessage())
                    , requestId, urlPath, httpURLConnection, null, httpListener);
        } finally {
            // Covers exits that never reached the inner block, such as an exception while
            // connecting.
            if (httpURLConnection != null) {
                try { httpURLConnection.disconnect(); }
                catch (Exception e) { }
            }
        }
    }

    public HttpClientResponse requestHttp(final byte[] httpBody, HttpRequestListener httpRequestListener) {
        // Reset so that one instance can send again after an earlier result set the flag.
        isFinished = false;
        // Without a listener the whole exchange runs on the calling thread and its response is
        // returned; with one, a new thread runs it, null is returned and the result reaches the
        // listener on the main thread.
        if (httpRequestListener == null) {
            HttpClientResponse response = mirrorUrl(httpBody, httpRequestListener);
            return response;
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mirrorUrl(httpBody, httpRequestListener);
                }
            });

            thread.start();
            return null;
        }
    }

    private HttpClientResponse mirrorUrl(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
        // A non-empty mirror makes this two attempts: the configured URL first with no listener so
        // its response comes back here, then the mirror with the real listener.
        String mirrorUrl = UrlManager.getInstance().getMirrorUrl(url);
        if (!TextUtils.isEmpty(mirrorUrl)) {
            HttpClientResponse response = retryInternal(httpBody, null);
            // A non-null result whose code is not a common error counts as success and is
            // forwarded to the listener on the main thread.
            if (response != null && !ResultAPI.isCommonError(response.resultApi.code)) {
                if (httpRequestListener != null) {
                    Android.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            httpRequestListener.onHttpRequest(response.resultApi, response);
                        }
                    });
                }
                return response;
            }

            // The field is overwritten, so later requests on this instance go to the mirror, and
            // UrlManager is then asked for a mirror of the mirror.
            url = mirrorUrl;
            // Needed because the first attempt set the flag; without the reset
            // callbackHttpListener would drop the mirror attempt's result.
            isFinished = false;

            LoggerImpl.e("\n[HttpClient] Mirror Url: " + mirrorUrl);
            // The toast is shown only when logging is switched on in Configuration.
            if (Configuration.getUseLog()) {
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Configuration.getContext(), "[HttpClient] Mirror Url: " + url, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return retryInternal(httpBody, httpRequestListener);
        }

        return retryInternal(httpBody, httpRequestListener);
    }

    /**
     * Without retry, one send. With retry, a second send starts after 5 seconds unless the first
     * has answered; the first answer wins.
     */
    private HttpClientResponse retryInternal(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
        // With retry off, exactly one send runs on the current thread.
        if (!isRetry) {
            return requestHttpInternal(httpBody, httpRequestListener);
        }

        // getLooper blocks until each thread's looper is ready, which is why both threads start
        // before their handlers are made.
        final RetryHandlerThread threadA = new RetryHandlerThread("httpRetryThreadA");
        final RetryHandlerThread threadB = new RetryHandlerThread("httpRetryThreadB");
        threadA.start();
        threadB.start();

        // Both handlers are made before the first send starts: a quick first answer quits threadB,
        // whose looper is then gone.
        Handler handlerA = new Handler(threadA.getLooper());
        Handler handlerB = new Handler(threadB.getLooper());
        // The first send starts at once; when it returns it quits both loopers, which discards the
        // delayed second send if that has not begun.
        handlerA.post(new Runnable() {
            @Override
            public void run() {
                threadA.response = requestHttpInternal(httpBody, httpRequestListener);
                threadB.quit();
                threadA.quit();
            }
        });

        // If the first send is still running after 5000 ms, a second send runs in parallel;
        // quitting a looper does not interrupt a running send, so join waits for every send that
        // started.
        handlerB.postDelayed(new Runnable() {
            @Override
            public void run() {
                threadB.response = requestHttpInternal(httpBody, httpRequestListener);
                threadA.quit();
                threadB.quit();
            }
        }, 5000);

        try {
            threadA.join();
            threadB.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null response from the first thread means it lost the isFinished race, e.g. it was
        // still waiting when the second finished at 6 s; with a listener both are null and the
        // result went to the listener.
        if (threadA.response == null) {
            return threadB.response;
        } else {
            return threadA.response;
        }
    }

    /**
     * URLConnection Open
     * @return the configured connection, or null when opening failed
     */
    private HttpURLConnection openURLConnection(final int requestId
                , String urlPath, URL url, HttpMethodType httpMethodType
                , int httpConnectTimeout, int httpReadTimeout, Boolean isKeepalive
                , Map<String, List<String>> httpHeaders, Map<String, String> httpCookies
                , String acceptContentType, String contentTypeHeader
                , HttpClientResponse response, HttpRequestListener httpListener) {
        // Configures a new connection: method, timeouts in milliseconds, no caching, a Connection
        // header from keep-alive, custom headers, cookies, Accept, Content-Type and a fixed agent
        // header; any exception is turned into a failure result and null is returned.
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection)url.openConnection();
            if (httpURLConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)httpURLConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Each host check is passed to the default verifier of HttpsURLConnection.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }

            httpURLConnection.setRequestMethod(httpMethodType.getValue());
            // Seconds to milliseconds: 30 becomes 30000; in HttpURLConnection a value of 0 means
            // no timeout.
            httpURLConnection.setConnectTimeout(httpConnectTimeout * 1000);
            httpURLConnection.setReadTimeout(httpReadTimeout * 1000);
            httpURLConnection.setUseCaches(false);
            if (isKeepalive) {
                httpURLConnection.setRequestProperty("Connection","Keep-Alive");
            } else {
                httpURLConnection.setRequestProperty("Connection","close");
            }

            // httpHeaders
            for (String key : httpHeaders.keySet()) {
                List<String> values = httpHeaders.get(key);
                for (String value : values) {
                    httpURLConnection.addRequestProperty(key, value);
                }
            }

            // httpCookies
            List<String> cookies = new ArrayList<String>();
            // Pairs are written as "key=value; " in HashMap order, so {a:"1", b:null} gives "a=1;
            // b=; " with a trailing separator.
            for(Map.Entry<String, String> entry : httpCookies.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (value == null) {
                    value = new String();
                }

                cookies.add(key + "=" + value);
            }

            StringBuilder sb = new StringBuilder();
            for(String cookie : cookies) {
                sb.append(cookie.concat("; "));
            }

            String cookieField = sb.toString();
            if (cookieField != null && cookieField.length() > 0) {
                httpURLConnection.setRequestProperty("Cookie", cookieField);
            }

            if (!HttpContentType.NONE.getValue().equalsIgnoreCase(acceptContentType)) {
                httpURLConnection.setRequestProperty("Accept", acceptContentType);
            }

            if (!HttpContentType.NONE.getValue().equalsIgnoreCase(contentTypeHeader)) {
                httpURLConnection.setRequestProperty("Content-Type", contentTypeHeader);
            }

            // Sent on every request, after the custom headers, so it replaces any header of the
            // same name.
            httpURLConnection.setRequestProperty("Hive-Agent", "HIVE_SDK_v4.14.2.4");

        } catch (Exception e) {
            HttpClientResponse httpResponse = callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPConnectionOpenException, e.getMessage())
                    , requestId, urlPath, httpURLConnection, null, httpListener);
            // The failure is copied into the caller's placeholder; with a listener, or once
            // another send has finished, callbackHttpListener returns null and the placeholder
            // keeps its INVALID_PARAM result.
            if (response != null && httpResponse != null) {
                response.resultApi = httpResponse.resultApi;
                response.code = httpResponse.code;
                response.message = httpResponse.message;
                response.headerFields = httpResponse.headerFields;
                response.content = httpResponse.content;
            }
            if (httpURLConnection != null) {
                try { httpURLConnection.disconnect(); }
                catch (Exception ex) { }
            }
            httpURLConnection = null;
        }

        return httpURLConnection;
    }

    /**
     * Joins the parameters with '&' using single-argument URLEncoder.encode, which turns spaces
     * into '+', so {q:"a b"} gives "q=a+b"; a null or empty map gives "".
     */
    public static String buildHttpUrlParam(Map<String, String> params)
    {
        if (params == null || params.size() == 0) return "";

        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String key : params.keySet())
        {
            Object value = params.get(key);

            // The map holds Strings, so this check only skips entries whose value is null.
            if (value instanceof String)
            {
                if (first) { first = false; }
                else { sb.append("&"); }

                sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode((String)value));
            }
        }

        return sb.toString();
    }

    /**
     * HttpListener 호출
     */
    private synchronized HttpClientResponse callbackHttpListener(final ResultAPI result, final int requestId, final String urlPath
            , final HttpURLConnection httpURLConnection, final String responseContent, final HttpRequestListener httpRequestListener) {
        // synchronized makes the check and set atomic across the racing retry threads, so only the
        // first finished send builds a response or calls the listener.
        if (isFinished) {
            return null;
        }
        isFinished = true;

        HttpClientResponse response;
        if (httpRequestListener != null) {
            // The listener runs later on the main thread, where status, message and headers are
            // read from the connection; this method returns null at once.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // httpURLConnection is null
                    if (httpURLConnection == null) {
                        if (isLogging) {
                            LoggerImpl.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                        }
                        httpRequestListener.onHttpRequest(result, new HttpClientResponse(0, null, null, null));
                        return;

                    } else {
                        try {
                            int code                                        = httpURLConnection.getResponseCode();
                            String message                                  = httpURLConnection.getResponseMessage();
                            Map<String, List<String>> headerFields          = httpURLConnection.getHeaderFields();

                            if (isLogging) {
                                LoggerImpl.httpResponseSuccessLog(requestId, httpMethodType.getValue(), urlPath, responseContent);
                            }
                            httpRequestListener.onHttpRequest(result
                                    , new HttpClientResponse(code, message, headerFields, responseContent));
                            return;

                        } catch (IOException e) {
                            if (isLogging) {
                                LoggerImpl.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                            }
                            httpRequestListener.onHttpRequest(new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPResponseException
                                            , ("response message parsing error" + "\n" + e.getMessage()))
                                    , new HttpClientResponse(0, null, null, null));
                            return;
                        }
                    }
                }
            });

            response = null;

        } else {
            // httpURLConnection is null
            if (httpURLConnection == null) {

                if (isLogging) {
                    LoggerImpl.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                }
                response = new HttpClientResponse(0, null, null, null);
                response.resultApi = result;
            } else {
                try {
                    int code                                        = httpURLConnection.getResponseCode();
                    String message                                  = httpURLConnection.getResponseMessage();
                    Map<String, List<String>> headerFields          = httpURLConnection.getHeaderFields();

                    if (isLogging) {
                        LoggerImpl.httpResponseSuccessLog(requestId, httpMethodType.getValue(), urlPath, responseContent);
                    }
                    response = new HttpClientResponse(code, message, headerFields, responseContent);
                    response.resultApi = result;

                } catch (Exception e) {

                    if (isLogging) {
                        LoggerImpl.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                    }
                    response = new HttpClientResponse(0, null, null, null);
                    response.resultApi = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.CommonHTTPResponseException
                            , ("response message parsing error" + "\n" + e.getMessage()));
                }
            }
        }

        return response;
    }
}
