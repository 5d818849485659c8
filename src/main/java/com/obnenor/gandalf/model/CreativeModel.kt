package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * type is "screen", "image", "hardcoded" or "system_alert" (see Creative.createFromModel).
 */
class CreativeModel {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("info")
    var info: CreativeInfo = CreativeInfo()

    @SerializedName("background")
    var background: CreativeBackground = CreativeBackground()
}

/**
 * opacity is a percent; 100, the default, makes an image creative fullscreen.
 */
data class CreativeBackground(
    @SerializedName("color")
    val color: String? = null,
    @SerializedName("opacity")
    val opacity: Int = 100
)
