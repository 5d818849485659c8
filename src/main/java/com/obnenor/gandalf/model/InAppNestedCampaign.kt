/*
 * Gson-read product inside a campaign, turned into InAppProduct by InAppProduct.createFrom.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class InAppNestedCampaign {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("product_id")
    lateinit var productId: String

    /**
     * When null, createFrom uses ProductType.UNKNOWN.
     */
    @SerializedName("type")
    var type: ProductType? = null

    @SerializedName("product_context")
    var productContext: Map<String, Any>? = null
}
