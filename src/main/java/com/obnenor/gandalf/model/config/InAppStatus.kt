package com.obnenor.gandalf.model.config

import com.google.gson.annotations.SerializedName

/**
 * Whether the user has ever bought an in-app product.
 */
enum class InAppStatus(val stringValue: String) {
    @SerializedName("never_purchased")
    NEVER_PURCHASED("never_purchased"),

    @SerializedName("purchased")
    PURCHASED("purchased");

    companion object {
        /**
         * An unknown value gives NEVER_PURCHASED.
         */
        fun fromValue(value: String) = values().firstOrNull { it.stringValue == value } ?: NEVER_PURCHASED
    }
}
