/*
 * Wraps a caller's AuthInitializeListener. When a result arrives, it clears both of AuthImpl's
 * in-progress initialize flags at once on the calling thread, then logs and forwards the result to
 * the caller on the main thread.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Auth
import com.galvivo.Auth.AuthInitResult
import com.galvivo.Auth.AuthInitializeListener
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

class AuthInitializeCallback(
    private val fApiName: String,
    private val initializeListener: AuthInitializeListener?
): AuthInitializeListener {
    override fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?) {
        // Both flags are cleared before the post, so they are already false when the wrapped
        // listener runs.
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            initializeListener?.onAuthInitialize(result, authInitResult)
        }
    }
}
