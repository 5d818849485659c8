/*
 * Runs Gandalf against a local Backend HTTP server that records every call it gets. The tests
 * cover the token and context load flow, token reissue, event upload and environment switching.
 * backend() starts a server on a free port and points one Environment's url at it; tearDown stops
 * every server and restores the urls saved when the test instance was built. Loads finish in the
 * background, so tests wait for CampaignsStorage to hold a context, deleting the backup file first
 * whenever they need to see a second load.
 */
package com.obnenor.gandalf.network

import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.analytics.AnalyticsStorage
import com.obnenor.gandalf.analytics.events.CustomSessionEvent
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.model.CampaignType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.io.File

/** Gandalf against the backend stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class BackendSyncTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Saved per test instance before any backend() call changes them, so tearDown can put every
     * Environment back.
     */
    private val urls = Environment.values().map { it.url }
    private val backends = mutableListOf<Backend>()
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    private val serverContext = JsonParser.parseString(File("stubs/backend/context.json").readText())

    private fun backend(
        env: Environment = Environment.PROD,
        context: JsonElement = serverContext,
        lifetime: Long = 3600,
        models: Set<String>? = null
    ) = Backend(0, context, lifetime, models).start().also { backends += it; env.url = it.url }

    @After
    fun tearDown() {
        backends.forEach { it.stop() }
        Environment.values().forEachIndexed { i, env -> env.url = urls[i] }
    }

    private fun gandalf() = Gandalf(app, "app", "default_config.json")

    /**
     * Idles the main looper and sleeps between checks; the final assertTrue makes a ten-second
     * timeout fail the test.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    /** The context backup a load writes; deleting it lets a test see the next load finish. */
    private val backup get() = File(app.cacheDir, "campaigns/context")
    /**
     * Reads through a new CampaignsStorage each time, so it sees what the latest load wrote.
     */
    private fun backedUp() = CampaignsStorage(app).campaignsContext != null

    private fun Backend.methods() = calls.map { it.method }

    @Test
    fun initialSetupLoadsServerContextAndLaterStartUsesItsBackup() {
        val server = backend()
        val gandalf = gandalf()
        // Before any load the default campaign answers, which turns A/B testing off.
        assertEquals("promo_settings", gandalf.campaign("settings")!!.name)
        gandalf.initialSetup()
        await(::backedUp)

        // Exactly one token request, then one context request, in that order.
        assertEquals(listOf("getToken", "getContext"), server.methods())
        assertEquals(false, server.calls[1].params!!.asJsonObject["activate_ab_testing"].asBoolean)
        assertEquals("promo_other_app", gandalf.campaign("settings")!!.name)
        assertEquals(CampaignType.BANNER, gandalf.campaign("main_screen")!!.type)

        // A later start answers from the saved context before (and without) any load.
        server.stop()
        assertEquals("promo_other_app", gandalf().campaign("settings")!!.name)
    }

    @Test
    fun expiredTokenIsReissuedAndLoadSucceeds() {
        // A 2-second token lifetime, paired with the 2.1 s sleep below, leaves the token expired
        // when update runs.
        val server = backend(lifetime = 2)
        val gandalf = gandalf()
        gandalf.initialSetup()
        await(::backedUp)
        val first = server.calls.last { it.method == "getContext" }
        // A/B testing on: getContext carries no params.
        assertNull(first.params)

        // Deleting the backup makes backedUp false until the reload writes it again.
        backup.delete()
        Thread.sleep(2_100)
        gandalf.update()
        await(::backedUp)

        val reissue = server.calls.single { it.method == "reissueToken" }
        // The reissue is sent with the expired token, and the next getContext uses the new one;
        // getToken is not called again.
        assertEquals(first.token, reissue.token)
        val last = server.calls.last()
        assertEquals("getContext", last.method)
        assertNotEquals(first.token, last.token)
        assertEquals(1, server.calls.count { it.method == "getToken" })
    }

    @Test
    fun tokenFetchRetriedFromItsFailureCallbackGetsTheRetrysResult() {
        // The server is stopped at once, so every token request to its url fails.
        backend().stop()
        val auth = gandalf().authManager
        val results = mutableListOf<Result<String>>()
        // The second fetch starts inside the first one's callback; both callbacks must fire, each
        // with a failure.
        auth.fetchAuthorizationToken { first ->
            results += first
            auth.fetchAuthorizationToken { results += it }
        }
        await { results.size == 2 }
        assertTrue(results.all { it.isFailure })
    }

    @Test
    fun storedEventsLeaveQueueAndRefusedOnesStay() {
        // SessionEvent is not in the accepted set, so the server refuses it.
        val accepted = setOf("AppLaunch", "Impression", "Click", "InvalidNativeElement")
        val server = backend(models = accepted)
        val gandalf = gandalf()
        gandalf.trackAppLaunch()
        gandalf.trackSessionStart()
        gandalf.campaign("settings")
        gandalf.trackImpression(CampaignType.CROSS_PROMO)
        gandalf.trackClick(CampaignType.CROSS_PROMO)
        gandalf.campaign("nope")

        val queue = { AnalyticsStorage(app).unsentEvents?.eventModels }
        val storedModels = { server.calls.filter { it.method == "store" }.map { it.params!!.asJsonObject["model"].asString } }
        // Waits until every accepted model is stored, a SessionEvent store has been attempted, and
        // only SessionEvent remains queued.
        await { server.stored.keys == accepted && "SessionEvent" in storedModels() && queue() == setOf("SessionEvent") }

        // Each accepted event arrived once under its model; the refused one is still queued.
        accepted.forEach { assertEquals(it, 1, server.stored.getValue(it).size) }
        // The impression carries the name of the campaign from the earlier "settings" call, and
        // the invalid element carries the unknown event's name.
        assertEquals("promo_settings", server.stored.getValue("Impression")[0].asJsonObject["campaignName"].asString)
        assertEquals("nope", server.stored.getValue("InvalidNativeElement")[0].asJsonObject["name"].asString)
        val session = AnalyticsStorage(app).unsentEvents!!.eventsByModel("SessionEvent")!!.single()
        assertEquals("sessionStart", (session as CustomSessionEvent).eventName)
    }

    @Test
    fun switchingEnvironmentReloadsFromOtherBackend() {
        val prod = backend()
        // STAGING gets its own server with a one-campaign context, so the answer for "settings"
        // shows which backend was loaded.
        val staging = backend(Environment.STAGING, JsonParser.parseString(
            """{"campaigns":[{"name":"staging_promo","campaign_type":"cross_promo","placements":["settings"],
                "info":{"destination":"com.example.staging"}}]}"""
        ))
        val gandalf = gandalf()
        gandalf.initialSetup()
        await(::backedUp)
        assertEquals("promo_other_app", gandalf.campaign("settings")!!.name)

        backup.delete()
        val prodCalls = prod.calls.size
        // Setting the environment alone triggers the reload; nothing else is called before
        // awaiting the backup.
        gandalf.environment = Environment.STAGING
        await(::backedUp)

        assertEquals(Environment.STAGING, gandalf.environment)
        assertEquals("staging_promo", gandalf.campaign("settings")!!.name)
        // The prod token was dropped: staging issued a fresh one and prod heard nothing more.
        assertEquals(listOf("getToken", "getContext"), staging.methods())
        assertEquals(prodCalls, prod.calls.size)
    }
}
