// Stand-in for WebChromeClient.FileChooserParams.parseResult, which needs a WebView provider that
// Robolectric lacks: RESULT_OK with data gives the data's URI(s), anything else gives null.
package com.example.CenovusCorp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric uses this class in place of FileChooserParams for any test whose Config names it.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * JvmStatic gives the companion function a static method on the class, matching the static
         * parseResult it replaces.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            // Clip data takes precedence, one URI per item; data holding neither clip items nor a
            // URI gives null.
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
