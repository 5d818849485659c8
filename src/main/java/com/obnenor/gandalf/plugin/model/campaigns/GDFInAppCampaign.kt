/*
 * Wraps an in-app purchase campaign with its screen, built by GDFCampaignScreen.from, and its
 * products held as a JSON string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.plugin.getJsonString
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.model.InAppProduct
import com.google.gson.Gson

internal class GDFInAppCampaign(name: String, val screen: GDFCampaignScreen, val products: String) : GDFCampaign(GDFCampaignType.InApp, name) {
    companion object {
        fun from(campaign: InAppCampaign) = GDFInAppCampaign(campaign.name, GDFCampaignScreen.from(campaign.creative), campaign.products.getJsonString())
    }
}

/**
 * Serializes the product list with a new Gson instance on each call; an empty list gives "[]".
 */
fun List<InAppProduct>.getJsonString(): String = Gson().toJson(this)
