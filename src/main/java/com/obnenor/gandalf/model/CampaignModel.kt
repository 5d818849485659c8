package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Zero is the empty value, so an empty Double cannot be told apart from a real 0.0.
 */
val Double.Companion.EMPTY: Double
    get() = 0.0

/**
 * The Model class for campaign
 */
class CampaignModel {
    /**
     * Campaign name
     */
    @SerializedName("name")
    lateinit var name: String
    /**
     * Target spots for campaign
     */
    @SerializedName("spots")
    var spots: List<Spot>? = null
    /**
     * Campaign type
     */
    @SerializedName("campaign_type")
    var type: CampaignType? = null
    /**
     * Campaign triggers
     */
    @SerializedName("triggers")
    var triggers: List<Trigger>? = null
    /**
     * Campaign duration
     */
    @SerializedName("duration")
    var durationMinutes: Int? = null // minutes
    /**
     * Delay before launch campaign
     */
    @SerializedName("delay")
    var delayMinutes: Int? = null // minutes
    /**
     * Inclusion list by purchased items (any)
     */
    @SerializedName("include_if_any_purchased")
    var includeIfAnyPurchased: List<PurchasedItem>? = null
    /**
     * Exclusion list by purchased items (any)
     */
    @SerializedName("exclude_if_any_purchased")
    var excludeIfAnyPurchased: List<PurchasedItem>? = null
    /**
     * Inclusion list by purchased items (all)
     */
    @SerializedName("include_if_all_purchased")
    var includeIfAllPurchased: List<PurchasedItem>? = null
    /**
     * Exclusion list by purchased items (all)
     */
    @SerializedName("exclude_if_all_purchased")
    var excludeIfAllPurchased: List<PurchasedItem>? = null
    /**
     * Inclusion list by referrer id
     */
    @SerializedName("include_referrer_ids")
    var includeReferrerIds: List<ReferrerItem>? = null
    /**
     * Exclusion list by referrer id
     */
    @SerializedName("exclude_referrer_ids")
    var excludeReferrerIds: List<ReferrerItem>? = null
    /**
     * List of placements
     */
    @SerializedName("placements")
    var placements: List<String> = emptyList()
    /**
     * Campaign events
     */
    @SerializedName("events")
    var events: List<Event> = emptyList()
    /**
     * Campaign impression limit
     */
    @SerializedName("impression_limit")
    var impressionLimit: ImpressionLimit = ImpressionLimit()
    /**
     * Max click limit
     */
    @SerializedName("click_limit")
    var clickLimit: Int? = null
    /**
     * Max activation limit
     */
    @SerializedName("activation_limit")
    var activationLimit: Int? = null
    /**
     * Campaign meta info
     */
    @SerializedName("info")
    var info: MetaInfo? = null
    /**
     * List of SubscriptionButtonCampaign objects for multi subscription campaigns
     */
    @SerializedName("button_campaigns")
    var buttonCampaigns: List<SubscriptionButtonCampaign>? = null
    /**
     * List of nested campaigns
     */
    @SerializedName("nested_campaigns")
    var nestedCampaigns: List<InAppNestedCampaign>? = null
        /**
         * Only this class can assign it, yet Gson writes the field by reflection, so
         * "nested_campaigns" from the payload still fills it; absent means null.
         */
        private set

    /**
     * Each status stays null when its key is missing from the payload.
     */
    @SerializedName("inapp_status")
    var inAppStatus: CampaignInAppStatus? = null

    @SerializedName("subscription_status")
    var subscriptionStatus: CampaignSubscriptionStatus? = null

    /**
     * The property name differs from the JSON key; the key string must keep matching the payload
     * or this stays null.
     */
    @SerializedName("social_authorization_status")
    var authorizationStatus: CampaignAuthorizationStatus? = null

    /**
     * Limited time offer tag
     */
    @SerializedName("tag")
    var ltoTag: LtoTag? = null

    /**
     * Both bounds are stored as received and are null when absent; nothing here checks that start
     * precedes end.
     */
    @SerializedName("start_at")
    var startsAt: Long? = null

    @SerializedName("end_at")
    var endsAt: Long? = null
}
