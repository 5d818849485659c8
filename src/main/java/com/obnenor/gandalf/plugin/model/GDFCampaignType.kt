/*
 * Converts between integer campaign codes and CampaignType in both directions. from(Int) and
 * from(CampaignType) produce an enum constant, and getMapType turns a constant back into a
 * CampaignType. Unknown absorbs anything unmatched.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.CampaignType

enum class GDFCampaignType(val value: Int) {
    Subscription(0),
    MultiSubscription(1),
    Interstitial(2),
    RateReview(3),
    External(4),
    CrossPromo(5),
    /**
     * No constant has value 6, so from(6) returns Unknown.
     */
    RewardedVideo(7),
    Banner(8),
    InApp(9),
    ExternalInApp(10),
    /**
     * Fallback constant whose own value -1 also matches from(-1).
     */
    Unknown(-1);

    companion object {

        fun from(value: Int): GDFCampaignType {
            // Linear scan over the constants: from(9) gives InApp, and from(42) finds nothing and
            // gives Unknown.
            return values().firstOrNull { it.value == value }
                ?: Unknown
        }

        /**
         * Any CampaignType not listed, such as UNSUPPORTED, falls to Unknown.
         */
        fun from(type: CampaignType): GDFCampaignType {
            return when (type) {
                CampaignType.SUBSCRIPTION -> Subscription
                CampaignType.MULTI_SUBSCRIPTION -> MultiSubscription
                CampaignType.INTERSTITIAL -> Interstitial
                CampaignType.RATE_REVIEW -> RateReview
                CampaignType.EXTERNAL -> External
                CampaignType.CROSS_PROMO -> CrossPromo
                CampaignType.REWARDED_VIDEO -> RewardedVideo
                CampaignType.BANNER -> Banner
                CampaignType.INAPP -> InApp
                CampaignType.EXTERNAL_INAPP -> ExternalInApp
                else -> Unknown
            }
        }
    }
}

fun GDFCampaignType.getMapType(): CampaignType {
    return when (this) {
        GDFCampaignType.Subscription -> CampaignType.SUBSCRIPTION
        GDFCampaignType.MultiSubscription -> CampaignType.MULTI_SUBSCRIPTION
        GDFCampaignType.Interstitial -> CampaignType.INTERSTITIAL
        GDFCampaignType.RateReview -> CampaignType.RATE_REVIEW
        GDFCampaignType.External -> CampaignType.EXTERNAL
        GDFCampaignType.CrossPromo -> CampaignType.CROSS_PROMO
        GDFCampaignType.RewardedVideo -> CampaignType.REWARDED_VIDEO
        GDFCampaignType.Banner -> CampaignType.BANNER
        GDFCampaignType.InApp -> CampaignType.INAPP
        GDFCampaignType.ExternalInApp -> CampaignType.EXTERNAL_INAPP
        // An unmatched code therefore ends up as UNSUPPORTED.
        GDFCampaignType.Unknown -> CampaignType.UNSUPPORTED
    }
}
