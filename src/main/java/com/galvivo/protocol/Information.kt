package com.galvivo.protocol

/**
 * Protocol Information
 * @property Version 버전 정보
 */
object Information {
    /** Version Ex) 1.0.0 **/
    const val Version = "24.0.0"
}
