package com.galvivo.core

import com.galvivo.base.LoggerImpl

/**
 * The log of the Kotlin screens and of the network and protocol layers: it writes through the
 * SDK's LoggerImpl, so it follows Configuration.setUseLog and the remote logger.
 */
object Logger {

    enum class LogType { Verbose, Debug, Info, Warning, Error }

    /** Whether the SDK logs at all (useLog or remote logging) */
    @JvmStatic
    val logEnable: Boolean
        get() = LoggerImpl.isActivateLogging()

    /** The network layer's log, with stack traces of its failures */
    @JvmStatic
    var coreLogEnable: Boolean = false

    /** Every request printed whatever its own printNetworkLog says */
    @JvmStatic
    var debugNetworkLog: Boolean = false

    /** Whether lines also go to the remote logger (when it is active) */
    @JvmStatic
    var remoteLogEnable: Boolean = false

    private fun log(type: LogType, tag: String?, message: String) {
        val remote = remoteLogEnable
        when (type) {
            LogType.Verbose -> if (remote) LoggerImpl.vB(tag, message) else LoggerImpl.v(tag, message)
            LogType.Debug -> if (remote) LoggerImpl.dB(tag, message) else LoggerImpl.d(tag, message)
            LogType.Info -> if (remote) LoggerImpl.iB(tag, message) else LoggerImpl.i(tag, message)
            LogType.Warning -> if (remote) LoggerImpl.wB(tag, message) else LoggerImpl.w(tag, message)
            LogType.Error -> if (remote) LoggerImpl.eB(tag, message) else LoggerImpl.e(tag, message)
        }
    }

    @JvmStatic
    fun d(message: String) = log(LogType.Debug, null, message)

    @JvmStatic
    fun d(tag: String?, message: String) = log(LogType.Debug, tag, message)

    @JvmStatic
    fun i(message: String) = log(LogType.Info, null, message)

    @JvmStatic
    fun i(tag: String?, message: String) = log(LogType.Info, tag, message)

    @JvmStatic
    fun w(message: String) = log(LogType.Warning, null, message)

    @JvmStatic
    fun w(tag: String?, message: String) = log(LogType.Warning, tag, message)

    /** Lines of the network layer, written only when coreLogEnable is on */
    @JvmStatic
    fun coreLog(message: String, type: LogType = LogType.Debug) {
        if (coreLogEnable || debugNetworkLog) log(type, "HiveCore", message)
    }

    /** Lines of the protocol layer */
    @JvmStatic
    fun protocolLog(message: String, type: LogType = LogType.Debug) = log(type, "HiveProtocol", message)
}
