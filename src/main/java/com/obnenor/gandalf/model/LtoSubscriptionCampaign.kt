/*
 * A subscription campaign that also carries an LtoContext and reports the campaign's name as its
 * offer name.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.CustomCreative

class LtoSubscriptionCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: CustomCreative,
    override val ltoContext: LtoContext
) : SubscriptionCampaign(type, info, creative), LtoCampaign {

    override fun getOfferName(): String {
        return name
    }
}
