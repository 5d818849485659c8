/*
 * Checks how the campaigns_context.json asset parses into model classes and how Gandalf applies
 * purchase, referrer and status conditions. The first test parses the asset with Gson, then checks
 * each campaign's type, class and parts by index, plus spots, native elements, limits and content.
 * The second starts Gandalf with that asset as its default config against a closed loopback port,
 * then changes purchases, referrer and statuses and reads which events get a campaign.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.CampaignType.UNSUPPORTED
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.PopupSplash
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.utils.extensions.loadStringFromFile
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CampaignModelsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun contextMapsEachCampaignTypeToItsClassAndParts() {
        // Both helpers return nullable values, so !! turns a missing or unparsed asset into an
        // immediate failure.
        val json = app.assets.loadStringFromFile(ASSET)!!
        val context = Gson().parseJsonString(json, CampaignsContext::class.java)!!
        val c = context.campaigns!!

        // The asset lists one campaign without its creative, then one per type in enum order, then an unknown type.
        assertEquals(listOf(UNSUPPORTED) + CampaignType.values().dropLast(1) + UNSUPPORTED, c.map { it.type })
        // One type can map to classes by destination: both cross-promo entries become
        // PromoCampaign and the last two LTO entries LtoPromoCampaign.
        assertEquals(listOf(UnsupportedCampaign::class, SubscriptionCampaign::class, MultiSubscriptionCampaign::class,
            InterstitialCampaign::class, RateReviewCampaign::class, BannerCampaign::class, RewardedVideoCampaign::class,
            PromoCampaign::class, PromoCampaign::class, InAppCampaign::class, ExternalInAppCampaign::class,
            LtoInAppCampaign::class, LtoSubscriptionCampaign::class, LtoPromoCampaign::class, LtoPromoCampaign::class,
            UnsupportedCampaign::class), c.map { it::class })

        assertEquals(CustomCreative("paywall", mapOf("plan" to "year")), (c[1] as SubscriptionCampaign).creative)
        (c[2] as MultiSubscriptionCampaign).let {
            assertEquals(CustomCreative("buttons", mapOf("style" to "dark")), it.creative)
            assertEquals(listOf("m1", "m2"), it.productIds)
        }
        assertEquals(PopupSplash(3.0, 5.0), (c[3] as InterstitialCampaign).splash)
        assertEquals("bottom", (c[5] as BannerCampaign).position)
        (c[7] as PromoCampaign).let {
            assertEquals(PromoApp("com.example.other"), it.destination)
            assertEquals(ImageCreative(4, "p.png", null, CreativeBackground("#000000", 80)), it.creative)
        }
        (c[8] as PromoCampaign).let {
            // A destination that is a URL becomes PromoLink; a package name, as above, becomes
            // PromoApp.
            assertEquals(PromoLink("http://127.0.0.1/offer"), it.destination)
            assertEquals(SystemAlertCreative("en", null, "Body", "Close", "Go"), it.creative)
        }
        (c[9] as InAppCampaign).let {
            assertEquals(CustomCreative("shop", emptyMap()), it.creative)
            assertEquals(listOf(InAppProduct("coins", emptyMap(), ProductType.CONSUMABLE),
                InAppProduct("pro", mapOf("days" to "7"), ProductType.NON_CONSUMABLE)), it.products)
            // Each child campaign pairs a product id with a nested campaign name.
            assertEquals(listOf(ChildCampaign("coins", "n1"), ChildCampaign("pro", "n2")), it.childCampaigns)
        }
        assertEquals(listOf(InAppProduct("gems", emptyMap(), ProductType.UNKNOWN)), (c[10] as ExternalInAppCampaign).products)
        (c[11] as LtoInAppCampaign).let {
            val lto = it.ltoContext
            // duration and delay come in minutes and are kept in ms; start/end stay as given.
            assertEquals(listOf(120_000L, 60_000L, 100L, 200L, 3, LtoTag("sale", true, "Hurry"), listOf("home"), listOf("go" to true)),
                listOf(lto.duration, lto.activationDelay, lto.startsAt, lto.endsAt, lto.activationLimit, lto.tag,
                    lto.spots.map { s -> s.name }, lto.triggers.map { t -> t.id to t.showOnStart }))
            assertEquals("lto", it.getOfferName())
            assertEquals(CustomCreative("sale", emptyMap()), it.creative)
        }
        assertEquals(CustomCreative("paywall", emptyMap()), (c[12] as LtoSubscriptionCampaign).creative)
        assertEquals(PromoLink("http://127.0.0.1/lto"), (c[13] as LtoPromoCampaign).destination)
        assertEquals(PromoApp("com.example.lto"), (c[14] as LtoPromoCampaign).destination)

        assertEquals(listOf("home"), context.spots)
        // A native element with no params maps to an empty list.
        assertEquals(mapOf("home" to emptyList(), "level_end" to listOf("level")), context.nativeElements)
        assertEquals(listOf(2, listOf("banner")), context.limits!!.let { listOf(it.interstitialsPerSession, it.requiredCampaignTypes) })
        assertEquals(listOf("k", "l", listOf("t")), context.content.getValue("news").single().let { listOf(it.key, it.link, it.tags) })
    }

    @Test
    fun purchaseReferrerAndStatusConditionsAcceptAndRefuse() {
        // A closed free port keeps Gandalf from loading anything, so only the asset's campaigns
        // answer.
        Environment.PROD.url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // Each event below belongs to one campaign of the asset, carrying only the named condition.
        val gandalf = Gandalf(app, "app", ASSET)
        // Maps each event to whether any campaign answers it.
        fun shown(vararg events: String) = events.map { gandalf.campaign(it) != null }
        val purchases = arrayOf("inc_any", "inc_all", "exc_any", "exc_all") // each lists products a and b

        // With nothing bought, the include conditions refuse and the exclude conditions accept.
        assertEquals(listOf(false, false, true, true), shown(*purchases))
        gandalf.savePurchasedProduct("a")
        // After a: include-any and exclude-all accept, while include-all still needs b and
        // exclude-any now refuses.
        assertEquals(listOf(true, false, false, true), shown(*purchases))
        gandalf.savePurchasedProduct("b")
        // With both bought, both includes accept and both excludes refuse.
        assertEquals(listOf(true, true, false, false), shown(*purchases))

        // ref_in includes r1 only, ref_out excludes r2.
        assertEquals(listOf(false, true), shown("ref_in", "ref_out"))
        gandalf.referrerId = "r1"
        assertEquals(listOf(true, true), shown("ref_in", "ref_out"))
        // r2 is not on ref_in's list and is on ref_out's exclude list, so both refuse.
        gandalf.referrerId = "r2"
        assertEquals(listOf(false, false), shown("ref_in", "ref_out"))

        // "sub" also belongs to the campaign without creative, listed first: it is never offered.
        assertEquals(listOf(false, false, false), shown("sub", "inapp", "auth"))
        gandalf.subscriptionStatus = SubscriptionState.ACTIVE
        gandalf.inAppStatus = InAppStatus.PURCHASED
        gandalf.authorizationStatus = AuthorizationStatus.AUTHORIZED
        // Event ids and campaign names differ here: "inapp" is answered by the campaign "ext" and
        // "auth" by "inapp".
        assertEquals(listOf("sub", "ext", "inapp"), listOf("sub", "inapp", "auth").map { gandalf.campaign(it)?.name })
    }

    private companion object {
        const val ASSET = "campaigns_context.json"
    }
}
