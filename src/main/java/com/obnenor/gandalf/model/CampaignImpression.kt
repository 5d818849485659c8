package com.obnenor.gandalf.model

/**
 * A campaign found for an event, with what the impression is tracked under.
 */
class CampaignImpression(
    val campaign: Campaign,
    val childCampaigns: List<ChildCampaign>?,
    val source: ImpressionSource,
    val isDefaultCampaign: Boolean,
    val parameters: Map<String, String>?
) {
    val eventName: String
        get() = source.event

    val campaignBySourceKey: String
        get() = campaign.campaignBySourceKey(source.type)

    /**
     * Placement impressions skip the time limits, as placement matches skip the limits.
     */
    val considerTimeLimits: Boolean
        get() = source.type == ImpressionSource.SourceType.EVENT
}

/**
 * Name and raw source value are joined with a dash, e.g. "sale" and "x" give "sale-x".
 */
fun Campaign.campaignBySourceKey(sourceType: ImpressionSource.SourceType) = "$name-${sourceType.rawValue}"

fun CampaignImpression.isVideoAdsImpression() = campaign.type.isVideoAdsCampaign()

fun CampaignImpression.childCampaign(id: String?) = childCampaigns?.firstOrNull { it.id == id }
