/*
 * Roots the sealed campaign hierarchy: each campaign carries an info object and a type that are
 * set once, and exposes its name through the info. The companion factory turns a parsed
 * CampaignModel into the matching subclass by switching on its type. Most cases go to builder
 * extensions, while rewarded-video and unsupported campaigns are built directly. A model with no
 * type becomes an unsupported campaign rather than failing.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.getBannerCampaign
import com.obnenor.gandalf.utils.extensions.getCampaignInfo
import com.obnenor.gandalf.utils.extensions.getCrossPromoCampaign
import com.obnenor.gandalf.utils.extensions.getExternalCampaign
import com.obnenor.gandalf.utils.extensions.getExternalInAppCampaign
import com.obnenor.gandalf.utils.extensions.getInAppCampaign
import com.obnenor.gandalf.utils.extensions.getInterstitialCampaign
import com.obnenor.gandalf.utils.extensions.getLtoCrossPromoCampaign
import com.obnenor.gandalf.utils.extensions.getLtoExternalCampaign
import com.obnenor.gandalf.utils.extensions.getLtoInAppCampaign
import com.obnenor.gandalf.utils.extensions.getLtoSubscriptionCampaign
import com.obnenor.gandalf.utils.extensions.getMultiSubscriptionCampaign
import com.obnenor.gandalf.utils.extensions.getRateReviewCampaign
import com.obnenor.gandalf.utils.extensions.getSubscriptionCampaign

/**
 * Base class for all campaign types
 */
sealed class Campaign : ICampaign {

    /**
     * Null by default; subclasses that group several products, such as the in-app base, override
     * it with a non-null list.
     */
    internal open val childCampaigns: List<ChildCampaign>? = null

    val name: String
        get() = info.name

    /**
     * Campaign info object
     */
    final override val info: CampaignInfo

    /**
     * Campaign type
     */
    val type: CampaignType

    /**
     * Both values are fixed here and never reassigned, since info is a final val and type has no
     * setter.
     */
    constructor(info: CampaignInfo,
                type: CampaignType) {
        this.info = info
        this.type = type
    }

    companion object {

        /**
         * Factory method to create appropriate campaign object from campaign model
         * @param model the campaign model
         */
        fun createFromModel(model: CampaignModel): Campaign {
            // A null type, as when the JSON has no campaign_type, is treated as UNSUPPORTED so
            // every model still yields a Campaign.
            val type = model.type ?: CampaignType.UNSUPPORTED
            // Exhaustive over CampaignType, so adding an enum constant without a branch here fails
            // compilation.
            return when(type) {
                CampaignType.SUBSCRIPTION -> getSubscriptionCampaign(model)
                CampaignType.MULTI_SUBSCRIPTION -> getMultiSubscriptionCampaign(model)
                CampaignType.INTERSTITIAL -> getInterstitialCampaign(model)
                CampaignType.BANNER -> getBannerCampaign(model)
                CampaignType.REWARDED_VIDEO -> RewardedVideoCampaign(type, info = getCampaignInfo(model))
                CampaignType.CROSS_PROMO -> getCrossPromoCampaign(model)
                CampaignType.EXTERNAL -> getExternalCampaign(model)
                CampaignType.RATE_REVIEW -> getRateReviewCampaign(model)
                CampaignType.INAPP -> getInAppCampaign(model)
                CampaignType.EXTERNAL_INAPP -> getExternalInAppCampaign(model)
                CampaignType.LTO_INAPP -> getLtoInAppCampaign(model)
                CampaignType.LTO_SUBSCRIPTION -> getLtoSubscriptionCampaign(model)
                CampaignType.LTO_EXTERNAL -> getLtoExternalCampaign(model)
                CampaignType.LTO_CROSS_PROMO -> getLtoCrossPromoCampaign(model)
                CampaignType.UNSUPPORTED -> UnsupportedCampaign(
                    type,
                    info = getCampaignInfo(model)
                )
            }
        }
    }
}
