/*
 * Wraps a multi-subscription campaign, flattening its creative into a screen id and JSON
 * attributes, and its product ids into a JSON string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFMultiSubscriptionCampaign(
    name: String,
    val screenId: String,
    val attributes: String,
    val productIds: String,
) : GDFCampaign(GDFCampaignType.MultiSubscription, name) {
    companion object {
        /**
         * The creative's fields are read directly rather than through GDFCampaignScreen, so no
         * Custom or Creative screen type is recorded.
         */
        fun from(campaign: MultiSubscriptionCampaign) =
            GDFMultiSubscriptionCampaign(
                campaign.name,
                campaign.creative.screenId,
                campaign.creative.attributes.getJsonString(),
                campaign.productIds.getJsonString(),
            )
    }
}
