/*
 * Holds a limited-time offer as read by Gson: campaign and spot, start time and duration, a tag,
 * optional subscription, in-app, authorization and purchase-limit data, and a products list.
 * Public computed properties derive the end time, type, timer visibility and label from the
 * internal fields.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.google.gson.annotations.SerializedName

data class LtoInfo(
    @SerializedName("campaign")
    val campaign: String,
    @SerializedName("spot")
    val spot: String,
    @SerializedName("startTime")
    internal val startTime: Long,
    @SerializedName("duration")
    internal val duration: Long,
    @SerializedName("tag")
    internal val tag: LtoTag,
    @SerializedName("campaignSubscriptionStatus")
    internal val campaignSubscriptionStatus : CampaignSubscriptionStatus? = null,
    @SerializedName("campaignInAppStatus")
    internal val campaignInAppStatus : CampaignInAppStatus? = null,
    @SerializedName("campaignAuthorizationStatus")
    internal val campaignAuthorizationStatus : CampaignAuthorizationStatus? = null,
    @SerializedName("campaignPurchaseLimits")
    internal val campaignPurchaseLimits : PurchaseLimits? = null,
    @SerializedName("products")
    internal val products : List<String> = emptyList()

) {
    /**
     * Start plus duration, in whatever unit both share: start 1000 and duration 500 give 1500.
     */
    val endTime: Long
        get() = startTime + duration
    val type: String
        get() = tag.name
    val hasTimer: Boolean
        get() = !tag.isTimerHidden
    /**
     * A tag without text yields an empty string.
     */
    val textLabel: String
        get() = tag.text ?: ""
}
