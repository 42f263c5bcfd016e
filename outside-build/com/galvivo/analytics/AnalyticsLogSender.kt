/*
 * Sends stored analytics logs in batches on a repeating cycle. The constructor opens an
 * AnalyticsLogPersisterV2 at the given path and schedules a fixed-rate tick on one daemon thread.
 * Ticks do nothing until setIsReadyToSending(true). Each send claims a flag shared by all
 * instances, checks free heap and takes up to maxSendLogCount logs in a transaction. It adds
 * common header fields, posts the batch, then commits or rolls back by the response. With
 * isBlockLog set, every send attempt is wrapped in RemoteLoggerV2 begin/end calls.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.analytics.AnalyticsLog
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

class AnalyticsLogSender(
    path: String,
    private val maxSendLogCount: Int,
    private val maxSaveLogCount: Int,
    private var sendingCycleSecond: Float,
    private val isBlockLog: Boolean
) {

    /**
     * Number of logs in the request now in flight; set just before the request and back to 0 once
     * the response is handled.
     */
    internal var currentSendingCount = 0
        private set
    internal val logPersister: AnalyticsLogPersisterV2
    private var future: ScheduledFuture<*>? = null

    /**
     * Minimum free heap in megabytes needed before a batch is built.
     */
    private val LIMIT_FREEMEM_SIZE: Long = 2

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        val t = Thread(r)
        t.isDaemon = true
        t
    }
    /**
     * Gate read by each tick; until set true, ticks return without touching the persister.
     */
    private var isReadyToSending: Boolean = false

    init {
        this.logPersister = AnalyticsLogPersisterV2(path)

        execute()
    }

    private fun execute() {
        //실행 중인 작업은 중단하지 않고 이후 실행만 취소
        future?.cancel(false)

        // Initial delay and period are both sendingCycleSecond in milliseconds, e.g. 2.5 gives
        // 2500 ms.
        future = executor.scheduleAtFixedRate({
            if(!isReadyToSending) return@scheduleAtFixedRate

            sendingLog()

            // Only the instance held as AnalyticsLogTransfer.analyticsSender follows
            // AnalyticsImpl.analyticsSendCycleSeconds; on a change it reschedules itself, and the
            // new cycle starts a full period later.
            if (this === AnalyticsLogTransfer.analyticsSender) {
                if (sendingCycleSecond != AnalyticsImpl.analyticsSendCycleSeconds) {
                    sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                    execute()
                }
            }
        }, (sendingCycleSecond * 1000).toLong(), (sendingCycleSecond * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * An exception stops at the failing field, so later header fields are not set, but the send
     * still goes ahead.
     */
    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.appId)
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.getAppVersion())
            analyticsLog.setParam(HiveKeys.KEY_app_version_display, Android.getAppVersion())
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.company)
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.companyIndex)
            analyticsLog.setParam(HiveKeys.KEY_channel, Configuration.channel)
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            analyticsLog.setParam(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.getLanguageCode())
            analyticsLog.setParam(HiveKeys.KEY_model, Android.getDeviceModel())
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.getCPUType())
            analyticsLog.setParam(HiveKeys.KEY_market, Configuration.market)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendingLog() {
        // The flag lives in the companion object, so while any instance is sending, other ticks
        // skip this round instead of waiting.
        if (!isSending.compareAndSet(false, true)) {
            return;
        }

        // Every return after this point calls endRemoteLoggerProcess when isBlockLog is set, so
        // begin and end stay paired.
        if (isBlockLog) {
            RemoteLoggerV2.beginRemoteLoggerProcess()
        }


        val runtime = Runtime.getRuntime()
        // Heap that can still be used, in MB: max 256, total 200, free 10 gives 66.
        val freeMemSize = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1048576

        // Below the limit the tick ends without reading any logs, so stored logs wait for a later
        // tick.
        if (LIMIT_FREEMEM_SIZE > freeMemSize) {
            Log.w(
                "HIVE",
                String.format(
                    "Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB",
                    LIMIT_FREEMEM_SIZE,
                    freeMemSize
                )
            )
            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }
            return
        }


        val protocol = Protocol<AnalyticsLog>()
        protocol.isRetryNetwork = false

        addLogHeader(protocol)

        // Smaller of the cap and the stored count: cap 100 with 37 stored sends 37.
        val sendLogCount: Int = if (maxSendLogCount < logPersister.getLogCount()) {
            maxSendLogCount
        } else {
            logPersister.getLogCount()
        }


        val logTransaction = logPersister.getLogTransaction(sendLogCount)

        if (logTransaction.logs.size == 0) {
            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }
            return
        }


        val logbody = JSONArray()
        for (log in logTransaction.logs) {
            logbody.put(log)
        }
        if (logbody.length() == 0) {
            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }
            return
        }

        try {
            protocol.setParam(HiveKeys.KEY_logBody, logbody)
        } catch (e: Exception) {
            e.printStackTrace()
            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }
            return
        }


        currentSendingCount = logbody.length()
        protocol.setHeader("Accept", Request.ContentType.JSON.value)
        val result = protocol.request()

        try {
            // A failed response rolls the transaction back and logs the response; a successful one
            // commits it.
            if (!result.response.isSuccess) {
                logTransaction.rollback()
                Log.e("HIVE", String.format("Analytics Log Send Error : " + result.response.toString()))
            } else {
                logTransaction.commit()
            }
            currentSendingCount = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Released on the normal path so the next tick of any instance can send.
        isSending.set(false)
        if (isBlockLog) {
            RemoteLoggerV2.endRemoteLoggerProcess()
        }
    }

    /**
     * Until this is called with true, the scheduled ticks return at once.
     */
    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }

    companion object {
        @Volatile
        private var isSending = AtomicBoolean(false)
    }
}
