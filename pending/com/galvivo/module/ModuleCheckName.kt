package com.galvivo.module

/**
 * The names under which modules report their versions.
 */
object ModuleCheckName {
    const val Hive_Authv4_Real_Name_Verification = "Hive_Authv4_Real_Name_Verification"
}
