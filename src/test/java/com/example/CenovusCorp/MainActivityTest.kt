/*
 * Robolectric tests for MainActivity that work through its views and the shadowed WebView, with no
 * network. Each test builds a resumed activity in the field initializers, takes the WebView as the
 * container's first child, and calls the installed WebViewClient and WebChromeClient callbacks
 * directly. Results are read back from the shadows: the last loaded URL, evaluated JavaScript,
 * started intents, goBack counts and whether the task moved to back. Splash timing is simulated by
 * advancing the main looper's clock.
 */
package com.example.CenovusCorp

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {

    /**
     * JUnit creates a new test instance per method, so every test gets its own activity, already
     * through create, start and resume.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity: MainActivity = controller.get()
    /**
     * The cast below fails if the container's first child is ever not the WebView.
     */
    private val container = activity.findViewById<FrameLayout>(R.id.webview_container)!!
    private val webView = container.getChildAt(0) as WebView
    /**
     * This is the client MainActivity installed, so calling it exercises the activity's own error,
     * redirect and page hooks.
     */
    private val client: WebViewClient = shadowOf(webView).webViewClient

    // WebViewManager is an object: Robolectric keeps its WebView across tests, so each test drops it.
    @After
    fun dropPreloadedWebView() {
        // The object's property has a static backing field, so the receiver passed to set is null;
        // renaming the property makes every test fail with NoSuchFieldException.
        WebViewManager::class.java.getDeclaredField("webView").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Only the URL and the main-frame flag vary; the other request fields are fixed and unused by
     * the assertions.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Loads posted to the main looper show up in the shadow only after idling, so every read goes
     * through here.
     */
    private fun lastLoaded(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastLoadedUrl
    }

    /**
     * Three seconds must cover the splash delay; a longer splash would break every test that calls
     * this.
     */
    private fun passSplash() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun startShowsWebViewWithHomeUrlAndDarkBars() {
        passSplash()
        assertEquals(WebViewManager.BASE_URL, lastLoaded())
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        for (id in listOf(R.id.status_bar_placeholder, R.id.navigation_bar_placeholder)) {
            assertEquals(MainActivity.WEB_THEME_COLOR, (activity.findViewById<View>(id)!!.background as ColorDrawable).color)
        }

        // Without a preloaded WebView the home page loads at once, not when the splash ends.
        dropPreloadedWebView()
        // With no preloaded WebView the URL is read without idling or passing the splash, which is
        // what shows the load is immediate.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val freshView = fresh.findViewById<FrameLayout>(R.id.webview_container)!!.getChildAt(0) as WebView
        assertEquals(WebViewManager.BASE_URL, shadowOf(freshView).lastLoadedUrl)
    }

    @Test
    fun preloadedWebViewIsAdopted() {
        // No idling is needed here because the preload already issued the load before the activity
        // existed.
        assertSame(WebViewManager.webView, webView)
        assertEquals(WebViewManager.BASE_URL, shadowOf(webView).lastLoadedUrl)

        dropPreloadedWebView()
        // Preloading with only a context must still set the mixed-content rule, independent of
        // MainActivity.
        WebViewManager.preLoad(activity, WebViewManager.BASE_URL)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, WebViewManager.webView!!.settings.mixedContentMode)
    }

    @Test
    fun splashBlocksBackThenFadesOut() {
        val splash = activity.findViewById<View>(R.id.guide_image_single)!!
        assertEquals(View.VISIBLE, splash.visibility)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back during the splash is swallowed: the task stays in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        passSplash()
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun mainFrameErrorsFailOverToBackupThenErrorPage() {
        val before = lastLoaded()
        // Neither a subframe error nor an error on a non-home URL triggers a new load.
        client.onReceivedError(webView, request(WebViewManager.BASE_URL, mainFrame = false), null)
        client.onReceivedError(webView, request("https://other.example/"), null)
        assertEquals(before, lastLoaded())

        client.onReceivedError(webView, request(WebViewManager.BASE_URL), null)
        assertEquals(WebViewManager.BACKUP_URL, lastLoaded())
        // With no page-finished in between, a backup error changes nothing until resetErrorState,
        // as the next test shows.
        client.onPageFinished(webView, WebViewManager.BASE_URL)
        client.onReceivedError(webView, request(WebViewManager.BACKUP_URL), null)
        assertEquals("file:///android_asset/error.html", lastLoaded())
    }

    @Test
    fun errorPageBridgeGivesBackupUrlAndRearmsFailover() {
        val page = activity.assets.open("error.html").bufferedReader().readText()
        // The bundled error page must call both bridge methods by exactly these names.
        assertTrue(page.contains("AndroidBridge.resetErrorState()") && page.contains("AndroidBridge.getBaseUrl()"))

        // An SSL error on the home URL fails over to the backup just as a load error does.
        client.onReceivedSslError(webView, null, @Suppress("DEPRECATION") SslError(SslError.SSL_UNTRUSTED, SslCertificate("h5", "ca", Date(), Date()), WebViewManager.BASE_URL))
        assertEquals(WebViewManager.BACKUP_URL, lastLoaded())

        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        // The bridge's type is not visible here, so its methods are called by name through
        // reflection.
        fun call(name: String) = bridge.javaClass.getMethod(name).apply { isAccessible = true }.invoke(bridge)
        assertEquals(WebViewManager.BACKUP_URL, call("getBaseUrl"))
        client.onReceivedError(webView, request(WebViewManager.BACKUP_URL), null)
        // While failed over, a further backup error is ignored and nothing new loads.
        assertEquals(WebViewManager.BACKUP_URL, lastLoaded())
        call("resetErrorState")
        client.onReceivedError(webView, request(WebViewManager.BACKUP_URL), null)
        assertEquals("file:///android_asset/error.html", lastLoaded())
    }

    @Test
    fun pageHooksDisableAutocompleteAndReplaceBlank() {
        client.onPageFinished(webView, "https://other.example/")
        // The autocomplete script runs after any finished page, not only the home page.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("setAttribute('autocomplete', 'off')"))
        // Loading another URL first makes the later home-URL load distinguishable from the
        // start-up one.
        webView.loadUrl("https://other.example/")
        client.onPageStarted(webView, "about:blank", null)
        assertEquals(WebViewManager.BASE_URL, lastLoaded())
    }

    @Test
    fun otherSchemesOpenInAnotherApp() {
        // A tel link is handled by the client (true) and opens as an ACTION_VIEW intent carrying
        // the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("tel:123"), started.data)

        // An https link returns false so the WebView loads it itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileChooserReturnsPickOrNull() {
        val chooser = Intent(Intent.ACTION_GET_CONTENT)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = chooser
        }
        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it) }
        val picked = Uri.parse("content://files/1")

        // Two rounds: a picked file with RESULT_OK, then a cancel with null data; each round must
        // reopen the chooser.
        for (data in listOf(Intent().setData(picked), null)) {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(100, started.requestCode)
            // The intent from createIntent is started as it is, with request code 100.
            assertSame(chooser, started.intent)
            shadowOf(activity).receiveResult(chooser, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
        // The shadowed parseResult turns the OK result into the picked URI and the cancel into
        // null.
        assertArrayEquals(arrayOf(picked), results[0])
        assertNull(results[1])
    }

    @Test
    fun backGoesBackOffHomeAndMovesToBackOnHome() {
        passSplash()
        shadowOf(webView).pushEntryToHistory(WebViewManager.BASE_URL)
        // The current entry is the last one pushed, so back from this detail page calls goBack
        // once.
        shadowOf(webView).pushEntryToHistory(WebViewManager.BASE_URL + "/news/detail/12345")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).pushEntryToHistory(WebViewManager.BASE_URL)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // On the home URL the goBack count stays at 1 and the task moves to back instead of the
        // activity finishing.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeDestroysAndDetachesWebView() {
        controller.destroy()
        // The container and webView fields still hold the old views after destroy, which is what
        // lets these checks run.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(0, container.childCount)
    }
}
