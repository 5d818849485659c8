/*
 * Lists the campaign types, each tied to the string used in the campaign_type JSON field. Gson
 * matches that string through the SerializedName annotations, and rawValue holds the same string
 * for code.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Enum defining campaign types that could be supported by the SDK
 */
enum class CampaignType(val rawValue: String) {
    @SerializedName("subscription")
    SUBSCRIPTION("subscription"),

    @SerializedName("multi_button_subscription")
    MULTI_SUBSCRIPTION("multi_button_subscription"),

    @SerializedName("interstitial")
    INTERSTITIAL("interstitial"),

    @SerializedName("rate_and_review_custom")
    RATE_REVIEW("rate_and_review_custom"),

    @SerializedName("banner")
    BANNER("banner"),

    @SerializedName("rewarded_video")
    REWARDED_VIDEO("rewarded_video"),

    @SerializedName("cross_promo")
    CROSS_PROMO("cross_promo"),

    @SerializedName("external")
    EXTERNAL("external"),

    @SerializedName("inapp")
    INAPP("inapp"),

    @SerializedName("external_inapp")
    EXTERNAL_INAPP("external_inapp"),

    @SerializedName("limited_time_offer")
    LTO_INAPP("limited_time_offer"),

    @SerializedName("subscription_limited_time_offer")
    LTO_SUBSCRIPTION("subscription_limited_time_offer"),

    @SerializedName("external_limited_time_offer")
    LTO_EXTERNAL("external_limited_time_offer"),

    @SerializedName("cross_promo_limited_time_offer")
    LTO_CROSS_PROMO("cross_promo_limited_time_offer"),

    /**
     * Carries no SerializedName, so Gson would only match the literal constant name; the campaign
     * factory uses it as the fallback for a null type.
     */
    UNSUPPORTED("unsupported")
}

/**
 * Only interstitial and rewarded-video count as video ads; CampaignImpression uses this to tell
 * video-ad impressions apart.
 */
fun CampaignType.isVideoAdsCampaign() = this == CampaignType.INTERSTITIAL || this == CampaignType.REWARDED_VIDEO
