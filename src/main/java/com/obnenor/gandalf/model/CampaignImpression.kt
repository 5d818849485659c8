package com.obnenor.gandalf.model

/**
 * Name and raw source value are joined with a dash, e.g. "sale" and "x" give "sale-x".
 */
fun Campaign.campaignBySourceKey(sourceType: ImpressionSource.SourceType) = "$name-${sourceType.rawValue}"

fun CampaignImpression.isVideoAdsImpression() = campaign.type.isVideoAdsCampaign()

fun CampaignImpression.childCampaign(id: String?) = childCampaigns?.firstOrNull { it.id == id }
