/*
 * Wraps an external in-app campaign with the fixed ExternalInApp type, keeping its name and
 * turning its products into a JSON string through getJsonString.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.ExternalInAppCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFExternalInAppCampaign(name: String, val products: String) : GDFCampaign(GDFCampaignType.ExternalInApp, name) {
    companion object {
        fun from(campaign: ExternalInAppCampaign) = GDFExternalInAppCampaign(
            campaign.name,
            campaign.products.getJsonString(),
        )
    }
}
