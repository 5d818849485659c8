package com.obnenor.gandalf.presenter

import com.obnenor.gandalf.model.CampaignType

/**
 * Receives what happens to a campaign that CustomCampaignPresenter shows.
 */
interface CampaignPresenterCallback {
    fun onCampaignImpression(type: CampaignType)
    fun onCampaignClick(type: CampaignType)
    fun onCampaignClose(type: CampaignType)
    fun onCampaignImpressionFail(type: CampaignType, reason: String)
}
