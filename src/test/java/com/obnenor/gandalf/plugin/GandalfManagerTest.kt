/*
 * Tests GandalfManager, which returns campaigns, limits and content as JSON strings. A lazily
 * started loopback HttpServer serves an image and redirects and logs each request. A lazily
 * started Backend serves a fixed context whose image and link URLs point at that host. Both start
 * on first use and are never stopped, so later tests in the same JVM share them. startManager
 * points PROD at the backend, inits the manager from a resumed activity and waits until an event
 * gets a campaign, i.e. until the context has loaded. One test writes bytes through a file-output
 * bridge.
 */
package com.obnenor.gandalf.plugin

import android.app.Activity
import android.os.Looper
import com.google.gson.JsonParser
import com.obnenor.gandalf.network.Environment
import com.safedk.android.internal.partials.SoomlaFilesBridge
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** Paths and queries that reached [host]. */
internal val requests = CopyOnWriteArrayList<String>()

/**
 * Loopback stand-in for the image host and AppsFlyer's click link: /a.png is a 1x1 PNG, /<package>
 * answers 302 to the package's store page, anything else 404.
 */
internal val host: String by lazy {
    val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // A single handler on "/" gets every path.
    server.createContext("/") { ex ->
        requests += ex.requestURI.toString()
        // Drops the leading slash, so "/a.png" becomes "a.png".
        val path = ex.requestURI.path.drop(1)
        when {
            // The declared length matches the body written next.
            path == "a.png" -> ex.sendResponseHeaders(200, png.size.toLong()).also { ex.responseBody.write(png) }
            // A length of -1 sends no body, just the Location header with the 302.
            path.startsWith("com.") -> ex.responseHeaders.add("Location", "market://details?id=$path")
                .also { ex.sendResponseHeaders(302, -1) }
            else -> ex.sendResponseHeaders(404, -1)
        }
        // Closing the exchange finishes the response; without it the client would keep waiting.
        ex.close()
    }
    server.start()
    "http://127.0.0.1:${server.address.port}"
}

private val backend by lazy {
    // The image campaign points at the served a.png, while no_image points at none.png, which gets
    // a 404; the last argument is the token lifetime.
    Backend(0, JsonParser.parseString("""{"campaigns": [
      {"name": "alert", "campaign_type": "cross_promo", "placements": ["alert"], "info": {"destination": "com.example.other",
        "creative": {"type": "system_alert", "info": {"lang": "en", "title": "Hi", "body": "Try it", "close_btn": "No", "action_btn": "Yes"}}}},
      {"name": "image", "campaign_type": "cross_promo", "placements": ["image"], "info": {"destination": "com.example.other",
        "creative": {"type": "image", "info": {"portrait": "$host/a.png", "close_button_show_timeout": 3}}}},
      {"name": "no_image", "campaign_type": "external", "placements": ["no_image"], "info": {"destination": "$host/page",
        "creative": {"type": "image", "info": {"portrait": "$host/none.png"}}}},
      {"name": "top", "campaign_type": "banner", "placements": ["banner"], "info": {"position": "top"}}],
      "limits": {"global_interval": 30, "impression_per_session_limit": 5},
      "content": {"levels": [{"key": "lvl", "link": "l1", "previews": ["p1"], "tags": ["a", "b"]},
        {"key": "lvl", "link": "l2", "tags": ["b"]}, {"key": "other", "link": "l3", "tags": ["a"]}]}}"""), 3600).start()
}

/** Loops the main looper until [get] gives a value, for 10 s at most. */
internal fun <T> waitFor(get: () -> T?): T? {
    // Unlike a failing wait, this returns null on timeout, so callers must check the value
    // themselves.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        get()?.let { return it }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return null
}

/** Inits GandalfManager (user "user1") against the backend stand-in; returns once [event] has a campaign. */
internal fun startManager(event: String): Activity {
    Environment.PROD.url = backend.url
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    GandalfManager.init(activity, "app", "none.json", "user1")
    // The result is ignored; if the context never loads, later assertions fail instead.
    waitFor { GandalfManager.campaign(event, null) }
    return activity
}

@RunWith(RobolectricTestRunner::class)
class GandalfManagerTest {

    private fun json(text: String?) = JsonParser.parseString(text)

    @Test
    fun campaignLimitsAndContentGoOutAsGdfJson() {
        startManager("alert")
        // A package destination is tagged Application, and a URL destination Link.
        assertEquals(
            json("""{"type": "CrossPromo", "name": "alert", "destination": {"type": "Application", "value": "com.example.other"}}"""),
            json(GandalfManager.campaign("alert", null))
        )
        assertEquals(
            json("""{"type": "External", "name": "no_image", "destination": {"type": "Link", "value": "$host/page"}}"""),
            json(GandalfManager.campaign("no_image", null))
        )
        assertEquals(
            json("""{"type": "Banner", "name": "top", "position": "Top"}"""),
            json(GandalfManager.campaign("banner", null))
        )
        assertNull(GandalfManager.campaign("nothing", null))
        // The context sets only two limits; the others come out as 0 for intervals and
        // Int.MAX_VALUE for interstitials per session.
        assertEquals(
            json("""{"globalInterval": 30, "sessionsInterval": 0, "interstitialInterval": 0,
                "interstitialPerSession": ${Int.MAX_VALUE}, "impressionPerSession": 5}"""),
            json(GandalfManager.limits())
        )
        // The tag filter ["a"] keeps only l1 of key "lvl", and previews and tags are emitted as
        // JSON-encoded strings rather than arrays.
        assertEquals(
            json("""[{"key": "lvl", "link": "l1", "previews": "[\"p1\"]", "tags": "[\"a\",\"b\"]"}]"""),
            json(GandalfManager.contentList("levels", "lvl", """["a"]"""))
        )
        // With null tags, every entry with the key is returned, in list order.
        assertEquals(listOf("l1", "l2"), json(GandalfManager.contentList("levels", "lvl", null)).asJsonArray.map { it.asJsonObject["link"].asString })
    }

    @Test
    fun soomlaFilesBridgeWritesTheFileBytes() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "soomla.bin")
        // Writes through the bridge's output-stream factory and then reads the same bytes back
        // from disk.
        SoomlaFilesBridge.fileOutputStreamCtor(file).use { it.write(byteArrayOf(1, 2, 3)) }
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
    }
}
