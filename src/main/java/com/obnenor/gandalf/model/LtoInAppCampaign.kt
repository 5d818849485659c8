/*
 * In-app campaign that is also an LtoCampaign, carrying its LtoContext.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

class LtoInAppCampaign internal constructor(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative,
    nestedCampaigns: List<InAppNestedCampaign>,
    override val ltoContext: LtoContext
) : InAppCampaign(
    type, info, creative, nestedCampaigns
), LtoCampaign {
    /**
     * The offer name is the campaign name from the base class.
     */
    override fun getOfferName(): String = this.name
}
