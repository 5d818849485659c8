/*
 * Covers sessions and limited-time offers across activity lifecycle and restarts. The shared LTO
 * context has a trigger event "win" that launches the offer into spot "shop", and a nested product
 * p1 whose purchase completes it. Robolectric drives the activities, and idling the main looper
 * runs posted work. Before a second Gandalf starts, waitOfferSaved polls LtoCampaignsStorage so
 * the offer is already saved.
 */
package com.obnenor.gandalf.core

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.os.Looper
import android.os.Process
import com.obnenor.gandalf.core.lto.LtoCampaignsStorage
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.session.SessionTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionAndLtoTest {

    /**
     * The session interval is set through a static call that a context's sessions_interval can
     * change, so each test restores it to keep later tests unaffected.
     */
    @After
    fun restoreSessionInterval() = SessionTracker.setInterval(30 * 60 * 1000L) // the tracker's default

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The trigger fires at the first "win" (fixed position 1); the native element registers "shop"
     * as a spot, and nested product p1 ties the offer to a purchase.
     */
    private val ltoContext = campaigns("""{"name":"lto","campaign_type":"limited_time_offer","tag":{"name":"sale"},"duration":60,
        "triggers":[{"id":"win","global":{"fixed_positions":[1]},"show_on_start":true}],"spots":[{"name":"shop"}],
        "info":{"creative":{"type":"image"}},"nested_campaigns":[{"name":"n","product_id":"p1"}]}""") +
        ""","native_elements":[{"name":"shop","type":"spot"}]"""

    private fun waitOfferSaved() {
        // Saving happens off the test thread, so the loop idles the looper until an active offer
        // is stored or ten seconds pass; a timeout is not itself a failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (LtoCampaignsStorage(RuntimeEnvironment.getApplication()).getActiveOffers().isEmpty() &&
            System.currentTimeMillis() < deadline) idle()
    }

    @Test
    fun newSessionClearsSessionCounters() {
        // sessions_interval 0.3 is in seconds, so a pause longer than 300 ms ends the session.
        val g = gandalf(campaigns(camp("r")) + ""","limits":{"sessions_interval":0.3}""")
        g.initialSetup()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val c = g.campaign("e")!!
        g.trackImpression(CampaignType.RATE_REVIEW)
        // Reads the event and impression counters, global and per session, for the campaign's last
        // impression.
        val counts = { g.getLastImpression(c, "e").run { listOf(eventNumber, sessionEventNumber, impressionNumber, sessionImpressionNumber) } }
        activity.pause().resume() // back within the interval: same session
        assertEquals(listOf(1, 1, 1, 1), counts())
        activity.pause()
        // 400 ms exceeds the 0.3 s interval, so the next resume starts a new session: session
        // counters drop to 0 while global ones stay 1.
        Thread.sleep(400)
        activity.resume()
        assertEquals(listOf(1, 0, 1, 0), counts())
    }

    @Test
    fun triggerLaunchesLtoWhichSessionRestoresAndPurchaseCompletes() {
        val g = gandalf(ltoContext)
        val offers = mutableListOf<List<String>>()
        g.observeLimitedOffers().subscribe { list -> offers.add(list.map { "${it.campaign}@${it.spot}" }) }
        // Before the trigger the spot has no offer.
        assertNull(g.campaign("shop"))
        assertEquals("lto", g.campaign("win")?.name)
        // The offer list reaches subscribers through the main looper, so it must be idled before
        // checking.
        idle()
        assertEquals(listOf("lto@shop"), offers.last())
        assertEquals("lto", g.campaign("shop")?.name)

        // After a restart from an activity already resumed, as an engine's, the saved offer comes
        // back with the session that setup starts.
        waitOfferSaved()
        Robolectric.buildActivity(Activity::class.java).setup()
        val g2 = gandalf(ltoContext)
        val offers2 = mutableListOf<List<String>>()
        val completed = mutableListOf<String>()
        g2.observeLimitedOffers().subscribe { list -> offers2.add(list.map { it.campaign }) }
        g2.observeCompleteOfferEvents().subscribe { completed.add(it.campaign) }
        // Until initialSetup the new instance does not show the saved offer on its spot.
        assertNull(g2.campaign("shop"))
        g2.initialSetup()
        idle()
        assertEquals(listOf("lto"), offers2.last())
        assertEquals("lto", g2.campaign("shop")?.name)

        // Buying the nested product p1 completes the offer: a complete event, then an empty offer
        // list and no campaign on the spot.
        g2.savePurchasedProduct("p1")
        idle()
        assertEquals(listOf("lto"), completed)
        assertEquals(emptyList<String>(), offers2.last())
        assertNull(g2.campaign("shop"))
    }

    @Test
    fun setupInTheBackgroundLeavesTheSessionToTheFirstResume() {
        assertEquals("lto", gandalf(ltoContext).campaign("win")?.name)
        waitOfferSaved()
        // IMPORTANCE_CACHED marks this process as background, so initialSetup starts no session.
        val background = RunningAppProcessInfo().apply { pid = Process.myPid(); importance = IMPORTANCE_CACHED }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        val g = gandalf(ltoContext).apply { initialSetup() }
        assertNull(g.campaign("shop"))
        Robolectric.buildActivity(Activity::class.java).setup()
        // The first resumed activity starts the session and brings the saved offer back to its
        // spot.
        assertEquals("lto", g.campaign("shop")?.name)
    }
}
