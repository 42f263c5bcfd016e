package com.galvivo.core

/**
 * The answer to a Request: the outcome, the HTTP status, headers and body.
 */
class Response(
    val request: Request,
    val result: Result
) {
    var httpStatusCode: Int = 0
    val header: MutableMap<String, String> = mutableMapOf()
    var content: ByteArray? = null

    val isSuccess: Boolean
        get() = result.isSuccess

    override fun toString(): String =
        "\n  [Response] : \nurl = ${request.url}\n$result\nhttpStatusCode = $httpStatusCode\n" +
            "content = ${content?.let { String(it, Charsets.UTF_8) }}\n"
}
