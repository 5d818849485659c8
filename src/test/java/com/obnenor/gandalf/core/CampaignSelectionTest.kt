/*
 * Tests campaign selection in Gandalf against contexts written straight into CampaignsStorage, so
 * no network load is involved. The small builders produce JSON member fragments, and gandalf()
 * wraps them in braces, saves the parsed CampaignsContext and starts Gandalf over it. Each test
 * then calls campaign and the track methods and checks names or null. Covered are ordering,
 * params, placements, limits, intervals, positions, default fallback and targeting.
 */
package com.obnenor.gandalf.core

import android.content.pm.PackageInfo
import com.google.gson.Gson
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** A Gandalf started over [ctx] (JSON members of a context) saved as if loaded earlier; no server listens. */
internal fun gandalf(ctx: String?, asset: String = "none"): Gandalf {
    // Binding port 0 and closing the socket gives a free port, so any network call from Gandalf
    // fails instead of reaching a server.
    Environment.PROD.url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
    val app = RuntimeEnvironment.getApplication()
    // ctx holds members without the outer braces, so "{$it}" makes a full object; a null ctx skips
    // saving, leaving only the asset's defaults.
    ctx?.let { CampaignsStorage(app).save(Gson().fromJson("{$it}", CampaignsContext::class.java)) }
    return Gandalf(app, "app", asset)
}

/**
 * Builds one events member with a global position rule; the default period 1 makes every call for
 * the id a match, e.g. ev("open") gives "events":[{"id":"open","global":{"period":1}}].
 */
internal fun ev(id: String, pos: String = "\"period\":1") = """"events":[{"id":"$id","global":{$pos}}]"""
/**
 * Wraps a body into one campaign object, with rate_and_review_custom as the default type and an
 * "e" event as the default body.
 */
internal fun camp(name: String, type: String = "rate_and_review_custom", body: String = ev("e")) =
    """{"name":"$name","campaign_type":"$type",$body}"""
/**
 * Joins campaign objects into the campaigns member; with no arguments it yields an empty list,
 * which the default-fallback test relies on.
 */
internal fun campaigns(vararg c: String) = """"campaigns":[${c.joinToString(",")}]"""

/** Asks for a campaign and, when one comes, reports it shown. */
private fun Gandalf.show(event: String) = campaign(event)?.also { trackImpression(it.type) }?.name

@RunWith(RobolectricTestRunner::class)
class CampaignSelectionTest {

    @Test
    fun selectsFirstSuitableCampaignOfLoadedContext() {
        // Both by_param and by_event answer "open", so list order decides: level 5 meets
        // by_param's param, level 3 fails it and selection falls through to by_event.
        val g = gandalf(campaigns(
            camp("by_param", body = """"events":[{"id":"open","global":{"period":1},"params":[{"name":"level","value":5}]}]"""),
            camp("by_event", "rewarded_video", ev("open")),
            camp("by_place", "banner", """"placements":["home"],"info":{"position":"top"}""")))
        assertEquals("by_param", g.campaign("open", mapOf("level" to 5))?.name)
        assertEquals("by_event", g.campaign("open", mapOf("level" to 3))?.name)
        // A campaign with placements and no events answers the placement name and comes back as a
        // BannerCampaign.
        assertEquals("by_place", (g.campaign("home") as BannerCampaign).name)
        assertNull(g.campaign("nothing"))
    }

    @Test
    fun countsImpressionsAndClicks() {
        // click_limit 2 caps clicks on this campaign; both impressions below count toward the
        // returned Impression.
        val g = gandalf(campaigns(camp("rate", body = """${ev("open")},"click_limit":2""")))
        val c = g.campaign("open", mapOf("k" to "v"))!!
        g.trackImpression(CampaignType.RATE_REVIEW)
        g.trackImpression(CampaignType.RATE_REVIEW)
        // The params given to the one campaign call are kept in the impression, and both
        // trackImpression calls show up in its counters.
        assertEquals(Impression("rate", false, 2, 2, 2, 2, "open", 1, 1, mapOf("k" to "v")),
            g.getLastImpression(c, "open"))
        // Clicks count against click_limit, purchase clicks too.
        g.trackClick(CampaignType.RATE_REVIEW)
        // One click is still under click_limit 2; the purchase click is the second, after which
        // the campaign is withheld.
        assertEquals("rate", g.campaign("open")?.name)
        g.trackPurchaseClick(CampaignType.RATE_REVIEW, "p")
        assertNull(g.campaign("open"))
    }

    @Test
    fun looksUpContent() {
        val g = gandalf(""""content":{"news":[{"key":"a","link":"l1","tags":["x","y"]},
            {"key":"a","link":"l2","tags":["x"]},{"key":"b","link":"l3"}]}""")
        // Entries with key "a" come back in list order; passing tags ["y"] keeps only entries that
        // carry y.
        assertEquals(listOf("l1", "l2"), g.getContentList("news", "a").map { it.link })
        assertEquals(listOf("l1"), g.getContentList("news", "a", listOf("y")).map { it.link })
        // Here earliest and latest give the first and last of the two "a" entries.
        assertEquals("l1", g.getEarliestContent("news", "a").link)
        assertEquals("l2", g.getLatestContent("news", "a").link)
        // An unknown content group gives an empty list, not an error.
        assertTrue(g.getContentList("other", "a").isEmpty())
    }

