/*
 * Hosts one full-screen WebView behind a timed splash image, reusing the WebView that
 * WebViewManager may have preloaded or creating one when none exists. onCreate sets up the system
 * bars and insets, attaches the view, installs settings and clients, and posts the first load, so
 * the load and the splash countdown start together. Main-frame and SSL failures go to
 * handleUrlFailover, which moves once from BASE_URL to BACKUP_URL and then to a bundled error
 * page. isUsingBackupUrl and hasTriggeredFailover are the shared state between those callbacks,
 * onPageFinished and the page's AndroidBridge calls. File chooser callbacks wait in uploadMessage
 * until onActivityResult answers them.
 */
package com.example.CenovusCorp

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private var webView: WebView? = null
    /**
     * Set in onShowFileChooser and cleared after onActivityResult delivers a value, so a callback
     * is answered at most once.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_REQUEST_CODE = 100

    private var singleGuideImage: ImageView? = null
    /**
     * Stays true until the splash fade ends, and onBackPressed ignores Back while it is set.
     */
    private var isSplashActive = true

    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Turned on by the first failover and never turned off in this class, so later reloads and
     * getBaseUrl keep using BACKUP_URL.
     */
    private var isUsingBackupUrl = false
    /**
     * Makes handleUrlFailover act once per failure burst. It is cleared when a home or backup page
     * finishes loading, or when page script calls resetErrorState.
     */
    private var hasTriggeredFailover = false

    companion object {
        val WEB_THEME_COLOR = Color.parseColor("#06080B")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each window change has its own try block, so one failure does not skip the changes after
        // it.
        try {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        } catch (e: Exception) { e.printStackTrace() }

        try {
            @Suppress("DEPRECATION")
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        } catch (e: Exception) { e.printStackTrace() }

        setupImmersionMode()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Autofill is excluded for the whole window tree, and the WebView flag and the
                // onPageFinished script also turn it off.
                window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
        } catch (e: Exception) { e.printStackTrace() }

        setContentView(R.layout.activity_main)

        val container = findViewById<FrameLayout>(R.id.webview_container)
        singleGuideImage = findViewById(R.id.guide_image_single)

        val statusBarPlaceholder = findViewById<View>(R.id.status_bar_placeholder)
        val navBarPlaceholder = findViewById<View>(R.id.navigation_bar_placeholder)

        statusBarPlaceholder?.setBackgroundColor(WEB_THEME_COLOR)
        navBarPlaceholder?.setBackgroundColor(WEB_THEME_COLOR)

        try {
            // The height comes from the platform dimension resource. If the lookup returns 0, the
            // placeholder keeps its layout height.
            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarHeightId > 0) {
                val statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId)
                statusBarPlaceholder?.layoutParams?.height = statusBarHeight
            }
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val navBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (navBarHeightId > 0) {
                // The navigation dimension only decides whether the listener is installed. The
                // height comes from each inset dispatch, so a zero bottom inset collapses the
                // placeholder to 0.
                window.decorView.setOnApplyWindowInsetsListener { _, insets ->
                    val bottomInset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    } else {
                        @Suppress("DEPRECATION")
                        insets.systemWindowInsetBottom
                    }
                    navBarPlaceholder?.layoutParams?.let {
                        it.height = bottomInset
                        // The params are assigned back because changing height alone does not
                        // request a new layout.
                        navBarPlaceholder.layoutParams = it
                    }
                    // Returns the insets unconsumed, so child views still receive them.
                    insets
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // Applied again on a later message, after setContentView has run.
        uiHandler.post { forceStatusBarWhiteIcons() }

        try {
            val preloadedView = WebViewManager.webView
            if (preloadedView != null) {
                (preloadedView.parent as? ViewGroup)?.removeView(preloadedView)
                webView = preloadedView
                container?.addView(webView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            webView = null
        }

        if (webView == null) {
            try {
                webView = WebView(applicationContext)
                container?.addView(webView)
            } catch (e: Exception) { e.printStackTrace() }
        }

        webView?.setBackgroundColor(WEB_THEME_COLOR)

        setupWebViewSettings()
        setupWebChromeClient()

        // Skipped when the preloaded view already has a real URL, so its preload is not restarted.
        uiHandler.post {
            try {
                if (webView?.url == null || webView?.url == "about:blank") {
                    webView?.loadUrl(WebViewManager.BASE_URL)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }

        startSplashCountDown()
    }

    private fun startSplashCountDown() {
        // The activity is the token, so only an earlier countdown is cancelled before the fade is
        // scheduled 2500 ms of uptime later.
        uiHandler.removeCallbacksAndMessages(this)
        uiHandler.postAtTime({
            exitSplashWithAnimation()
        }, this, SystemClock.uptimeMillis() + 2500)
    }

    private fun exitSplashWithAnimation() {
        val splashView = singleGuideImage
        if (splashView == null) {
            isSplashActive = false
            return
        }

        // The 500 ms fade puts the end of the splash about 3000 ms after onCreate. The end action
        // then hides the image, allows Back, and reapplies the bar icons.
        splashView.animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                singleGuideImage?.visibility = View.GONE
                isSplashActive = false
                forceStatusBarWhiteIcons()

                // 【兜底】强制防白屏：如果此时 WebView 还在空白，立即触发主页加载
                if (webView?.url == null || webView?.url == "about:blank") {
                    webView?.loadUrl(if (isUsingBackupUrl) WebViewManager.BACKUP_URL else WebViewManager.BASE_URL)
                }
            }
            .start()
    }

    private fun setupImmersionMode() {
        try {
            // The translucent flags are cleared so the bars take the solid theme color set below.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            window.statusBarColor = WEB_THEME_COLOR
            @Suppress("DEPRECATION")
            window.navigationBarColor = WEB_THEME_COLOR
        } catch (e: Exception) { e.printStackTrace() }
        forceStatusBarWhiteIcons()
    }

    /**
     * On R and later, value 0 under a mask of both light-appearance bits clears them, so bar icons
     * are drawn light. Older versions replace systemUiVisibility with layout flags only, which
     * also drops any light-status flag.
     */
    private fun forceStatusBarWhiteIcons() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                            android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebViewSettings() {
        // Nothing is configured when no WebView could be created.
        val settings = webView?.settings ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView?.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }

            webView?.isFocusable = true
            webView?.isFocusableInTouchMode = true

            @Suppress("DEPRECATION")
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                databaseEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setRenderPriority(WebSettings.RenderPriority.HIGH)
                loadsImagesAutomatically = true
                savePassword = false
                saveFormData = false
            }

            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Page script sees these methods as AndroidBridge. WebView calls them on its own
            // background thread, not the main thread.
            webView?.addJavascriptInterface(object {
                @JavascriptInterface
                fun getBaseUrl(): String {
                    // Tells the page which origin is active.
                    return if (isUsingBackupUrl) WebViewManager.BACKUP_URL else WebViewManager.BASE_URL
                }

                @JavascriptInterface
                fun resetErrorState() {
                    hasTriggeredFailover = false
                }
            }, "AndroidBridge")

            webView?.webViewClient = object : WebViewClient() {

                @Suppress("OVERRIDE_DEPRECATION")
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // The SSL error is always cancelled. Failover runs only when a URL is known
                    // and no failover has happened yet in this burst.
                    val failingUrl = error?.url ?: view?.url ?: ""
                    if (failingUrl.isNotEmpty() && !hasTriggeredFailover) {
                        handler?.cancel()
                        handleUrlFailover(view, failingUrl)
                    } else {
                        handler?.cancel()
                    }
                }

                @Suppress("OVERRIDE_DEPRECATION")
                override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    val targetUrl = failingUrl ?: ""
                    if (targetUrl.startsWith(WebViewManager.BASE_URL) || targetUrl.startsWith(WebViewManager.BACKUP_URL)) {
                        handleUrlFailover(webView, targetUrl)
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Subresource errors are ignored. Only a failed top-level page starts
                    // failover.
                    if (request?.isForMainFrame == true) {
                        handleUrlFailover(view, request.url.toString())
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // 如果 WebView 内部残留 about:blank，页面启动时强制替换为目标网址
                    if (url == "about:blank") {
                        view?.loadUrl(if (isUsingBackupUrl) WebViewManager.BACKUP_URL else WebViewManager.BASE_URL)
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Turns off autocomplete, autocorrect and autocapitalize on every input and
                    // form present when loading ends, and sets password fields to new-password.
                    // Inputs the page adds later are not changed.
                    view?.evaluateJavascript("""
                    (function() {
                        try {
                            var inputs = document.getElementsByTagName('input');
                            for (var i = 0; i < inputs.length; i++) {
                                var item = inputs[i];
                                item.setAttribute('autocomplete', 'off'); 
                                item.setAttribute('autocompletetype', 'off');
                                item.setAttribute('autocorrect', 'off');
                                item.setAttribute('autocapitalize', 'off');
                                
                                if(item.type === 'password') {
                                    item.setAttribute('autocomplete', 'new-password');
                                }
                            }
                            var forms = document.getElementsByTagName('form');
                            for (var j = 0; j < forms.length; j++) {
                                forms[j].setAttribute('autocomplete', 'off');
                            }
                        } catch(e) { console.log(e); }
                    })();
                """.trimIndent(), null)

                    // Reaching home or any backup-host page drops earlier history and re-arms
                    // failover. For example, after a move to BACKUP_URL, a successful backup load
                    // clears hasTriggeredFailover, so a later backup failure can lead to the error
                    // page.
                    if (url != null && (isHomePage(url) || url.contains(Uri.parse(WebViewManager.BACKUP_URL).host ?: ""))) {
                        view?.clearHistory()
                        hasTriggeredFailover = false
                        return
                    }

                    // History is cleared so Back cannot return to the page that failed.
                    if (url == "file:///android_asset/error.html") {
                        view?.clearHistory()
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()
                    // Non-http schemes go to the system. The method returns true even when no app
                    // handles the intent, so WebView never tries to load them itself. http and
                    // https return false, so WebView loads them.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        return try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            true
                        } catch (e: Exception) {
                            true
                        }
                    }
                    return false
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun handleUrlFailover(view: WebView?, failingUrl: String) {
        if (hasTriggeredFailover) return
        if (view == null) return

        val baseHost = Uri.parse(WebViewManager.BASE_URL).host ?: ""
        val backupHost = Uri.parse(WebViewManager.BACKUP_URL).host ?: ""

        if (!isUsingBackupUrl && failingUrl.contains(baseHost)) {
            isUsingBackupUrl = true
            hasTriggeredFailover = true
            view.stopLoading()
            view.post { view.loadUrl(WebViewManager.BACKUP_URL) }
        } else if (isUsingBackupUrl && failingUrl.contains(backupHost)) {
            hasTriggeredFailover = true
            view.stopLoading()
            view.post { view.loadUrl("file:///android_asset/error.html") }
        }
    }

    private fun setupWebChromeClient() {
        try {
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                    // The callback is stored before the chooser opens. If the chooser cannot
                    // start, the callback is dropped and false is returned.
                    uploadMessage = filePathCallback
                    val intent = fileChooserParams?.createIntent()
                    return try {
                        @Suppress("DEPRECATION")
                        startActivityForResult(intent!!, FILE_CHOOSER_REQUEST_CODE)
                        true
                    } catch (e: Exception) {
                        uploadMessage = null
                        false
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // parseResult gives null for a cancelled pick, and that null is still delivered so the
            // page's request completes.
            uploadMessage?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isSplashActive) return
        if (webView?.canGoBack() == true) {
            val list = webView?.copyBackForwardList()
            // Back moves within the page only when there is an earlier entry and the current page
            // is not home. Otherwise the task goes to the background and the activity is not
            // finished.
            if (list?.currentIndex!! > 0 && !isHomePage(webView?.url)) {
                webView?.goBack()
            } else {
                try { moveTaskToBack(true) } catch (e: Exception) { super.onBackPressed() }
            }
        } else {
            try { moveTaskToBack(true) } catch (e: Exception) { super.onBackPressed() }
        }
    }

    // 主页判定：URL 含主域名（或备用主机）且长度足够短
    private fun isHomePage(url: String?): Boolean {
        if (url == null || url == "about:blank") return true
        val baseHost = Uri.parse(WebViewManager.BASE_URL).host ?: ""
        val backupHost = Uri.parse(WebViewManager.BACKUP_URL).host ?: ""
        return (url.contains(baseHost) && url.length <= 35) ||
                (url.contains(backupHost) && url.length <= 28)
    }

    override fun onDestroy() {
        // The null token removes every pending post, including the splash fade, before the view is
        // torn down.
        uiHandler.removeCallbacksAndMessages(null)
        try {
            val container = findViewById<FrameLayout>(R.id.webview_container)
            webView?.apply {
                stopLoading()
                clearHistory()
                removeAllViews()
                container?.removeView(this)
                destroy()
            }
            webView = null
        } catch (e: Exception) { e.printStackTrace() }
        super.onDestroy()
    }
}
