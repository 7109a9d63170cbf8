/*
 * Opens the app the way a launcher would and reports on it, with nothing asserted. It resolves the
 * launch intent from the package manager, builds and resumes that activity, idles the main looper,
 * and draws the window while the splash still covers it. It then advances three seconds past the
 * splash and prints which URL the WebView loaded and whether it is the preloaded instance.
 */
package com.example.CenovusCorp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

// The start: Robolectric, the app's host here, starts the launcher activity that the manifest names.
// Left out of the test run; the README's start command runs it. It asserts nothing.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The double-bang throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()

        val window = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero size makes createBitmap throw
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist,
        // since opening the stream creates no folders.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The same three seconds the tests use to pass the splash.
        looper.idleFor(Duration.ofSeconds(3))
        val webView = activity.findViewById<FrameLayout>(R.id.webview_container)!!.getChildAt(0) as WebView
        println("Started: ${activity.componentName.className}")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        // True means the activity adopted the WebView preloaded by MainApplication rather than
        // creating one.
        println("WebView is the preloaded one: ${webView === WebViewManager.webView}")
        println("Window (with the splash) drawn to: ${png.absolutePath}")
    }
}
