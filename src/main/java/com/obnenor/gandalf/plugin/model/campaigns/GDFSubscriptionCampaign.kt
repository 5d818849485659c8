/*
 * Describes a subscription campaign as its name, its creative's screen id and its attributes, all
 * held as strings.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFSubscriptionCampaign(
    name: String,
    val screenId: String,
    val attributes: String
) : GDFCampaign(GDFCampaignType.Subscription, name) {

    companion object {
        fun from(campaign: SubscriptionCampaign): GDFSubscriptionCampaign {
            // The creative's attributes are turned into one JSON string via `getJsonString`, so
            // the result holds no nested attribute object.
            return GDFSubscriptionCampaign(
                name = campaign.name,
                screenId = campaign.creative.screenId,
                attributes = campaign.creative.attributes.getJsonString()
            )
        }
    }
}
