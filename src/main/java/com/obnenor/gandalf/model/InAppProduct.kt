/*
 * A product built from a nested campaign, with its context map and a private type.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson

data class InAppProduct internal constructor(
    val productId: String,
    val productContext: Map<String, Any>,
    private val type: ProductType
) {
    /**
     * Anything but NON_CONSUMABLE counts, so UNKNOWN products are consumable.
     */
    val isConsumable
        get() = type != ProductType.NON_CONSUMABLE

    /**
     * Round-trips productContext through JSON with a new Gson to turn the generic map into T;
     * returns whatever parseJsonString yields, possibly null.
     */
    fun <T> parsedContext(classOfT: Class<T>): T? {
        return Gson().let { gson -> gson.parseJsonString(gson.toJson(productContext), classOfT) }
    }

    internal companion object {
        /**
         * A missing context becomes an empty map.
         */
        fun createFrom(campaign: InAppNestedCampaign) = InAppProduct(
                productId = campaign.productId,
                productContext = campaign.productContext ?: emptyMap(),
                type = campaign.type ?: ProductType.UNKNOWN
        )
    }
}
