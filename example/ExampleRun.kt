package example

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.appsflyer.share.CrossPromotionHelper
import com.obnenor.gandalf.R
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.sun.net.httpserver.HttpServer
import example.app.ExampleActivity
import example.engine.EngineScript
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Hosts both examples under Robolectric (the Android host here), against the backend stand-in at
 * -Dgandalf.url. Not a test: it only runs the examples and lets them print.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Before
    fun pointAtStandIn() {
        Environment.PROD.url = System.getProperty("gandalf.url", Environment.PROD.url)
    }

    @Test
    fun app() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // The bundled config sets no limits, the stand-in's context does (it may come during setup()).
        awaitContext { activity.gandalf.limits.globalInterval != null }
        activity.onScreens()
        runLooper(2_000) // offers print; queued events reach the stand-in
    }

    @Test
    fun engine() {
        // AppsFlyer stand-in: answers the cross-promo click link with the store redirect.
        val appsFlyer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        appsFlyer.createContext("/") {
            println("appsflyer stand-in | got ${it.requestURI}")
            it.responseHeaders.add("Location", "market://details?id=" + it.requestURI.path.trim('/'))
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        appsFlyer.start()
        CrossPromotionHelper.setUrl(mapOf("app" to "http://127.0.0.1:${appsFlyer.address.port}"))
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val script = EngineScript(activity)
            script.start()
            val bundled = GandalfManager.limits()
            awaitContext { GandalfManager.limits() != bundled }
            script.play()
            // The player taps the promo dialog's action button.
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYes).performClick()
            runLooper(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
            println("engine | store opened -> ${shadowOf(activity).nextStartedActivity?.data}")
            runLooper(2_000)
        } finally {
            appsFlyer.stop(0)
        }
    }

    private fun awaitContext(loaded: () -> Boolean) = check(runLooper(10_000, loaded)) {
        "No context from the backend stand-in at ${Environment.PROD.url}: start it first (README)"
    }

    /** Runs the main looper for up to [ms], or until [until] holds. */
    private fun runLooper(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            Thread.sleep(20)
        }
        return false
    }
}
