package com.galvivo.core

import android.net.Uri

/**
 * A link a web page of the SDK opens with a non-web scheme (c2shub://login?uid=..): its parts and
 * query parameters.
 */
class Scheme(
    val scheme: String?,
    val host: String?,
    val path: String?,
    val parameter: Map<String, String>,
    val url: String
) {
    constructor(uri: Uri) : this(
        uri.scheme,
        uri.host,
        uri.path,
        uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" },
        uri.toString()
    )

    override fun toString(): String = url
}
