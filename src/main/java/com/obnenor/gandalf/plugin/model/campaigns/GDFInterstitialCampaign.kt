/*
 * Wraps an interstitial campaign with the fixed Interstitial type, keeping its name and converting
 * its splash through GDFSplashscreen.from.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.plugin.model.GDFCampaignType

internal class GDFInterstitialCampaign(name: String, val splashscreen: GDFSplashscreen) : GDFCampaign(GDFCampaignType.Interstitial, name) {
    companion object {
        fun from(campaign: InterstitialCampaign) = GDFInterstitialCampaign(campaign.name, GDFSplashscreen.from(campaign.splash))
    }
}
