/*
 * Wraps a ProtocolRequest: it builds the request's core request, sends it over the network and
 * feeds the response back into the same object, which request() returns. A send stops early when
 * the device reports no connection. Otherwise it may swap in a mirror URL up front and runs the
 * send, either once or as a two-thread race. If that fails and no mirror was used, it tries once
 * more against a mirror URL. The callback form does all of this on a new daemon HandlerThread, so
 * the callback runs off the caller's thread.
 */
package com.galvivo.protocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result

class Protocol<T : ProtocolRequest>(createT: () -> T) {
    companion object {
        /**
         * Lets callers write Protocol<SomeRequest>(). The request is built by reflection, so T
         * needs a no-argument constructor or newInstance throws.
         */
        inline operator fun <reified T : ProtocolRequest> invoke() = Protocol {
            T::class.java.getDeclaredConstructor().newInstance()
        }
    }

    private val x = createT()
    val protocol: T
        get() = x

    /**
     * Read from the global setting when the object is built. When true, each send runs the
     * two-thread race in retryNetwork instead of a single synchronous call.
     */
    var retryNetwork: Boolean = Configuration.retryNetwork

    fun setHeader(key: HiveKeys, value: String) = apply { x.setHeader(key, value) }
    fun setHeader(name: String, value: String) = apply { x.setHeader(name, value) }
    fun setParam(key: HiveKeys, value: Any?) = apply { x.setParam(key, value) }
    fun setParam(name: String, value: Any?) = apply { x.setParam(name, value) }
    fun hasParam(key: HiveKeys) = x.hasParam(key)
    fun hasParam(name: String) = x.hasParam(name)
    fun isNull(key: HiveKeys) = x.isNull(key)
    fun isNull(name: String) = x.isNull(name)

    fun request(): T = innerRequest()

    fun request(callback: (T) -> Unit) {
        val thread = HandlerThread("ProtocolRequestThread_${hashCode()}").apply {
            isDaemon = true
        }
        thread.start()
        val protocol = this
        Handler(thread.looper).post {
            callback(protocol.innerRequest())
            // The thread serves exactly one task, so its looper is quit once the callback returns.
            thread.quit()
        }
    }

    private fun innerRequest(): T {
        x.toResponse(mirrorUrl(x.toCoreRequest()))
        return x
    }

    private fun mirrorUrl(coreRequest: Request): Response {
        if (Platform.readNetworkType() == "notConnected") {
            return Response(
                request = coreRequest,
                result = Result(Result.Code.NotConnected, "Network not connected.")
            ).also {
                Logger.protocolLog("[HiveProtocol] Network not connected. $it", Logger.LogType.Warning)
            }
        }

        // With direct mirroring on, a known mirror is used from the start: it is the delayed
        // second attempt in the race, or the only request when racing is off. If getMirrorUrl
        // returns null, mirrorRequest stays null.
        val mirrorRequest = if (Configuration.isMirrorUrlDirect) {
            UrlManager.getMirrorUrl(coreRequest.url)?.let {
                coreRequest.copyMirrorInstance(it)
            }
        } else {
            null
        }

        val response = retryNetwork(coreRequest, mirrorRequest)
        // The fallback runs only when the first round failed and no mirror was used. For example,
        // with direct mirroring off and a failed response, there is one more round against the
        // mirror, or the original failure is returned if no mirror is known.
        return if (response.isSuccess || mirrorRequest != null) {
            response
        } else {
            UrlManager.getMirrorUrl(coreRequest.url)?.let { mirrorUrl ->
                coreRequest.copyMirrorInstance(mirrorUrl).let { mirrorRequest ->
                    Logger.protocolLog("\n[HiveProtocol] Mirror Url: $mirrorUrl", Logger.LogType.Warning)
                    if (Logger.logEnable) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                HiveCoreInitializer.initContext,
                                "[HIVEProtocol] Mirror Url: $mirrorUrl",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    retryNetwork(coreRequest, mirrorRequest)
                }
            } ?: response
        }
    }

    private fun retryNetwork(coreRequest: Request, retryRequest: Request? = null): Response {
        val hashCode = hashCode()

        // Thread A sends coreRequest at once, and thread B sends retryRequest (or coreRequest
        // again) after 5000 ms. If A succeeds within that time, it quits B, which drops B's
        // pending delayed task. If A fails, it quits only itself and B's send still runs. When B's
        // send finishes, it quits both threads. The caller blocks on join until both threads end.
        return if (retryNetwork) {
            val httpThreadA = RetryHandlerThread("httpRetryThread_$hashCode-A").apply {
                isDaemon = true
            }
            val httpThreadB = RetryHandlerThread("httpRetryThread_$hashCode-B").apply {
                isDaemon = true
            }

            try {
                httpThreadA.start()
                httpThreadB.start()

                val handlerA = httpThreadA.threadHandler
                val handlerB = httpThreadB.threadHandler
                if (handlerA.post {
                        val coreResponse = Network.sync(coreRequest)
                        if (coreResponse.isSuccess) {
                            httpThreadB.quit()
                        }
                        httpThreadA.response = coreResponse
                        httpThreadA.quit()
                    }.not()) {
                    Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode-A handler post failed.", Logger.LogType.Warning)
                }
                if (handlerB.postDelayed({
                        httpThreadB.response = Network.sync(retryRequest ?: coreRequest)
                        httpThreadA.quit()
                        httpThreadB.quit()
                    }, 5000L).not()) {
                    Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode-B handler postDelayed failed.", Logger.LogType.Warning)
                }

                runCatching { httpThreadA.join() }
                runCatching { httpThreadB.join() }
            } catch (throwable: Throwable) {
                Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode Exception: $throwable", Logger.LogType.Warning)
            }

            runCatching { httpThreadA.interrupt() }
            runCatching { httpThreadB.interrupt() }
            // B's response is used whenever it exists, even if A also got one. With neither, a
            // Failed result is built.
            httpThreadB.response ?: httpThreadA.response ?: Response(request = coreRequest, result = Result(Result.Code.Failed))
        } else {
            Network.sync(retryRequest ?: coreRequest)
        }
    }

    override fun toString(): String {
        return x.toString()
    }

    private inner class RetryHandlerThread(name: String) : HandlerThread(name) {
        var response: Response? = null

        private var mHandler: Handler? = null
        /**
         * Created lazily on first use. Reading looper blocks until the thread has started and
         * prepared its looper, so start() must come first. (HandlerThread has a hidden
         * getThreadHandler of its own, hence the JVM name.)
         */
        @get:JvmName("retryThreadHandler")
        val threadHandler: Handler
            get() {
                var handler = mHandler
                if (handler == null) {
                    handler = Handler(looper)
                    mHandler = handler
                }
                return handler
            }
    }
}
