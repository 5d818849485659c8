package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * type is "popup", "no" or "loader" (see Splashscreen.createFromModel).
 */
class SplashscreenModel {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("context")
    var context: SplashscreenContext = SplashscreenContext()
}
