/*
 * Robolectric tests that open campaigns through GandalfManager.showCampaign and check both the
 * dialog the user sees and the ordered callback events. startManager builds the activity for a
 * named campaign. The callback appends each event to events as a string, so each test compares the
 * whole sequence at once. Dialogs are read through ShadowDialog, and idleFor advances the main
 * looper's clock so that delayed work runs.
 */
package com.obnenor.gandalf.presenter

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.appsflyer.share.CrossPromotionHelper
import com.obnenor.gandalf.R
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.plugin.host
import com.obnenor.gandalf.plugin.requests
import com.obnenor.gandalf.plugin.startManager
import com.obnenor.gandalf.plugin.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomCampaignPresenterTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()
    private val callback = object : CampaignPresenterCallback {
        override fun onCampaignImpression(type: CampaignType) { events += "impression $type" }
        override fun onCampaignClick(type: CampaignType) { events += "click $type" }
        override fun onCampaignClose(type: CampaignType) { events += "close $type" }
        override fun onCampaignImpressionFail(type: CampaignType, reason: String) { events += "fail $type $reason" }
    }

    /**
     * Runs every main-looper task that falls due within the given number of seconds on the
     * looper's clock.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun systemAlertShowsItsTextsAndItsPromoClickOpensTheStorePage() {
        // Points the cross-promotion URL for "app" at host; the check on requests at the end of
        // this test relies on this.
        CrossPromotionHelper.setUrl(mutableMapOf("app" to host))
        val activity = startManager("alert")
        GandalfManager.showCampaign(activity, callback)
        val alert = ShadowDialog.getLatestDialog()
        assertEquals(
            listOf("Hi", "Try it", "Yes", "No"),
            listOf(R.id.title, R.id.message, R.id.btnYes, R.id.btnNo).map { alert.findViewById<TextView>(it).text.toString() }
        )
        alert.findViewById<View>(R.id.btnNo).performClick()
        assertFalse(alert.isShowing)

        // A second showCampaign after the close shows that the same campaign can be opened again.
        GandalfManager.showCampaign(activity, callback)
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.btnYes).performClick()
        assertFalse(again.isShowing)
        // Two impressions in total: the first dialog closed through No, and the second clicked
        // through Yes.
        assertEquals(listOf("impression", "close", "impression", "click").map { "$it CROSS_PROMO" }, events)

        // The store intent is read through waitFor rather than read at once.
        val store = waitFor { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.other", store.dataString)
        assertTrue(requests.any { it.startsWith("/com.example.other?") && "c=alert" in it && "af_sub1=user1" in it })
    }

    @Test
    fun imageCampaignShowsAfterLoadOrReportsTheLoadTimeout() {
        val activity = startManager("no_image")
        // With 1 as the last argument, one idle second is enough to produce the Timeout failure
        // with no dialog.
        GandalfManager.showCampaign(activity, callback, 1)
        idleFor(1)
        assertEquals(listOf("fail EXTERNAL Timeout"), events)
        assertNull(ShadowDialog.getLatestDialog())

        GandalfManager.campaign("image", null)
        GandalfManager.showCampaign(activity, callback, 5)
        // Waits for a second event, which is the impression.
        waitFor { events.getOrNull(1) }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(1, (dialog.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width)
        val close = dialog.findViewById<View>(R.id.btnClose)
        // After 2 seconds the close button is still hidden; after 3 more, 5 in total, it is
        // visible.
        idleFor(2)
        assertEquals(View.INVISIBLE, close.visibility)
        idleFor(3)
        assertEquals(View.VISIBLE, close.visibility)
        // The image came before the load timeout, so no failure follows it.
        assertEquals(listOf("fail EXTERNAL Timeout", "impression CROSS_PROMO"), events)
    }
}
