package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * An app-level event (such as an app launch) with the user's statuses at that moment.
 */
data class SimpleAnalyticsEvent(
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Long = getCurrentSystemTimeInSeconds()
)
