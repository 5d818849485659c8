/*
 * Builds the record of a campaign that could not be shown. It copies an Impression's name and
 * counters and adds the reason and the user's subscription and in-app status strings, for Gson to
 * write under the listed keys. timestamp defaults to the current time in seconds.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * A campaign that could not be shown; the fields of [CampaignImpressionEvent] plus the reason.
 */
data class ImpressionFailEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("reason") val reason: String,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Long = getCurrentSystemTimeInSeconds(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null
) {
    companion object {
        /**
         * reason comes before the two statuses, as in the constructor. All three are Strings, so
         * swapping them at a call site still compiles.
         */
        fun create(impression: Impression, reason: String, subscription: String, inApp: String) =
            impression.run {
                // timestamp is skipped so it keeps its default, which is why parameters must be
                // passed by name.
                ImpressionFailEvent(
                    campaignName, impressionNumber, sessionImpressionNumber,
                    campaignTypeImpressionNumber, campaignTypeSessionImpressionNumber,
                    eventName, eventNumber, sessionEventNumber, isDefaultConfig,
                    reason, subscription, inApp, parameters = parameters
                )
            }
    }
}
