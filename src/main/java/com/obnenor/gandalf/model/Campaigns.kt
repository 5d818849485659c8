package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.Splashscreen

/**
 * Campaign classes that need nothing beyond their shared info.
 */
class RewardedVideoCampaign(type: CampaignType, info: CampaignInfo) : Campaign(info, type)

class RateReviewCampaign(type: CampaignType, info: CampaignInfo) : Campaign(info, type)

/**
 * Never offered by CampaignsProvider: an unknown type, or a model its builder could not use.
 */
class UnsupportedCampaign(type: CampaignType, info: CampaignInfo) : Campaign(info, type)

/**
 * position is passed as given in the model's info, e.g. "top" or "bottom".
 */
class BannerCampaign(type: CampaignType, info: CampaignInfo, val position: String) : Campaign(info, type)

class InterstitialCampaign(type: CampaignType, info: CampaignInfo, val splash: Splashscreen) : Campaign(info, type)

/**
 * productIds come from the model's button campaigns, in their order.
 */
class MultiSubscriptionCampaign(
    type: CampaignType,
    info: CampaignInfo,
    val creative: CustomCreative,
    val productIds: List<String>
) : Campaign(info, type)
