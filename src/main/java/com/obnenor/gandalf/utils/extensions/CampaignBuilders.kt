/*
 * Each builder reads the parts its class needs through the private readers at the bottom, then
 * pairs them with the CampaignInfo from getCampaignInfo. When a part is missing, the builder
 * returns through unsupported, which builds that same info. An UnsupportedCampaign therefore still
 * keeps the model's name, placements and limits. The readers work from the model on every call and
 * store nothing between calls.
 */
package com.obnenor.gandalf.utils.extensions

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignAuthorizationStatus
import com.obnenor.gandalf.model.CampaignInAppStatus
import com.obnenor.gandalf.model.CampaignInfo
import com.obnenor.gandalf.model.CampaignModel
import com.obnenor.gandalf.model.CampaignSubscriptionStatus
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.ExternalInAppCampaign
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.LtoContext
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.RateReviewCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.UnsupportedCampaign
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits
import com.obnenor.gandalf.model.internal.Splashscreen
import java.util.concurrent.TimeUnit

/*
 * The builders Campaign.createFromModel calls, one per campaign type. The type-specific parts
 * (creative, splash, destination, banner position) come from the model's info. A model missing a
 * part its class needs gives an UnsupportedCampaign, as an unknown type does.
 */

internal fun getCampaignInfo(model: CampaignModel) = CampaignInfo(
    name = model.name,
    placements = model.placements,
    events = model.events,
    impressionLimit = model.impressionLimit,
    clickLimit = model.clickLimit,
    referrerLimits = ReferrerLimits(
        model.includeReferrerIds.orEmpty().map { it.referrerId },
        model.excludeReferrerIds.orEmpty().map { it.referrerId }
    ),
    purchaseLimits = PurchaseLimits(
        model.includeIfAnyPurchased.orEmpty().map { it.productId },
        model.excludeIfAnyPurchased.orEmpty().map { it.productId },
        model.includeIfAllPurchased.orEmpty().map { it.productId },
        model.excludeIfAllPurchased.orEmpty().map { it.productId }
    ),
    subscriptionStatus = model.subscriptionStatus ?: CampaignSubscriptionStatus(),
    inAppStatus = model.inAppStatus ?: CampaignInAppStatus(),
    authorizationStatus = model.authorizationStatus ?: CampaignAuthorizationStatus()
)

/**
 * Only a CustomCreative qualifies. A creative of any other kind reads as null through
 * customCreative's as? cast, so it leads to unsupported, the same as no creative.
 */
internal fun getSubscriptionCampaign(model: CampaignModel): Campaign =
    model.customCreative()?.let { SubscriptionCampaign(CampaignType.SUBSCRIPTION, getCampaignInfo(model), it) }
        ?: unsupported(model)

/**
 * Buttons without a productId are dropped. For example, three buttons with one id missing give two
 * product ids. No buttons give an empty list rather than unsupported.
 */
internal fun getMultiSubscriptionCampaign(model: CampaignModel): Campaign =
    model.customCreative()?.let { creative ->
        MultiSubscriptionCampaign(
            CampaignType.MULTI_SUBSCRIPTION,
            getCampaignInfo(model),
            creative,
            model.buttonCampaigns.orEmpty().mapNotNull { it.productId }
        )
    } ?: unsupported(model)

/**
 * This needs both a splashscreen model and a result from createFromModel. A null at either step
 * leads to unsupported.
 */
internal fun getInterstitialCampaign(model: CampaignModel): Campaign =
    model.info?.splashscreen?.let { Splashscreen.createFromModel(it) }
        ?.let { InterstitialCampaign(CampaignType.INTERSTITIAL, getCampaignInfo(model), it) }
        ?: unsupported(model)

/**
 * The position is passed on as given; only its absence leads to unsupported.
 */
internal fun getBannerCampaign(model: CampaignModel): Campaign =
    model.info?.position?.let { BannerCampaign(CampaignType.BANNER, getCampaignInfo(model), it) }
        ?: unsupported(model)

/**
 * The destination string becomes a PromoApp package name. The creative is optional here, so only a
 * missing destination makes the campaign unsupported.
 */
internal fun getCrossPromoCampaign(model: CampaignModel): Campaign =
    model.destination(::PromoApp)
        ?.let { PromoCampaign(CampaignType.CROSS_PROMO, getCampaignInfo(model), model.creative(), it) }
        ?: unsupported(model)

/**
 * Same as the cross-promo builder, but the string becomes a PromoLink url.
 */
