/*
 * Validates a URL and puts a HiveResourceRequestData on HiveResourceLoader according to the Offer
 * mode. Blank URLs are never queued; the listener is told of the failure through the handler.
 * First and OfferWork also call doWork, while any other mode only enqueues.
 */
package com.galvivo.core.cache

import android.os.Handler
import com.galvivo.core.Logger
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 缓存加载请求任务
 *
 * @param url String
 * @param listener HiveResourceLoadingListener?
 * @param offer Offer
 */
fun offerTaskQueue(
    url: String,
    handler: Handler,
    offer: HiveResourceLoader.Offer,
    listener: HiveResourceLoadingListener? = null
) {

    if (url.isBlank()) {
        // Even this immediate rejection is posted, so the listener always runs on the handler's
        // thread, just like the worker's callbacks.
        handler.post {
            listener?.onLoadingFailed(url, "loadImage url is empty")
            Logger.w("[HiveResourceLoader] loadImage url is empty")
        }
    } else {

        when (offer) {

            HiveResourceLoader.Offer.First -> {

                val taskQueue = HiveResourceLoader.taskQueue

                // Only a deque supports insertion at the head; any other queue type appends, so
                // First then behaves like OfferWork.
                if (taskQueue is ConcurrentLinkedDeque) {
                    Logger.d("[HiveResourceLoader] loadImage first: $url")
                    taskQueue.offerFirst(HiveResourceRequestData(handler, url, listener))
                } else {
                    Logger.d("[HiveResourceLoader] loadImage: $url")
                    taskQueue.offer(HiveResourceRequestData(handler, url, listener))
                }

                HiveResourceLoader.doWork()

            }

            HiveResourceLoader.Offer.OfferWork -> {
                Logger.d("[HiveResourceLoader] loadImage: $url")
                HiveResourceLoader.offerTaskQueue(HiveResourceRequestData(handler, url, listener))
                HiveResourceLoader.doWork()
            }

            else -> {
                // The request waits until a later doWork call starts the worker.
                Logger.d("[HiveResourceLoader] loadImage OfferOnly: $url")
                HiveResourceLoader.offerTaskQueue(HiveResourceRequestData(handler, url, listener))
            }

        }
    }
}
