package com.obnenor.gandalf.model.config

import com.google.gson.annotations.SerializedName

/**
 * The user's subscription state; stringValue is what is stored and sent to analytics.
 */
enum class SubscriptionState(val stringValue: String) {
    @SerializedName("active")
    ACTIVE("active"),

    @SerializedName("inactive")
    INACTIVE("inactive");

    companion object {
        /**
         * An unknown value gives INACTIVE.
         */
        fun fromValue(value: String) = values().firstOrNull { it.stringValue == value } ?: INACTIVE
    }
}