    @Test
    fun impressionLimitsAndIntervals() {
        // The campaign's own limits: one per session, two in all; its placement skips them.
        val capped = campaigns(camp("capped", body = """"placements":["shop"],${ev("e")},"impression_limit":{"session":1,"global":2}"""))
        var g = gandalf(capped)
        // show records an impression, which reaches the session limit of 1, so the event is
        // refused next; the placement "shop" still answers.
        assertEquals("capped", g.show("e"))
        assertNull(g.campaign("e"))
        assertEquals("capped", g.campaign("shop")?.name)
        g = gandalf(capped) // a new tracker starts with fresh session counters
        assertEquals("capped", g.show("e"))
        // The two impressions over two instances reach the global limit of 2, so even a new
        // session gets nothing: global counts outlast the instance.
        assertNull(gandalf(capped).campaign("e"))
        // Global interval (seconds) and impressions per session from Limits.
        g = gandalf(campaigns(camp("r")) + ""","limits":{"global_interval":0.5,"impression_per_session_limit":2}""")
        assertEquals("r", g.show("e"))
        assertNull(g.campaign("e"))
        Thread.sleep(600)
        assertEquals("r", g.show("e"))
        Thread.sleep(600)
        // The interval has passed, but impression_per_session_limit 2 is now reached.
        assertNull(g.campaign("e"))
        // Interstitial interval and per-session limit hold back only interstitials.
        g = gandalf(campaigns(camp("i", "interstitial", """${ev("e")},"info":{"splashscreen":{"type":"no"}}"""), camp("r")) +
            ""","limits":{"interstitial_interval":0.5,"interstitials_per_session_limit":2}""")
        // Interstitial "i" comes first; whenever its 0.5 s interval or its limit of 2 per session
        // holds it back, "r" answers the same event instead.
        assertEquals("i", g.show("e"))
        assertEquals("r", g.campaign("e")?.name)
        Thread.sleep(600)
        assertEquals("i", g.show("e"))
        Thread.sleep(600)
        assertEquals("r", g.campaign("e")?.name)
    }

    @Test
    fun positioning() {
        // Calls for "e" and "f" are counted separately, each call counting one occurrence.
        val g = gandalf(campaigns(
            camp("p", body = ev("e", """"start_position":2,"period":3,"end_position":8,"fixed_positions":[10]""")),
            camp("q", body = ev("f", """"period":3"""))))
        // start_position 2 with period 3 up to end_position 8 gives calls 2, 5 and 8, plus fixed
        // position 10; 11 is past the end.
        assertEquals(listOf(2, 5, 8, 10), (1..11).filter { g.campaign("e") != null })
        // A period alone starts at the period itself, so calls 3 and 6 match.
        assertEquals(listOf(3, 6), (1..7).filter { g.campaign("f") != null })
    }

    @Test
    fun fallsBackToDefaultCampaigns() {
        val asset = "t4_defaults.json"
        // Nothing loaded yet: defaults answer events too, and the impression says default.
        var g = gandalf(null, asset)
        val c = g.campaign("e")!!
        assertEquals("d_event", c.name)
        // isDefaultConfig marks that the campaign came from the default asset.
        assertTrue(g.getLastImpression(c, "e").isDefaultConfig)
        // Loaded campaigns come first; defaults then answer only their placements.
        g = gandalf(campaigns(camp("loaded", body = ev("x"))), asset)
        assertEquals("loaded", g.campaign("x")?.name)
        assertNull(g.campaign("e"))
        assertEquals("d_place", g.campaign("home")?.name)
        // An empty loaded list lets defaults answer events of the required types only.
        val limits = ""","limits":{"impression_per_session_limit":9,"required_campaign_types":"""
        // An empty loaded list plus limits naming the required types: d_event answers when
        // rate_and_review_custom is required, and not when only banner is.
        assertEquals("d_event", gandalf(campaigns() + limits + "[\"rate_and_review_custom\"]}", asset).campaign("e")?.name)
        assertNull(gandalf(campaigns() + limits + "[\"banner\"]}", asset).campaign("e"))
    }

    @Test
    fun targetsByAppsStatusesPurchasesAndReferrer() {
        // Campaigns are tried in order, and each one before "last" carries a condition not yet
        // met, so each step below moves the answer one place up the list.
        val g = gandalf(campaigns(
            camp("ref", body = """${ev("e")},"include_referrer_ids":[{"referrer_id":"r1"}]"""),
            camp("buyer", body = """${ev("e")},"include_if_any_purchased":[{"product_id":"p1"}]"""),
            camp("subs", body = """${ev("e")},"subscription_status":{"statuses":["active"]}"""),
            camp("promo", "cross_promo", """${ev("e")},"info":{"destination":"com.example.promo"}"""),
            camp("last")))
        // "promo" points at a package that is not installed, so it answers first.
        assertEquals("promo", g.campaign("e")?.name)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.example.promo" })
        // Once the destination package is installed, promo is skipped and only "last" qualifies.
        assertEquals("last", g.campaign("e")?.name)
        g.subscriptionStatus = SubscriptionState.ACTIVE
        // Setting each status, purchase or referrer meets the next condition up the list: subs,
        // then buyer, then ref.
        assertEquals("subs", g.campaign("e")?.name)
        g.savePurchasedProduct("p1")
        assertEquals("buyer", g.campaign("e")?.name)
        g.referrerId = "r1"
        assertEquals("ref", g.campaign("e")?.name)
    }
}
