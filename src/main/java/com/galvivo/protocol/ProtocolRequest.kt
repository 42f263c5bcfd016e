/*
 * Serves as the base for protocol requests: it builds a core Request with a fixed agent header and
 * the observer flag set, collects body parameters in a JSONObject, and keeps the access-token
 * header in step with the held OauthToken. The constructor picks up the current token; subclasses
 * add params, call toCoreRequest to get the request with a pretty-printed log body, and may
 * override toResponse to read the reply.
 */
package com.galvivo.protocol

import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCheck
import org.json.JSONObject

open class ProtocolRequest {
    private var mOauthToken: OauthToken? = null

    val coreRequest: Request = Request().apply {
        header.put("HiveProtocol-Agent", "Hive_Protocol_v26.2.0")
        sendObserver = true
    }

    protected val jsonBody: JSONObject = JSONObject()

    init {
        setOauthToken(OauthToken.getCurrentOauthToken())
    }

    internal fun setHeader(key: HiveKeys, value: String) {
        setHeader(key.value, value)
    }

    internal fun setHeader(name: String, value: String) {
        coreRequest.header.put(name, value)
    }

    internal fun setParam(key: HiveKeys, value: Any?) {
        jsonBody.put(key = key, obj = value)
    }

    internal fun setParam(name: String, value: Any?) {
        jsonBody.putCheck(key = name, obj = value)
    }

    /**
     * A token is held only when it carries an access token; otherwise the header is removed, but
     * any previously held token stays in mOauthToken.
     */
    internal fun setOauthToken(token: OauthToken?) {
        if (token != null && token.accessToken != null) {
            mOauthToken = token
            setHeader(HiveKeys.KEY_X_Access_Token, token.accessToken!!)
        } else {
            coreRequest.header.remove(HiveKeys.KEY_X_Access_Token.value)
        }
    }

    /**
     * preExpire goes straight to OauthToken.isExpire; with no held token the request counts as not
     * expired.
     */
    internal fun isExpireOauthToken(preExpire: Int = 0) : Boolean {
        mOauthToken?.let {
            return it.isExpire(preExpire)
        }
        return false // no token, nothing to expire
    }

    /**
     * A failed refresh, or no token to refresh, clears both the held token and the header, so the
     * result is true only after a successful refresh.
     */
    internal fun refreshOauthToken() : Boolean {
        val token = mOauthToken
        if (token != null && true == token.refresh()) {
            setOauthToken(token)
        } else {
            mOauthToken = null
            setOauthToken(null)
        }
        return null != mOauthToken
    }

    internal fun hasParam(key: HiveKeys): Boolean {
        return jsonBody.has(key.value)
    }

    internal fun hasParam(name: String): Boolean {
        return jsonBody.has(name)
    }

    /**
     * Following JSONObject, this is true both for a missing key and for one holding an explicit
     * JSON null.
     */
    internal fun isNull(key: HiveKeys): Boolean {
        return jsonBody.isNull(key.value)
    }

    internal fun isNull(name: String): Boolean {
        return jsonBody.isNull(name)
    }

    /**
     * The body is serialized with an indent of 4 only into logBody; if that fails, logBody is left
     * as it was and the request is still returned.
     */
    internal open fun toCoreRequest(): Request {
        try {
            coreRequest.logBody = jsonBody.toString(4)
        } catch (_: Exception) {}

        return coreRequest
    }

    override fun toString(): String {
        return coreRequest.toString()
    }

    internal open fun toResponse(coreResponse: Response) {}
}
