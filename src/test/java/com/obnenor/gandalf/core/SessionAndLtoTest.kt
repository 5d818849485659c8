package com.obnenor.gandalf.core

import android.app.Activity
import android.os.Looper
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

    @After
    fun restoreSessionInterval() = SessionTracker.setInterval(30 * 60 * 1000L) // the tracker's default

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun newSessionClearsSessionCounters() {
        val g = gandalf(campaigns(camp("r")) + ""","limits":{"sessions_interval":0.3}""")
        g.initialSetup()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val c = g.campaign("e")!!
        g.trackImpression(CampaignType.RATE_REVIEW)
        val counts = { g.getLastImpression(c, "e").run { listOf(eventNumber, sessionEventNumber, impressionNumber, sessionImpressionNumber) } }
        activity.pause().resume() // back within the interval: same session
        assertEquals(listOf(1, 1, 1, 1), counts())
        activity.pause()
        Thread.sleep(400)
        activity.resume()
        assertEquals(listOf(1, 0, 1, 0), counts())
    }

    @Test
    fun triggerLaunchesLtoWhichSessionRestoresAndPurchaseCompletes() {
        val ctx = campaigns("""{"name":"lto","campaign_type":"limited_time_offer","tag":{"name":"sale"},"duration":60,
            "triggers":[{"id":"win","global":{"fixed_positions":[1]},"show_on_start":true}],"spots":[{"name":"shop"}],
            "info":{"creative":{"type":"image"}},"nested_campaigns":[{"name":"n","product_id":"p1"}]}""") +
            ""","native_elements":[{"name":"shop","type":"spot"}]"""
        val g = gandalf(ctx)
        val offers = mutableListOf<List<String>>()
        g.observeLimitedOffers().subscribe { list -> offers.add(list.map { "${it.campaign}@${it.spot}" }) }
        assertNull(g.campaign("shop"))
        assertEquals("lto", g.campaign("win")?.name)
        idle()
        assertEquals(listOf("lto@shop"), offers.last())
        assertEquals("lto", g.campaign("shop")?.name)

        // After a restart the saved offer comes back with the first session.
        val app = RuntimeEnvironment.getApplication()
        val deadline = System.currentTimeMillis() + 10_000
        while (LtoCampaignsStorage(app).getActiveOffers().isEmpty() && System.currentTimeMillis() < deadline) idle()
        val g2 = gandalf(ctx)
        val offers2 = mutableListOf<List<String>>()
        val completed = mutableListOf<String>()
        g2.observeLimitedOffers().subscribe { list -> offers2.add(list.map { it.campaign }) }
        g2.observeCompleteOfferEvents().subscribe { completed.add(it.campaign) }
        assertNull(g2.campaign("shop"))
        g2.initialSetup()
        Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        assertEquals(listOf("lto"), offers2.last())
        assertEquals("lto", g2.campaign("shop")?.name)

        g2.savePurchasedProduct("p1")
        idle()
        assertEquals(listOf("lto"), completed)
        assertEquals(emptyList<String>(), offers2.last())
        assertNull(g2.campaign("shop"))
    }
}
