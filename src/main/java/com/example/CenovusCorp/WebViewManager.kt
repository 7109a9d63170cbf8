/*
 * Holds one process-wide WebView and the two origins that MainActivity switches between. preLoad
 * creates and starts loading the view only on its first call. MainActivity later takes the view,
 * detaches it from any parent and attaches it to its own container.
 */
package com.example.CenovusCorp

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

object WebViewManager {
    const val BASE_URL = "https://h5.portal.example"
    const val BACKUP_URL = "http://203.0.113.10:8686"

    var webView: WebView? = null
        private set

    // 全局预加载：在后台创建 WebView 并提前加载网页
    fun preLoad(context: Context, url: String) {
        if (webView == null) {
            // Built on the application context, and calls made after the first one ignore their
            // url.
            webView = WebView(context.applicationContext).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        }
    }

    // 把预加载的 WebView 从旧父容器取下，挂载到新的父容器
    fun prepareForAttach(newParent: ViewGroup) {
        // Does nothing when nothing was preloaded.
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            newParent.addView(it)
        }
    }
}
