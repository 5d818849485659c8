package com.obnenor.gandalf.model

/**
 * What every campaign offers, including the LtoCampaign interface.
 */
interface ICampaign {
    val info: CampaignInfo
}
