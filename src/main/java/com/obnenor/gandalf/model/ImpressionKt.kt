@file:JvmName("ImpressionKt")

package com.obnenor.gandalf.model

/**
 * Builds a new Impression that differs only in campaignName and leaves the receiver unchanged, the
 * same result as copy(campaignName = campaignName).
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
