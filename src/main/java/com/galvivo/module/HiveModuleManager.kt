/*
 * Registry of modules keyed by name; discover keeps the first module registered per name, and
 * lookups return null for unregistered names.
 */
package com.galvivo.module

import com.galvivo.base.LoggerImpl

internal object HiveModuleManager {
	private val initialized: MutableMap<String, HiveModule> = mutableMapOf()

	fun discover(hiveModule: HiveModule): String {
		val moduleName = hiveModule.getHiveModuleName()

		if (initialized[moduleName] == null) {
			initialized[moduleName] = hiveModule
		}

		return moduleName
	}

	fun getHiveModule(hiveModuleName: String): HiveModule? {
		if (initialized.containsKey(hiveModuleName).not()) {
			LoggerImpl.d("$hiveModuleName Library not set.")
			return null
		}

		return initialized[hiveModuleName]
	}

	inline fun <reified T : HiveModule> getHiveModule(): T? {
		// Looks up by T's fully qualified class name; a module of another type under that name
		// yields null.
		val classyName = T::class.java.name
		return getHiveModule(classyName) as? T
	}
}
