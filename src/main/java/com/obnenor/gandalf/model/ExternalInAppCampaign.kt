/*
 * Campaign variant with type, info and nested campaigns but no creative, constructible only inside
 * this module.
 */
package com.obnenor.gandalf.model

class ExternalInAppCampaign internal constructor(
    type: CampaignType,
    info: CampaignInfo,
    nestedCampaigns: List<InAppNestedCampaign>
) : BaseInAppCampaign(
    type = type,
    info = info,
    nestedCampaigns = nestedCampaigns
)
