package com.galvivo.core.configuration

/** The zones of core.Configuration */
typealias HiveZoneType = com.galvivo.core.Configuration.ZoneType
