package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * An event the context does not list, or listed with other param names.
 */
data class InvalidNativeElementEvent(
    @SerializedName("name") val name: String,
    @SerializedName("params") val params: List<String>?,
    @SerializedName("timestamp") val timestamp: Long = getCurrentSystemTimeInSeconds()
)
