/*
 * Reads the signature string from a signature response and posts it to the callback through the
 * handler, passing null when the response failed or the read threw.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.iapv4.Signature

internal class SignatureResponseCallback(
    private val handler: Handler,
    private val callback: (signature: String?) -> Unit
) : (Signature) -> Unit {

    override fun invoke(response: Signature) {
        var signature: String? = null
        if (response.response.isSuccess) {
            try {
                // A successful response without the field yields an empty string, not null.
                signature = response.response.contentJSONObject.optString("signature")
            } catch (e: Exception) {
                LoggerImpl.wL("create ResponseSignature Exception: $e, \noriginal: ${response.response}")
                LoggerImpl.wR("create ResponseSignature Exception: $e")
            }
        }
        handler.post { callback(signature) }
    }
}
