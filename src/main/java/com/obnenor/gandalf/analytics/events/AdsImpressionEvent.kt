/*
 * Builds the ad impression record that Gson writes under the @SerializedName keys. The two public
 * create overloads take an Impression's name and counters, add the caller's status strings and
 * pass one kind of ad data to the private create, which leaves the other kind null. timestamp is
 * set to the current time in seconds when the event is built.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * An ad impression: the fields of [CampaignImpressionEvent] plus the ad data, either generic
 * [impressionData] or [applovinImpressionData] (the other stays null).
 */
data class AdsImpressionEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("impressionData") val impressionData: ImpressionData? = null,
    @SerializedName("applovinImpressionData") val applovinImpressionData: ApplovinImpressionData? = null,
    @SerializedName("timestamp") val timestamp: Long = getCurrentSystemTimeInSeconds(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null
) {
    companion object {
        /**
         * Used for generic network data, so applovinImpressionData stays null. A bare null
         * argument would match both overloads, so callers must pass a typed value.
         */
        fun create(impression: Impression, data: ImpressionData?, subscription: String, inApp: String): AdsImpressionEvent =
            create(impression, subscription, inApp, data, null)

        /**
         * Used for AppLovin data, so impressionData stays null.
         */
        fun create(impression: Impression, data: ApplovinImpressionData?, subscription: String, inApp: String): AdsImpressionEvent =
            create(impression, subscription, inApp, null, data)

        /**
         * Both overloads end here so the field mapping is written once. Here subscription and
         * inApp come before the data, unlike in the public overloads.
         */
        private fun create(
            impression: Impression,
            subscription: String,
            inApp: String,
            data: ImpressionData?,
            applovinData: ApplovinImpressionData?
        ): AdsImpressionEvent = impression.run {
            // Arguments are positional up to applovinData, so they must follow the constructor's
            // order. timestamp keeps its default, which is why parameters, placed after it, is
            // passed by name.
            AdsImpressionEvent(
                campaignName, impressionNumber, sessionImpressionNumber,
                campaignTypeImpressionNumber, campaignTypeSessionImpressionNumber,
                eventName, eventNumber, sessionEventNumber, isDefaultConfig,
                subscription, inApp, data, applovinData, parameters = parameters
            )
        }
    }
}
