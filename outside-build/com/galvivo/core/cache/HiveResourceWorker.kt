/*
 * Works through HiveResourceLoader's task queue on a coroutine launched on the given dispatcher.
 * Each request is answered from the loader's cache, or else by a blocking GET whose non-empty
 * successful body is written to the cache. The outcome goes to the request's listener, posted onto
 * that request's own handler. isIdle lets only one loop run per worker, so a call to work while
 * busy does nothing. Requests taken while loader.isDelayed() is true are set aside and put back on
 * the queue only after the loop ends.
 */
package com.galvivo.core.cache

import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Request
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 缓存资源处理工作
 */
class HiveResourceWorker(
    private val loader: HiveResourceLoader,
    private val dispatcher: CoroutineDispatcher
) {

    /**
     * compareAndSet(true, false) lets exactly one caller start the loop; it is set back to true
     * only after the queue has been drained.
     */
    private var isIdle = AtomicBoolean(true)

    /**
     * Captured once and used only to tag log lines from this instance.
     */
    private val hashCode = this.hashCode()

    fun work() {

        if (isIdle.compareAndSet(true, false)) {

            Logger.d("[HiveResourceWorker]($hashCode) worker state: working")

            CoroutineScope(dispatcher).launch {

                val delayedQueue = mutableListOf<HiveResourceRequestData>()

                while (true) {

                    // The loop ends as soon as peek finds the queue empty; poll can still return
                    // null after a non-null peek, and then the loop simply checks again.
                    loader.peekTaskQueue() ?: break // 任务执行完毕，跳出循环，否则获取到任务继续执行

                    val polled = loader.pollTaskQueue()
                    polled ?: continue

                    // A cache hit skips the network entirely.
                    val cacheData = loader.readCache(polled.url)

                    /**
                     * 缓存数据已存在，直接执行回调
                     */
                    if (cacheData != null) {
                        Logger.d("[HiveResourceWorker]($hashCode) cache data exist: ${polled.url}")

                        val listener = polled.listener

                        listener?.let {
                            polled.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${polled.url}")
                                listener.onLoadingComplete(polled.url, cacheData)
                            }
                        }

                    } else if (loader.isDelayed()) { // 需要延后执行时，暂存任务稍后重新加入队列
                        // Delayed requests are not re-offered inside the loop, because peek would
                        // keep finding them and the loop would never end.
                        delayedQueue += polled
                    } else { // 执行在线请求，获取资源

                        // Network.sync blocks this coroutine, so requests are fetched one at a
                        // time in queue order.
                        val response = Network.sync(Request(polled.url, Request.MethodType.GET))

                        val loadResult = response.content
                        val errorMessage = response.result.message

                        // An empty or null body counts as a failure even when the result reports
                        // success, so nothing empty is ever cached.
                        if (!response.result.isSuccess || loadResult.isNullOrEmpty()) { // 加载错误
                            val listener = polled.listener
                            listener?.let {
                                polled.handler.post {
                                    Logger.w("[HiveResourceWorker]($hashCode) onLoadingFailed: $errorMessage, url: ${polled.url}")
                                    listener.onLoadingFailed(
                                        polled.url,
                                        errorMessage
                                    )
                                }
                            }
                        } else { // 加载正确，缓存结果

                            loadResult?.let {

                                loader.writeCache(polled.url, loadResult)

                                val listener = polled.listener
                                listener?.let {
                                    polled.handler.post {
                                        Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${polled.url}")
                                        listener.onLoadingComplete(polled.url, loadResult)
                                    }
                                }
                            }
                        }
                    }
                }

                // 将执行延后的网络请求重新加入执行队列
                delayedQueue.forEach {
                    loader.offerTaskQueue(it)
                }

                // Idle is restored before the re-check below, so a producer calling work() from
                // now on starts its own loop. Tasks added while the loop was finishing are picked
                // up by the restart. When delayed tasks were re-queued, no restart happens and
                // they wait for the next work() call.
                isIdle.set(true)
                Logger.d("[HiveResourceWorker]($hashCode) worker state: idle")

                // 空闲前新加入的任务需要重新启动工作
                if (delayedQueue.isEmpty() && loader.peekTaskQueue() != null) {
                    work()
                }

            }
        }
    }
}
