/*
 * Preloads the home page into the shared WebView as the app process starts.
 */
package com.example.CenovusCorp

import android.app.Application

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        WebViewManager.preLoad(this, WebViewManager.BASE_URL)
    }
}
