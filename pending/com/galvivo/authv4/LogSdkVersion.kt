package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.base.LoggerImpl

internal fun logSdkVersion() {
    val builder = StringBuilder()

    // Core and protocol versions are fixed text here, while the SDK version comes from
    // Configuration at run time.
    builder.append("\n\n").apply {
        append("=== ").append("Hive Core Version").append(" ===\n")
        append("Hive Core = ").append("24.0.0").append("\n")
        append("Hive Protocol = ").append("24.0.0").append("\n")
        append("\n")
        append("=== ").append("SDK Version").append(" ===\n")
        append("\n")
        append("Hive SDK = ").append(Configuration.hiveSDKVersion).append("\n")
    }

    LoggerImpl.i(
        "Hive",
        builder.toString()
    )
}
