package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class PurchasedItem {
    @SerializedName("product_id")
    lateinit var productId: String
}

class ReferrerItem {
    @SerializedName("referrer_id")
    lateinit var referrerId: String
}

/**
 * A null limit is not enforced.
 */
class ImpressionLimit {
    @SerializedName("global")
    var global: Int? = null

    @SerializedName("session")
    var session: Int? = null
}

/**
 * The type-specific part of a campaign. destination is a package name for cross-promo campaigns
 * and a URL for external ones; position is a banner's position.
 */
class MetaInfo {
    @SerializedName("creative")
    var creative: CreativeModel? = null

    @SerializedName("splashscreen")
    var splashscreen: SplashscreenModel? = null

    @SerializedName("destination")
    var destination: String? = null

    @SerializedName("position")
    var position: String? = null
}

/**
 * One button of a multi subscription campaign.
 */
class SubscriptionButtonCampaign {
    @SerializedName("product_id")
    var productId: String? = null
}
