/*
 * Queues analytics records and debug records on disk-backed LogPersisterV2 queues and ships them
 * to the analytics endpoint in gzip-compressed JSON batches. The single instance is built at class
 * load and owns two HIVEAnalyticsSender objects, each with its own Timer that runs sendingLog on a
 * fixed cycle. Public send methods stamp each record through addLogBody and push it onto a queue.
 * Later a timer takes a batch, adds a common header, posts it and then commits or rolls back the
 * batch. Nothing is sent until setSenderReadyState(true), and a static flag lets only one sender
 * post at a time.
 */
package com.galvivo.impl.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.HIVETime;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LogPersisterV2;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsLogTransfer {
    /**
     * Created eagerly when the class loads, so the constructor runs then and both sender timers
     * start ticking right away.
     */
    public static final AnalyticsLogTransfer analyticsLogTransfer = new AnalyticsLogTransfer();

    /**
     * Limits for the debug sender: at most 1000 records per post, 10000 passed as its save count,
     * and a one-second send cycle.
     */
    private final int DEBUG_MAX_SNEDLOG_COUNT = 1000;
    private final int DEBUG_MAX_SAVE_COUNT = 10 * 1000;
    private final float DEBUG_DEFAULT_TIMER_SECONDS = 1.0f;

    private HIVEAnalyticsSender analyticsSender;
    private HIVEAnalyticsSender debugLogSender;

    public static AnalyticsLogTransfer getInstance()
    {
        return analyticsLogTransfer;
    }

    private AnalyticsLogTransfer()
    {
        // The analytics sender reads its per-post limit, cycle and queue cap from Configuration
        // here. Only the cycle is read again later, by the timer task.
        int maxSendCount = Configuration.getAnalyticsSendLimit();
        float defaultTimerSeconds = Configuration.getAnalyticsSendCycleSeconds();
        int maxSaveCount = Configuration.getAnalyticsQueueLimit();

        analyticsSender = new HIVEAnalyticsSender();
        analyticsSender.initWithLogPersisterPath("/hive_analytics/", maxSendCount, maxSaveCount, defaultTimerSeconds, false);

        debugLogSender = new HIVEAnalyticsSender();
        // The debug sender passes true for isBlockLog, so each of its sends is wrapped in the
        // remote logger's begin and end calls.
        debugLogSender.initWithLogPersisterPath("/hive_log/", DEBUG_MAX_SNEDLOG_COUNT, DEBUG_MAX_SAVE_COUNT, DEBUG_DEFAULT_TIMER_SECONDS, true);
    }

    public void initialize()
    {
        if(analyticsSender == null)
        {
            Log.w("HIVE", "analyticsSender not ready");
        }
        if(debugLogSender == null)
        {
            Log.w("HIVE", "debugLogSender not ready");
        }
    }

    private  void addLogBody(JSONObject jsonObject)
    {
        try
        {
            // Both formatters use the JVM default time zone, so the stamps come out in device
            // local time. The GMT calendar only supplies the current instant, because getTime
            // returns the same moment in any zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
            Date date;
            // dateTime uses server-synced time once a base time is set, while device_dateTime
            // always holds the device clock.
            if (HIVETime.isSetBaseTime())
            {
                date = HIVETime.HIVEGetHIVETime();
            } else
            {
                date = calendar.getTime();
            }
            jsonObject.put("dateTime", dateFormat.format(date));
            jsonObject.put("device_dateTime", dateFormat.format(calendar.getTime()));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
            String timezone = simpleDateFormat.format(date);
            // Turns the RFC 822 offset into colon form; for example, "+0900" becomes "GMT+09:00".
            String strTimezone = "GMT" + timezone.substring(0, 3) + ":" + timezone.substring(3, 5);
            jsonObject.put("timezone", strTimezone);
            jsonObject.put("is_hive_time", HIVETime.isSetBaseTime());
            // A random UUID with its dashes removed, 32 hex characters, gives each record its own
            // id.
            jsonObject.put("guid", UUID.randomUUID().toString().replace("-", ""));

            String accountVid = "";
            String accountUid = "";
            String accountDid = "";

            AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
            if (accountV4 != null) {
                accountVid = TextUtils.isEmpty(accountV4.vid) ? "" : accountV4.vid;
                accountUid = TextUtils.isEmpty(accountV4.uid) ? "" : accountV4.uid;
                accountDid = TextUtils.isEmpty(accountV4.did) ? "" : accountV4.did;
            }

            // When the account has no did, the stored "auth.did" property is tried first, then
            // "authv4.did".
            if (TextUtils.isEmpty(accountDid))
                accountDid = Property.getInstance().getValue("auth.did");
            if (TextUtils.isEmpty(accountDid))
                accountDid = Property.getInstance().getValue("authv4.did");

            JSONObjectCI.put(jsonObject, new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
            jsonObject.put("uid", accountUid);
            jsonObject.put("did", accountDid);

            // An existing category is kept, and only a record without one gets "test".
            if (!jsonObject.has("category"))
                jsonObject.put("category", "test");

            jsonObject.put("server_id", Configuration.getServerId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public boolean sendAnalyticsLog(final JSONObject jsonObject)
    {
        // Refuses the record when the batch in flight plus the queue reach the cap. For example,
        // with a cap of 100, 30 records being sent and 70 queued, the call returns false and
        // nothing is stored.
        if(analyticsSender.currentSendingCount + analyticsSender.logPersister.getLogCount() >= Configuration.getAnalyticsQueueLimit())
            return false;

        return sendAnalyticsLog(jsonObject, false, analyticsSender.logPersister);
    }

    public boolean sendAnalyticsLog(final Map<String, Object> map)
    {
        JSONObject jsonObject = (JSONObject) Android.mapToJSON(map);
        return sendAnalyticsLog(jsonObject);
    }

    public boolean sendAnalyticsHiveLog(final JSONObject jsonObject)
    {
        // Unlike the plain analytics path, this skips the cap check and puts the record at the
        // front of the analytics queue.
        return sendAnalyticsLog(jsonObject, true, analyticsSender.logPersister);
    }

    public boolean sendAnalyticsLog(final JSONObject jsonObject, boolean bPushFront, LogPersisterV2 persister)
    {
        // Every record is stamped as it is queued, so its time, guid and ids reflect queuing time,
        // not send time.
        addLogBody(jsonObject);
        if(bPushFront)
            return persister.pushFrontLogs(jsonObject);
        else
            return persister.pushBackLogs(jsonObject);
    }

    public int remainLogCount()
    {
        // Counts only the analytics queue, not debug records.
        return analyticsSender.logPersister.getLogCount();
    }
    public void saveAndClearLog()
    {
        LogPersisterV2 persister = analyticsSender.logPersister;
        if (persister.getLogCount() > 0)
            persister.saveLogFile(true);
    }

    public void loadSavedLog()
    {
        LogPersisterV2 persister = analyticsSender.logPersister;
        persister.loadLogFile(true);
    }

    public boolean sendDebugLog(final JSONObject jsonObject)
    {
        // Debug records skip the cap check and go to the front of the debug queue.
        return sendAnalyticsLog(jsonObject, true, debugLogSender.logPersister);
    }

    public void setSenderReadyState(boolean isReady)
    {
        // Both senders share one ready state, and their timer ticks return early while it is
        // false.
        analyticsSender.setIsReadyToSending(isReady);
        debugLogSender.setIsReadyToSending(isReady);
    }

    private static class HIVEAnalyticsSender
    {
        private boolean isReadyToSending;
        private int MAX_SENDLOG_COUNT = 0;
        private float DEFAULT_TIMER_SECONDS = 0.0f;
        /**
         * Size of the batch in flight, read by sendAnalyticsLog for the cap check and reset to
         * zero after each post.
         */
        private int currentSendingCount = 0;
        /**
         * Minimum heap headroom, in megabytes, needed before a send is attempted.
         */
        private final long LIMIT_FREEMEM_SIZE = 2/* MB */;

        /**
         * Static, so the analytics and debug senders share it and at most one of them posts at a
         * time. Every exit from sendingLog after taking it sets it back to false.
         */
        static volatile AtomicBoolean isSending = new AtomicBoolean(false);
        private LogPersisterV2 logPersister;

        private TimerTask timerTask;
        private Timer timer;
        private boolean isBlockLog;

        /**
         * Points at this object so the timer task can tell whether it belongs to the analytics
         * sender.
         */
        private HIVEAnalyticsSender	senderInstance;

        private HIVEAnalyticsSender()
        {
            isReadyToSending = false;
        }

        public void initWithLogPersisterPath(final String logPath, int maxSendLogCount, int maxSaveCount, float defaultTimerSeconds, boolean isBlockLog)
        {
            // Builds the queue and starts the timer; until this runs, logPersister is null.
            senderInstance = this;

            MAX_SENDLOG_COUNT = maxSendLogCount;
            DEFAULT_TIMER_SECONDS = defaultTimerSeconds;
            this.isBlockLog = isBlockLog;

            logPersister = new LogPersisterV2(logPath);
            beginTimerTask();
        }

        public void setIsReadyToSending(boolean isReady)
        {
            isReadyToSending = isReady;
        }

        void beginTimerTask()
        {
            // Any earlier task and timer are cancelled so that a restart leaves only one schedule.
            // A Timer may cancel itself from inside its own task.
            if (timerTask != null) {
                timerTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }

            timerTask = new TimerTask() {
                @Override
                public void run()
                {
                    if(!isReadyToSending)
                    {
                        return;
                    }

                    sendingLog();

                    // restart the timer when the configured send cycle of the analytics sender changes
                    if(senderInstance == AnalyticsLogTransfer.getInstance().analyticsSender && DEFAULT_TIMER_SECONDS != Configuration.getAnalyticsSendCycleSeconds())
                    {
                        // The new cycle is stored before beginTimerTask runs, because that method
                        // reads it to set the next delay.
                        DEFAULT_TIMER_SECONDS = Configuration.getAnalyticsSendCycleSeconds();
                        beginTimerTask();
                    }
                }
            };

            this.timer = new Timer(logPersister.logPath);
            // The cycle in seconds becomes milliseconds and serves as both the first delay and the
            // period; for example, 1.0 gives a tick every 1000 ms.
            long delay = (long)(DEFAULT_TIMER_SECONDS * 1000);
            this.timer.schedule(timerTask, delay, delay);
        }

        /**
         * Adds app, channel, company, OS, SDK, language, market, model and CPU fields once per
         * batch rather than per record. On any exception the header is printed and left partly
         * filled.
         */
        private void addLogHeader(JSONObject jsonObject)
        {
            try {
                Context context = Configuration.getContext();
                jsonObject.put("appId", Configuration.getAppId());
                jsonObject.put("app_version", Android.getAppVersion(context));

                jsonObject.put("channel", Configuration.getChannel());
                jsonObject.put("company", Configuration.getCompany());
                jsonObject.put("companyIndex", Configuration.getCompanyIndex());

                jsonObject.put("os", "A");
                jsonObject.put("os_version", Build.VERSION.RELEASE);
                jsonObject.put("sdk_version", Configuration.getHiveSDKVersion());
                jsonObject.put("device_language", Android.getLanguageCode());

                jsonObject.put("market", Configuration.getMarket());
                jsonObject.put("model", Android.getDeviceModel());
                jsonObject.put("cpu", Android.getCPUType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void sendingLog()
        {
            // A sender with nothing queued leaves the shared flag alone: the two timers tick in
            // step, and an empty tick that took the flag made the other sender skip its sends.
            if (logPersister.getLogCount() == 0) {
                return;
            }

            // Takes the shared flag atomically. When the other sender holds it, this tick does
            // nothing and the queue waits for the next tick.
            if (!isSending.compareAndSet(false, true)) {
                return;
            }

            // Begins the remote logger process for the debug sender, and each return below ends
            // it.
            if(isBlockLog)
                HiveRemoteLoggerV2.getInstance().beginRemoteLoggerProcess();

            Runtime runtime = Runtime.getRuntime();
            // Headroom counts both free heap and heap not yet claimed, in whole megabytes. For
            // example, max 256 MB, total 100 MB and free 20 MB gives 176.
            long freeMemory = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
            if(LIMIT_FREEMEM_SIZE > freeMemory)
            {
                Log.w("HIVE", String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, freeMemory));
                isSending.set(false);

                if(isBlockLog)
                    HiveRemoteLoggerV2.getInstance().endRemoteLoggerProcess();
                return;
            }

            JSONObjectCI mergeJsonObject = new JSONObjectCI();

            addLogHeader(mergeJsonObject);

            int countToTake = 0;
            // Takes the smaller of the per-post limit and the queue size. For example, a limit of
            // 1000 with 2500 queued takes 1000 and leaves 1500 for later ticks.
            if(MAX_SENDLOG_COUNT < logPersister.getLogCount())
            {
                countToTake = MAX_SENDLOG_COUNT;
            }
            else
            {
                countToTake = logPersister.getLogCount();
            }
            // The transaction holds the taken records until commit or rollback decides what
            // happens to them.
            LogPersisterV2.HIVELogTransaction logTransaction = logPersister.getLogTransaction(countToTake);

            if(logTransaction == null || logTransaction.logs.size() == 0)
            {
                isSending.set(false);

                if(isBlockLog)
                    HiveRemoteLoggerV2.getInstance().endRemoteLoggerProcess();

                return;
            }

            JSONArray jsonLogArray = new JSONArray();
            for(JSONObject jsonObjectLog : logTransaction.logs)
            {
                jsonLogArray.put(jsonObjectLog);
            }

            if(jsonLogArray.length() == 0)
            {
                isSending.set(false);
                if(isBlockLog)
                    HiveRemoteLoggerV2.getInstance().endRemoteLoggerProcess();
                return;
            }

            try
            {
                mergeJsonObject.put("logBody", jsonLogArray);
            }
            catch (Exception e) {
                e.printStackTrace();
                isSending.set(false);

                if(isBlockLog)
                    HiveRemoteLoggerV2.getInstance().endRemoteLoggerProcess();

                return;
            }


            String sendingData = mergeJsonObject.toString();

            String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS) + "/v1/recv";
            HttpClient httpClient = new HttpClient(url);
            httpClient.setIsLogging(false);
            httpClient.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
            httpClient.setContentTypeHeader(HttpClient.HttpContentType.JSON.getValue());

            httpClient.addHeader("Accept-Encoding", HttpClient.HttpContentType.GZIP.getValue());
            httpClient.addHeader("Content-Encoding", HttpClient.HttpContentType.GZIP.getValue());

            // Set before posting so the cap check in sendAnalyticsLog counts this batch while it
            // is in flight.
            currentSendingCount = jsonLogArray.length();

            byte[] uncompressedByte = null;
            try {
                // A compression failure leaves the array null, and the batch is then rolled back
                // below.
                uncompressedByte = GZipCompress(sendingData );
            }
            catch (Exception e)
            {
                LoggerImpl.e("HiveAnalytics", e.getMessage());
            }


            if(uncompressedByte == null)
            {
                logTransaction.rollback();

                isSending.set(false);

                if(isBlockLog)
                    HiveRemoteLoggerV2.getInstance().endRemoteLoggerProcess();

                return;
            }

            // The response is the call's return value, so the post completes on the timer thread
            // before the flag is cleared.
            HttpClient.HttpClientResponse httpClientResponse = httpClient.requestHttp(uncompressedByte, null);
            if(httpClientResponse == null || httpClientResponse.content == null)
            {
                // no response: the logs go back to the queue to be sent again
                logTransaction.rollback();
            }
            else if(httpClientResponse.resultApi.isSuccess() && httpClientResponse.code == 200)
            {
                try {
                    // A 200 reply commits only when its JSON body has success set to true. A
                    // missing key, a false value or an unparsable body rolls the batch back.
                    JSONObject jsonObject = new JSONObject(httpClientResponse.content);
                    Boolean isSuccess = jsonObject.optBoolean("success", false);
                    if(isSuccess)
                    {
                        logTransaction.commit();
                    }
                    else
                    {
                        logTransaction.rollback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logTransaction.rollback();
                }
            }
            else
            {
                // Any other status or failed result is logged with its code and body, and the
                // batch goes back to the queue.
                Log.e("HIVE", String.format("Analytics Log Send Error : %s\n%d\n%s", httpClientResponse.resultApi.toString(), httpClientResponse.code, httpClientResponse.content));
                logTransaction.rollback();
            }
            currentSendingCount = 0;

            isSending.set(false);

            if(isBlockLog)
                HiveRemoteLoggerV2.getInstance().endRemoteLoggerProcess();
        }

        /**
         * Gzips the string's bytes in the platform default charset. Null input gives null, which
         * sendingLog treats as a failure.
         */
        public byte[] GZipCompress(String str) throws IOException {
            if (str == null) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            // Closing the gzip stream writes its trailer, which is why the bytes are read only
            // afterwards.
            gzip.close();
            byte[] zipByteArray = out.toByteArray();
            out.close();
            return zipByteArray;
        }
    }


}
