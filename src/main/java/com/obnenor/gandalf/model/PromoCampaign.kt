package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative

/**
 * Promotes another app (PromoApp) or a link (PromoLink); the creative is optional.
 */
open class PromoCampaign(
    type: CampaignType,
    info: CampaignInfo,
    val creative: Creative?,
    val destination: PromoDestination
) : Campaign(info, type)

/**
 * The limited-time form of a cross-promo or external campaign.
 */
class LtoPromoCampaign(
    type: CampaignType,
    info: CampaignInfo,
    creative: Creative?,
    destination: PromoDestination,
    override val ltoContext: LtoContext
) : PromoCampaign(type, info, creative, destination), LtoCampaign {
    override fun getOfferName(): String = name
}

sealed class PromoDestination

data class PromoApp(val packageName: String) : PromoDestination()

data class PromoLink(val url: String) : PromoDestination()
