package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * A session start or stop, or a custom event, tagged with the id of the current session.
 */
data class CustomSessionEvent(
    @SerializedName("eventName") val eventName: String,
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("parameters") val parameters: Map<String, Any>?,
    @SerializedName("timestamp") val timestamp: Long = getCurrentSystemTimeInSeconds()
)
