/*
 * Immutable record of one shown campaign with its impression counters and triggering event;
 * updateWithName copies it under another campaign name.
 */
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
     * Recomputed on every read by passing parameters to getJsonString; nothing is cached.
     */
    val parametersJsonString
        get() = getJsonString(parameters)
}

/**
 * Same result as copy(campaignName = ...) on this data class: the other nine values carry over
 * unchanged, and the same parameters map instance is shared.
 */
fun Impression.updateWithName(
    campaignName: String
): Impression {

    return Impression(
            campaignName = campaignName,
            isDefaultConfig = isDefaultConfig,
            impressionNumber = impressionNumber,
            sessionImpressionNumber = sessionImpressionNumber,
            campaignTypeImpressionNumber = campaignTypeImpressionNumber,
            campaignTypeSessionImpressionNumber = campaignTypeSessionImpressionNumber,
            eventName = eventName,
            eventNumber = eventNumber,
            sessionEventNumber = sessionEventNumber,
            parameters = parameters
    )
}
