/*
 * Open campaign adding a Creative to the base fields; LtoInAppCampaign extends it.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

open class InAppCampaign internal constructor(
    type: CampaignType,
    info: CampaignInfo,
    val creative: Creative,
    nestedCampaigns: List<InAppNestedCampaign>
) : BaseInAppCampaign(
    type = type,
    info = info,
    nestedCampaigns = nestedCampaigns
)
