package com.galvivo.platformhelper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/** Opens a page in the device's browser; the output is the browser's result code. */
class BrowserResultContract(private val data: InAppBrowserData) : ActivityResultContract<Uri, Int>() {
    override fun createIntent(context: Context, input: Uri): Intent = Intent(Intent.ACTION_VIEW, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Int = resultCode
}
