/*
 * Wraps a banner campaign with the fixed Banner type, keeping its name and converting its position
 * through GDFBannerPosition.from.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFBannerCampaign(name: String, val position: GDFBannerPosition) : GDFCampaign(GDFCampaignType.Banner, name) {
    companion object {
        fun from(campaign: BannerCampaign) = GDFBannerCampaign(
            campaign.name,
            GDFBannerPosition.from(campaign.position),
        )
    }
}
