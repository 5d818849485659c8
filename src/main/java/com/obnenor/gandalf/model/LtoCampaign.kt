package com.obnenor.gandalf.model

/**
 * A campaign that runs as a limited-time offer; the offer is stored and counted under its offer
 * name.
 */
interface LtoCampaign : ICampaign {
    val ltoContext: LtoContext

    fun getOfferName(): String
}
