package com.obnenor.gandalf.network.model

import com.google.gson.annotations.SerializedName

data class ApplicationParams(
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String
)

data class DeviceParams(
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String
)

/**
 * What the backend segments users by; userType is true for a user who has not updated the app
 * since install.
 */
data class SegmentationParams(
    @SerializedName("language") val language: String,
    @SerializedName("country") val country: String,
    @SerializedName("installed_at") val installedAt: String,
    @SerializedName("installed_at_timestamp") val installedAtTimestamp: Long,
    @SerializedName("user_type") val userType: Boolean,
    @SerializedName("orientation") val orientation: String
)

/**
 * Events of one model; objects are serialized by their runtime classes.
 */
data class StoreParams(
    @SerializedName("model") val model: String,
    @SerializedName("objects") val objects: List<Any>
) : Params
