/*
 * Lists the reasons an interstitial can fail to show, each with a readable label string.
 */
package com.obnenor.gandalf.analytics.model

enum class InterstitialFailReason(val value: String) {
    NO_ADS("No Ads"),
    NO_INTERNET("No Internet"),
    TIMEOUT("Timeout"),
    INTERRUPTED("Interrupted"),
    OTHER_AD_SHOWN("Other screen shown"),
    UNKNOWN("Unknown"),
}
