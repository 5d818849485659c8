/*
 * Assembles one flat analytics record for an in-app event. It copies the impression counters and
 * product details into a single immutable data class that Gson can serialize. The companion create
 * method is the assembly path: it reads fields from an Impression and an InAppProductInfo and maps
 * them one-to-one, adding two caller-supplied status strings. The timestamp is never passed by
 * create, so its default runs when the object is constructed.
 */
package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.utils.extensions.getCurrentSystemTimeInSeconds
import com.google.gson.annotations.SerializedName

/**
 * The SerializedName values, not the Kotlin property names, set the JSON keys. For example,
 * isDefault is written as "isDefaultConfig" and productId as "product_id", so renaming a property
 * leaves the JSON unchanged.
 */
data class InAppAnalyticsEvent(
    
    @SerializedName("campaignName")
    val campaignName: String,

    
    @SerializedName("impressionNumber")
    val impressionNumber: Int,

    
    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,

    
    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,

    
    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber: Int,

    
    @SerializedName("eventName")
    val eventName: String,

    
    @SerializedName("eventNumber")
    val eventNumber: Int,

    
    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,

    
    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,

    @SerializedName("product_id")
    val productId: String,

    @SerializedName("price")
    val price: String,

    @SerializedName("currency")
    val currency: String,

    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,

    @SerializedName("inAppStatus")
    val inAppStatus: String,

    @SerializedName("timestamp")
    val timestamp: Long = getCurrentSystemTimeInSeconds()
) {
    companion object {
        const val PRODUCT_INFO = "product_info"

        /**
         * The subscription and inApp strings are stored unchanged as subscriptionStatus and
         * inAppStatus. The timestamp is filled when create runs.
         */
        fun create(
            impression: Impression,
            product: InAppProductInfo,
            subscription: String,
            inApp: String
        ) = InAppAnalyticsEvent(
            campaignName = impression.campaignName,
            impressionNumber = impression.impressionNumber,
            sessionImpressionNumber = impression.sessionImpressionNumber,
            campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
            campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
            eventName = impression.eventName,
            eventNumber = impression.eventNumber,
            sessionEventNumber = impression.sessionEventNumber,
            isDefault = impression.isDefaultConfig,
            productId = product.productId,
            price = product.price,
            currency = product.currency,
            subscriptionStatus = subscription,
            inAppStatus = inApp
        )
    }
}
