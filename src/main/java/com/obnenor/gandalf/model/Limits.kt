/*
 * Display limits read by Gson: intervals, per-session caps and required campaign types.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class Limits {
    @SerializedName("global_interval")
    var globalInterval: Double? = null

    @SerializedName("sessions_interval")
    var sessionsInterval: Double ? = null

    @SerializedName("interstitial_interval")
    var interstitialInterval: Double ? = null

    @SerializedName("impression_per_session_limit")
    var impressionsPerSession: Int? = null

    @SerializedName("interstitials_per_session_limit")
    var interstitialsPerSession: Int? = null

    /**
     * Stays an empty list when the key is missing, because Gson can call Limits' no-arg
     * constructor.
     */
    @SerializedName("required_campaign_types")
    var requiredCampaignTypes: List<String> = emptyList()

    /**
     * Skips requiredCampaignTypes, so limits holding only required types still count as empty;
     * Limits() and empty() both give true.
     */
    internal val isEmpty
        get() = globalInterval == null
                && sessionsInterval == null
                && interstitialInterval == null
                && impressionsPerSession == null
                && interstitialsPerSession == null

    internal companion object {
        fun empty() = Limits()
    }
}