internal fun getExternalCampaign(model: CampaignModel): Campaign =
    model.destination(::PromoLink)
        ?.let { PromoCampaign(CampaignType.EXTERNAL, getCampaignInfo(model), model.creative(), it) }
        ?: unsupported(model)

/**
 * No type-specific part is checked, so this never falls to unsupported.
 */
internal fun getRateReviewCampaign(model: CampaignModel): Campaign =
    RateReviewCampaign(CampaignType.RATE_REVIEW, getCampaignInfo(model))

/**
 * Any kind of creative is accepted, unlike the subscription builders, which need a CustomCreative.
 */
internal fun getInAppCampaign(model: CampaignModel): Campaign =
    model.creative()?.let {
        InAppCampaign(CampaignType.INAPP, getCampaignInfo(model), it, model.nestedCampaigns.orEmpty())
    } ?: unsupported(model)

/**
 * No creative or other part is checked, so this never falls to unsupported.
 */
internal fun getExternalInAppCampaign(model: CampaignModel): Campaign =
    ExternalInAppCampaign(CampaignType.EXTERNAL_INAPP, getCampaignInfo(model), model.nestedCampaigns.orEmpty())

/**
 * Either a missing creative or a missing LTO context gives the same unsupported result.
 */
internal fun getLtoInAppCampaign(model: CampaignModel): Campaign {
    val creative = model.creative() ?: return unsupported(model)
    val lto = model.ltoContext() ?: return unsupported(model)
    return LtoInAppCampaign(CampaignType.LTO_INAPP, getCampaignInfo(model), creative, model.nestedCampaigns.orEmpty(), lto)
}

/**
 * Like the LTO in-app builder, but it needs a CustomCreative and takes no nested campaigns.
 */
internal fun getLtoSubscriptionCampaign(model: CampaignModel): Campaign {
    val creative = model.customCreative() ?: return unsupported(model)
    val lto = model.ltoContext() ?: return unsupported(model)
    return LtoSubscriptionCampaign(CampaignType.LTO_SUBSCRIPTION, getCampaignInfo(model), creative, lto)
}

/**
 * The destination is built here, so getLtoPromoCampaign only checks it for null.
 */
internal fun getLtoExternalCampaign(model: CampaignModel): Campaign =
    getLtoPromoCampaign(model, CampaignType.LTO_EXTERNAL, model.destination(::PromoLink))

internal fun getLtoCrossPromoCampaign(model: CampaignModel): Campaign =
    getLtoPromoCampaign(model, CampaignType.LTO_CROSS_PROMO, model.destination(::PromoApp))

/**
 * The elvis return smart-casts destination to non-null. The creative stays optional, as in the
 * plain promo builders.
 */
private fun getLtoPromoCampaign(model: CampaignModel, type: CampaignType, destination: PromoDestination?): Campaign {
    destination ?: return unsupported(model)
    val lto = model.ltoContext() ?: return unsupported(model)
    return LtoPromoCampaign(type, getCampaignInfo(model), model.creative(), destination, lto)
}

/**
 * This calls getCampaignInfo again, so the info matches what a successful build would carry.
 */
private fun unsupported(model: CampaignModel) = UnsupportedCampaign(CampaignType.UNSUPPORTED, getCampaignInfo(model))

/**
 * Null when info, its creative model, or the Creative built from it is null.
 */
private fun CampaignModel.creative(): Creative? = info?.creative?.let { Creative.createFromModel(it) }

private fun CampaignModel.customCreative() = creative() as? CustomCreative

/**
 * create is the PromoApp or PromoLink constructor, applied to the raw destination string.
 */
private fun CampaignModel.destination(create: (String) -> PromoDestination) = info?.destination?.let(create)

/**
 * Needs a tag and a duration. Duration and delay become milliseconds (the model gives minutes);
 * startsAt and endsAt stay in seconds.
 */
private fun CampaignModel.ltoContext(): LtoContext? {
    val tag = ltoTag ?: return null
    val minutes = durationMinutes ?: return null
    // For example, durationMinutes 90 gives 5,400,000 ms, and a null delayMinutes gives an
    // activationDelay of 0. A missing triggers or spots list becomes empty.
    return LtoContext(
        triggers = triggers.orEmpty(),
        spots = spots.orEmpty(),
        tag = tag,
        duration = TimeUnit.MINUTES.toMillis(minutes.toLong()),
        startsAt = startsAt,
        endsAt = endsAt,
        activationDelay = TimeUnit.MINUTES.toMillis((delayMinutes ?: 0).toLong()),
        activationLimit = activationLimit
    )
}
