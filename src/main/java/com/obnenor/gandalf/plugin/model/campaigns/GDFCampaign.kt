/*
 * Converts a model Campaign into the plugin's GDFCampaign hierarchy. The base class holds only a
 * type and a name. Each known campaign subtype goes to its own subclass factory, which adds the
 * fields that subtype needs.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.ExternalInAppCampaign
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal open class GDFCampaign(val type: GDFCampaignType, val name: String) {
    companion object {
        /**
         * Branches are tested top to bottom, so the first matching type wins. Any other campaign
         * keeps only its name, with its type mapped by GDFCampaignType.from.
         */
        fun from(campaign: Campaign) = when (campaign) {
            is InterstitialCampaign -> GDFInterstitialCampaign.from(campaign)
            is SubscriptionCampaign -> GDFSubscriptionCampaign.from(campaign)
            is MultiSubscriptionCampaign -> GDFMultiSubscriptionCampaign.from(campaign)
            is InAppCampaign -> GDFInAppCampaign.from(campaign)
            is ExternalInAppCampaign -> GDFExternalInAppCampaign.from(campaign)
            is PromoCampaign -> GDFPromoCampaign.from(campaign)
            is BannerCampaign -> GDFBannerCampaign.from(campaign)
            else -> GDFCampaign(GDFCampaignType.from(campaign.type), campaign.name)
        }
    }
}
