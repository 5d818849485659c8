package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * A place in the app where a limited-time offer can run.
 */
class Spot {
    @SerializedName("name")
    lateinit var name: String
}

/**
 * An event that launches a limited-time offer; showOnStart shows the offer at once on launch.
 */
class Trigger : Event() {
    @SerializedName("show_on_start")
    var showOnStart: Boolean? = null
}

/**
 * Offers sharing a tag name never run at the same time.
 */
data class LtoTag(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("is_timer_hidden")
    val isTimerHidden: Boolean = false,
    @SerializedName("text")
    val text: String? = null
)

/**
 * The content of the saved file of running offers.
 */
class LtoCacheModel(
    @SerializedName("lto_state")
    val ltoState: List<LtoInfo>?
)
