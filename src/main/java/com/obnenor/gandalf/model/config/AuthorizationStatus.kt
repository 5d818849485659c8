/*
 * Converts the authorization state to and from strings: Gson reads the SerializedName, and
 * fromValue maps a stored stringValue back.
 */
package com.obnenor.gandalf.model.config

import com.google.gson.annotations.SerializedName

/**
 * The user's social authorization state.
 */
enum class AuthorizationStatus(val stringValue: String) {
    /**
     * The SerializedName and stringValue of each constant are equal, so both paths agree.
     */
    @SerializedName("unknown")
    UNKNOWN("unknown"),

    @SerializedName("authorized")
    AUTHORIZED("authorized"),

    @SerializedName("unauthorized")
    UNAUTHORIZED("unauthorized");

    companion object {
        /**
         * An unknown value gives UNKNOWN.
         */
        fun fromValue(value: String) = values().firstOrNull { it.stringValue == value } ?: UNKNOWN
    }
}
