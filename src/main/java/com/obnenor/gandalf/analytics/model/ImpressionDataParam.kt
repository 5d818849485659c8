package com.obnenor.gandalf.analytics.model

/**
 * Keys of the data map given to Gandalf.trackImpression for an ad impression. An ad unit id marks
 * data from AppLovin.
 */
enum class ImpressionDataParam(val key: String) {
    AD_UNIT_ID("ad_unit_id"),
    NETWORK("network"),
    PLACEMENT("placement"),
    REVENUE("revenue"),
    CURRENCY("currency"),
    PRECISION("precision")
}
