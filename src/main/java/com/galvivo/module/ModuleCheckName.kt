package com.galvivo.module

/**
 * The names under which modules report their versions.
 */
object ModuleCheckName {
    const val Hive_Authv4_Real_Name_Verification = "Hive_Authv4_Real_Name_Verification"
    const val hive_Promotion_Google_Inappreview = "hive_Promotion_Google_Inappreview"
    const val google_Play_Review = "google_Play_Review"
}
