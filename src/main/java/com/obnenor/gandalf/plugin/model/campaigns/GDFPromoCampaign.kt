/*
 * Wraps a promo campaign and converts its destination through GDFPromoDestination.from.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

/**
 * The type is not fixed here; it is mapped from the campaign's own type, so promo campaigns can
 * report different types.
 */
internal class GDFPromoCampaign(type: GDFCampaignType, name: String, val destination: GDFPromoDestination) : GDFCampaign(type, name) {
    companion object {
        fun from(campaign: PromoCampaign) = GDFPromoCampaign(
            GDFCampaignType.from(campaign.type),
            campaign.name,
            GDFPromoDestination.from(campaign.destination),
        )
    }
}
