package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The class has a no-arg constructor, so a key missing from the JSON leaves that field at
 * Double.EMPTY.
 */
class SplashscreenContext {

    /**
     * The max time that result of
     * fetching remote configuration
     * may take.
     */
    @SerializedName("timeout")
    var timeout :Double = Double.EMPTY

    /**
     * exact time that splashscreen should show.
     */
    @SerializedName("exact_time")
    var time :Double = Double.EMPTY
    /**
     * optional maximum time the splashscreen shows
     */
    @SerializedName("max_time")
    var maxTime : Double = Double.EMPTY

    /**
     * optional splashscreen shows minimum of specified time, even when remote config fetched
     */
    @SerializedName("min_time")
    var minTime : Double = Double.EMPTY
}
