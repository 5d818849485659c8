/*
 * Checks a fresh Gandalf started from the bundled default_config.json asset. A known placement
 * gets its cross-promo campaign with an app destination. An unknown event gets null and is
 * recorded as an InvalidNativeElement analytics event. Nothing listens on the chosen port, so the
 * event cannot be sent and stays in AnalyticsStorage, which the test polls until it appears.
 */
package com.obnenor.gandalf

import android.os.Looper
import com.obnenor.gandalf.analytics.AnalyticsStorage
import com.obnenor.gandalf.analytics.events.InvalidNativeElementEvent
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.network.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class GandalfStartTest {

    @Test
    fun defaultConfigAnswersItsCampaignAndQueuesUnknownEvents() {
        // No backend listens here, so the queued event stays on disk.
        Environment.PROD.url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        val app = RuntimeEnvironment.getApplication()
        val gandalf = Gandalf(app, "app", "default_config.json")

        val campaign = gandalf.campaign("settings") as PromoCampaign
        assertEquals("promo_settings", campaign.name)
        assertEquals(PromoApp("com.example.other"), campaign.destination)

        assertNull(gandalf.campaign("unknown_event", mapOf("level" to 3)))
        var queued: List<Any>? = null
        val deadline = System.currentTimeMillis() + 10_000
        // Posted work runs only when the main looper is idled, so each pass idles it before
        // reading the queue; after ten seconds queued stays null and the !! below fails the test.
        while (queued == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            queued = AnalyticsStorage(app).unsentEvents?.eventsByModel("InvalidNativeElement")
        }
        // single() throws unless exactly one InvalidNativeElement event was queued.
        assertEquals("unknown_event", (queued!!.single() as InvalidNativeElementEvent).name)
    }
}
