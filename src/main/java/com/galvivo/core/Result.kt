package com.galvivo.core

/**
 * The outcome of a network call of the Kotlin layers.
 */
class Result @JvmOverloads constructor(var code: Code, var message: String = "") {

    enum class Code { Success, Failed, NotConnected, InvalidParameters, Timeout, Unknown }

    val isSuccess: Boolean
        get() = code == Code.Success

    override fun toString(): String = "Result(code=$code, message=$message)"
}
