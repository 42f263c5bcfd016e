/*
 * Counts foreground play time and reports it on a fixed 120-second cycle. onStart, under a fair
 * lock, schedules a repeating task on one daemon thread. onStop cancels that task and records when
 * the app went to the background; the next onStart turns that gap into background seconds and into
 * the first delay. Each run adds its seconds to playTime, sends them with playTime, playOutTime
 * and prevLatency through AnalyticsNetwork.concurrent, then stamps lastTaskTime.
 */
package com.galvivo.analytics

import com.galvivo.base.HIVETime
import com.galvivo.base.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object AnalyticsCCUSender {
    internal val TAG: String = AnalyticsCCUSender::class.java.name

    private  var future: ScheduledFuture<*>? = null
    /**
     * Period in milliseconds; also caps the seconds one run may report at 120.
     */
    private const val periodTime = 120000L//120초
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        val t = Thread(r)
        t.isDaemon = true
        t
    }

    private val lock = ReentrantLock(true)
    private var lastTaskTime = 0L//마지막으로 task 실행시간 millisecond
    private var stopTime = 0L       // 백그라운드 들어간 시간 millisecond
    private var playTime = 0L       // 게임 실행 한 초 seconds
    private var playOutTime = 0L    // 백그라운드 있던 시간 seconds
    internal var prevLatency = 0L
    internal var beforeVid = ""
    internal var beforeUid = ""
    private var isStarted = false
    private var startTime: Long = 0L

    fun onStart(){
        lock.lock()
        try {
            LoggerImpl.d(TAG, "onStart()")
            startTime = getCurrentTime()
            if(!isStarted){
                isStarted = true

                if (HiveLifecycle.account.vid != null) {
                    // A vid that differs from beforeVid clears all counters; uid is compared only
                    // when there is no vid.
                    if(beforeVid != HiveLifecycle.account.vid) reset()
                } else if (HiveLifecycle.account.uid != null) {
                    if (beforeUid != HiveLifecycle.account.uid) reset()
                }
                // First delay is what is left of the current period: a task 50 s ago gives 70000
                // ms, and after reset (lastTaskTime 0) the value is negative, so the task runs at
                // once.
                var localPeriodTime = lastTaskTime + periodTime - getCurrentTime()
                if(localPeriodTime < 0 ) localPeriodTime = 0                         //마지막 task 실행 이후 지났으면  바로 실행

                var outTime = getCurrentTime() - stopTime
                if (0L != stopTime) playOutTime += outTime / 1000

                // If the time away is longer than a period, outTime becomes the part of the period
                // not played before the stop, e.g. last task at 0, stop at 30 s, away 200 s gives
                // 90000, so the first run reports 30 s.
                if (outTime > periodTime) outTime = periodTime - (stopTime - lastTaskTime)  //120초 이후 stopTime 이면  120 - (stopTime - lastTaskTime)


                val action = Runnable {
                    // Only the first run after onStart deducts outTime: 120000 - 90000 gives 30,
                    // and any result outside 0..120 counts as 0.
                    val time = (periodTime - outTime) / 1000        //백그라운드 시간을 뺀 실행 시간 계산
                    val runningTime = if(time in 0..120) time else 0L         //계산 오류 대비
                    playTime += runningTime
                    outTime = 0L

                    // Runs before sending so a changed vid can replace playTime and clear
                    // playOutTime.
                    checkChangedVid()
                    AnalyticsNetwork.concurrent(
                        runningTime,
                        playTime,
                        playOutTime,
                        prevLatency
                    ) { }
                    this.lastTaskTime = getCurrentTime()
                }

                // Cancels any earlier schedule, interrupting it if running, so only one repeating
                // task exists.
                future?.cancel(true)
                future =
                    executor.scheduleAtFixedRate(action, localPeriodTime, periodTime, TimeUnit.MILLISECONDS)
            }else{
                LoggerImpl.d(TAG, "already onStart()")
            }
        }catch (e : Exception){
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStart() exception: ${e.message}")
        }finally {
            lock.unlock()
        }
    }

    fun onStop(){
        lock.lock()
        try {
            LoggerImpl.d(TAG, "onStop()")
            if(isStarted){
                isStarted = false
                future?.cancel(true)
                stopTime = getCurrentTime()
            }else{
                LoggerImpl.d(TAG, "already onStop()")
            }
        }catch (e : Exception){
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStop() exception: ${e.message}")
        }finally {
            lock.unlock()
        }
    }

    private fun reset(){
        lastTaskTime = 0L
        stopTime = 0L
        playTime = 0L
        playOutTime = 0L
        beforeVid = ""
        beforeUid = ""
    }

    private fun getCurrentTime(): Long {
        return HIVETime.HIVEGetHIVETimeTimestamp().time
    }

    /**
     * When vid has moved from a non-empty beforeVid, playTime restarts at the seconds since the
     * last onStart: 45 s gives 45, 300 s gives 0 because only values under 120 are kept.
     */
    private fun checkChangedVid() {
        HiveLifecycle.account.vid?.let {
            if (!beforeVid.isNullOrEmpty() && it != beforeVid) {
                playOutTime = 0L

                //게임을 실행한 시간만큼만 카운트한다.
                var runningTime: Long? = (getCurrentTime() - startTime) / 1000L
                runningTime = if (runningTime!! < 120) runningTime else null
                playTime = runningTime ?: 0L
            }
        }
    }
}
