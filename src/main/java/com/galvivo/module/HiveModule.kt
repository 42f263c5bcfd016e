package com.galvivo.module

/**
 * A module that registers itself with HiveModuleManager.discover under its name, by which the
 * program looks it up.
 */
interface HiveModule {
    fun getHiveModuleName(): String
}
