/*
 * Product kinds that Gson matches by the listed serialized names; UNKNOWN has no serialized name.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

enum class ProductType {
    @SerializedName("consumable_product_id")
    CONSUMABLE,

    @SerializedName("non_consumable_product_id")
    NON_CONSUMABLE,

    @SerializedName("subscription_product_id")
    SUBSCRIPTION,

    UNKNOWN
}
