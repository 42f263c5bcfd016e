package com.galvivo.core

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Hive 请求类
 *
 * @property url String 网址
 * @property method Request.MethodType 请求方式
 * @property header Map<String, String> 请求头
 * @property body ByteArray 请求体
 * @property contentType Request.ContentType
 * @property readTimeoutSeconds Int
 * @property connectTimeoutSeconds Int
 */
data class Request(
    var url: String,
    var method: MethodType = MethodType.POST,
    var header: MutableMap<String, String> = mutableMapOf(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = byteArrayOf(),
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
) {

    /**
     * Body-only constructor keeps the POST default, so it suits posting a payload with the
     * remaining defaults.
     */
    constructor(url: String, body: ByteArray) : this(url, MethodType.POST, body = body)

    /**
     * Passes an empty body explicitly; a GET built here sends no payload.
     */
    constructor(url: String, method: MethodType) : this(url, method, body = byteArrayOf())

    constructor() : this("")

    /**
     * 内容类型
     * @property value String
     */
    enum class ContentType(val value: String) {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none")
    }

    /**
     * 请求方式
     * @property value String
     */
    enum class MethodType(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    var logBody: String? = null

        /**
         * 未设置时返回格式化后的请求体（JSON 格式化失败则返回原始文本）用于日志显示
         */
        get() {

            // A blank override counts as unset, so assigning "" still falls back to the body text.
            return if (field.isNullOrBlank()) {

                try {
                    // Pretty-prints with an indent of 4 only when the body parses as a JSON
                    // object; a JSON array or plain text falls through to the raw string.
                    JSONObject(String(body)).toString(4)
                } catch (e: Exception) {
                    String(body)
                }

            } else {
                field
            }
        }

    var sendObserver: Boolean = false

    /**
     * Debug network logging forces this on, so setting false only takes effect when that flag is
     * off.
     */
    var printNetworkLog: Boolean = true
        get() = Logger.debugNetworkLog || field

    /**
     * Tracks whether the next parameter starts the query with '?'. A url that already has a query
     * continues with '&' regardless of this flag.
     */
    private var isUrlParamFirst = true

    /**
     * 向 Url 追加参数
     * @param key String
     * @param value String
     */
    fun addUrlParam(key: String, value: String) {

        // 对特殊字符进行编码
        val encodeKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encodeValue = URLEncoder.encode(value, Charsets.UTF_8.name())

        // For example, adding ("a","1") then ("b","x y") appends "?a=1&b=x+y".
        if (isUrlParamFirst && '?' !in url) {
            isUrlParamFirst = false
            url += "?$encodeKey=$encodeValue"
        } else {
            url += "&$encodeKey=$encodeValue"
        }
    }

    /**
     * 复制一份 url 改为 mirrorUrl 的请求实例，
     * 并保留日志内容、观察者、日志输出及参数拼接状态
     */
    fun copyMirrorInstance(mirrorUrl: String = url): Request {
        // data-class copy only carries constructor properties, so the body-declared state is
        // copied by hand below.
        return copy(url = mirrorUrl).apply {
            logBody = this@Request.logBody
            sendObserver = this@Request.sendObserver
            printNetworkLog = this@Request.printNetworkLog
            // Keeping this flag lets params added to the mirror continue with '&' instead of
            // restarting with '?'.
            isUrlParamFirst = this@Request.isUrlParamFirst
        }
    }

    /**
     * 显示完整的请求参数
     * @return String
     */
    override fun toString(): String {

        val headers = StringBuffer()
        // The first header has no separator; later ones go on new lines indented to line up under
        // "header = ".
        var isFirst = true
        header.forEach { (key, value) ->
            headers.append(
                "${if (isFirst) run {
                    isFirst = false
                    ""
                } else {
                    "\n         "
                }}$key=[$value]"
            )
        }

        return "\n\n  [Request] : \n" +
                "url = $url\n" +
                "method = $method\n" +
                "readTimeoutSeconds = $readTimeoutSeconds\n" +
                "connectTimeoutSeconds = $connectTimeoutSeconds\n" +
                "header = $headers\n" +
                "contentType = ${contentType.value}\n" +
                "human readable body = \n$logBody\n"
    }

}
