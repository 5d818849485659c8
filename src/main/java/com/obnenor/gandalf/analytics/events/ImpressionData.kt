package com.obnenor.gandalf.analytics.events

import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.google.gson.annotations.SerializedName

/**
 * Ad revenue data of a mediation network, read from the data map of trackImpression.
 */
data class ImpressionData(
    @SerializedName("network") val network: String?,
    @SerializedName("revenue") val revenue: Double?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("precision") val precision: String?
) {
    companion object {
        fun createFromMap(data: Map<String, Any>) = ImpressionData(
            data.text(ImpressionDataParam.NETWORK),
            data.number(ImpressionDataParam.REVENUE),
            data.text(ImpressionDataParam.CURRENCY),
            data.text(ImpressionDataParam.PRECISION)
        )
    }
}

/**
 * Ad revenue data from AppLovin, whose map carries the ad unit id.
 */
data class ApplovinImpressionData(
    @SerializedName("adUnitId") val adUnitId: String?,
    @SerializedName("network") val network: String?,
    @SerializedName("placement") val placement: String?,
    @SerializedName("revenue") val revenue: Double?,
    @SerializedName("precision") val precision: String?
) {
    companion object {
        fun createFromMap(data: Map<String, Any>) = ApplovinImpressionData(
            data.text(ImpressionDataParam.AD_UNIT_ID),
            data.text(ImpressionDataParam.NETWORK),
            data.text(ImpressionDataParam.PLACEMENT),
            data.number(ImpressionDataParam.REVENUE),
            data.text(ImpressionDataParam.PRECISION)
        )
    }
}

private fun Map<String, Any>.text(param: ImpressionDataParam) = this[param.key]?.toString()

/**
 * Takes a number or its text, e.g. 0.0012 or "0.0012".
 */
private fun Map<String, Any>.number(param: ImpressionDataParam) = this[param.key]?.toString()?.toDoubleOrNull()
