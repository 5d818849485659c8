package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.getJsonString

data class Impression(
    val campaignName: String,
    val isDefaultConfig: Boolean,
    val impressionNumber: Int,
    val sessionImpressionNumber: Int,
    val campaignTypeImpressionNumber: Int,
    val campaignTypeSessionImpressionNumber: Int,
    val eventName: String,
    val eventNumber: Int,
    val sessionEventNumber: Int,
    val parameters: Map<String, String>
) {
    /**
     * A custom getter, so the map is serialized again on every read; nothing is cached.
     */
    val parametersJsonString
        get() = getJsonString(parameters)
}
