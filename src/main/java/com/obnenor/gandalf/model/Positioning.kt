package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The event counts at which an event fires: fixed positions, or every period from startPosition
 * up to endPosition.
 */
class Positioning {
    @SerializedName("fixed_positions")
    var fixedPositions: List<Int>? = null

    @SerializedName("start_position")
    var startPosition: Int? = null

    @SerializedName("end_position")
    var endPosition: Int? = null

    @SerializedName("period")
    var period: Int? = null
}
