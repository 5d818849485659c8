/*
 * Builds a Gson-serializable analytics record of one campaign impression, copying the impression
 * and event counters from an Impression and adding the subscription and in-app status strings the
 * caller supplies. The create factory is the path from an Impression to this event, and the
 * timestamp is filled when the object is built.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * The SerializedName values fix the JSON keys, so renaming a property leaves the output unchanged;
 * isDefault, for example, is written as "isDefaultConfig".
 */
data class CampaignImpressionEvent(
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

    @SerializedName("timestamp") val timestamp: Long = getCurrentSystemTimeInSeconds(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null
) {

    companion object {
        /**
         * Builds the event from the given impression and the caller's two status strings;
         * timestamp is left to its default, so it comes from getCurrentSystemTimeInSeconds at the
         * moment create runs.
         */
        fun create(
            impression: Impression,
            subscription: String,
            inApp: String
        ): CampaignImpressionEvent {
            // Inside run, the bare names in the constructor call resolve to the Impression's
            // properties, except subscription and inApp, which are this method's parameters.
            return impression.run {
                // Arguments are positional up to inApp; parameters has to be passed by name
                // because timestamp, which comes before it, is skipped so its default applies.
                CampaignImpressionEvent(
                    campaignName,
                    impressionNumber,
                    sessionImpressionNumber,
                    campaignTypeImpressionNumber,
                    campaignTypeSessionImpressionNumber,
                    eventName,
                    eventNumber,
                    sessionEventNumber,
                    isDefaultConfig,
                    subscription,
                    inApp,
                    parameters = parameters
                )
            }
        }
    }

}
