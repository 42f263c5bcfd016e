/*
 * Schedules local push notifications as AlarmManager alarms that broadcast to LocalPushReceiver,
 * each keyed by its notice ID. It keeps a stored copy of each push through PushResourceHandler so
 * the alarms can be rebuilt, and on first use of the object loadConfig reschedules every stored
 * push. Register and unregister requests never run on the caller's thread: they are put on
 * registerQueue and drained in order by a coroutine on a single-thread executor, so the store and
 * the alarms change one request at a time.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.base.LoggerImpl
import com.galvivo.push.PushConfig

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal object LocalMessaging {
    /**
     * Backed by one thread, so coroutines launched here never overlap and queued tasks run in the
     * order they were offered.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /**
     * Runs before registerQueue below is assigned, because Kotlin runs initializers in declaration
     * order, so loadConfig must not touch the queue.
     */
    init {
        loadConfig()
    }

    val registerQueue: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()

    private fun loadConfig() {
        LoggerImpl.d(PushConfig.TAG, "loadConfig")
        val context = Configuration.context!!
        val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Rebuilds one alarm per stored resource; with an empty store nothing is scheduled.
        for (resource in PushResourceHandler.map.values) {
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            // FLAG_UPDATE_CURRENT : 기존 Intent가 수정하거나 추가된다.
            // FLAG_IMMUTABLE : pendingIntent 를 활용한 곳에서 Intent 변경이 불가능하다.
            val newIntent = PushResourceHandler.putIntentExtra(intent, resource)
            // The notice ID is the request code, so each push has its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. Scheduling the same ID again therefore
            // replaces its earlier alarm instead of adding a second one. Example for the delay
            // below: saved wall time 1,000,000 ms, delay 60,000 ms and now 1,030,000 ms give
            // elapsedRealtime plus 30,000 ms.
            val pi = PendingIntent.getBroadcast(context.applicationContext, resource.getNoticeID(), newIntent, if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
            // The stored elapsed time may be from an earlier boot, so the trigger is now plus the
            // wall time left until the push is due; an already past time fires immediately.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + resource.savedCurrentTime + resource.triggerAtTime - System.currentTimeMillis(), pi)
        }
    }

    /**
     * Only queues the work, so the caller returns before the push is stored or the alarm exists.
     */
    fun registerLocalpush(localPush: Push.LocalPush) {
        addRegisterQueue{
            LoggerImpl.d(Push.TAG, "registerLocalPush start : ${localPush.noticeID}")
            val context = Configuration.context!!
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val currentTimeMillis = System.currentTimeMillis()
            // after is in seconds: after = 60 gives 60,000 ms, counted from when this task runs,
            // not from the call.
            val triggerTime = localPush.after * 1000L

            val resource = PushResource(context.packageName, elapsedRealtime, currentTimeMillis, triggerTime)
            resource.setData(localPush)
            // Stored before scheduling so that loadConfig can rebuild this alarm when the process
            // starts again.
            PushResourceHandler.add(context.applicationContext, resource.getNoticeID(), resource)
            val newIntent = PushResourceHandler.putIntentExtra(intent, resource)
            // FLAG_UPDATE_CURRENT : 기존 Intent가 수정하거나 추가된다.
            // FLAG_IMMUTABLE : pendingIntent 를 활용한 곳에서 Intent 변경이 불가능하다.
            val pi = PendingIntent.getBroadcast(context.applicationContext, resource.getNoticeID(), newIntent, if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
            val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is in Doze;
            // older releases use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapsedRealtime + triggerTime,
                    pi
                )
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + triggerTime,
                    pi
                )
            }
        }
    }

    fun unRegisterLocalpush(noticeID: Int) {
        addRegisterQueue{
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $noticeID")
            val context = Configuration.context!!
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            // The intent carries no extras, but PendingIntent matching ignores extras, so the same
            // component and request code find the alarm scheduled for this notice ID.
            val pi = PendingIntent.getBroadcast(context.applicationContext, noticeID, intent,
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Dropping the stored copy stops loadConfig from scheduling this push again.
            PushResourceHandler.remove(context, noticeID)
            am.cancel(pi)
        }
    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null or empty list does nothing; otherwise each ID is queued as its own task.
        if (noticeIDs.isNullOrEmpty()){
            return
        }

        for (id in noticeIDs) unRegisterLocalpush(id)
    }


    /**
     * 모든 Local Push 를 취소한다.
     */
    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        // This loop only queues work; the entries are removed later, on the worker thread.
        for (resource in PushResourceHandler.map.values) {
            unRegisterLocalpush(resource.getNoticeID())
        }
    }

    /**
     * Add queue for processing local push register work.
     * @param runnable adds the Runnable instance to be queued for execution.
     */
    private fun addRegisterQueue(runnable: Runnable) {
        // Any exception from offer is swallowed, and a drain is still launched.
        runCatching{ registerQueue.offer(runnable) }

        // Each call launches a drain; since the dispatcher has one thread, a later coroutine that
        // finds the queue already emptied by an earlier one just ends.
        scope.launch {
            // 큐에 쌓인 작업을 순서대로 처리
            while (registerQueue.isNotEmpty()) {
                registerQueue.poll()?.run()
            }
        }
    }
}
