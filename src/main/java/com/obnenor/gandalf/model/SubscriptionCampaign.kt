/*
 * A Campaign built from info and type that also keeps its creative.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.CustomCreative

open class SubscriptionCampaign(type: CampaignType, info: CampaignInfo, val creative: CustomCreative)
    : Campaign(info, type)
