package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits

/**
 * The targeting and limits shared by all campaign types, built by getCampaignInfo from a
 * CampaignModel. A status condition absent from the model is an empty one, which suits every user.
 */
class CampaignInfo internal constructor(
    val name: String,
    val placements: List<String>,
    val events: List<Event>,
    val impressionLimit: ImpressionLimit,
    val clickLimit: Int?,
    val referrerLimits: ReferrerLimits,
    val purchaseLimits: PurchaseLimits,
    val subscriptionStatus: CampaignSubscriptionStatus,
    val inAppStatus: CampaignInAppStatus,
    val authorizationStatus: CampaignAuthorizationStatus
)
