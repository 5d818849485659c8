package com.obnenor.gandalf.model.internal

import com.google.gson.annotations.SerializedName

/**
 * A param an event needs, e.g. {"name": "level", "value": 5}.
 */
class EventParam {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("value")
    var value: Any? = null
}

/**
 * True when the params passed to Gandalf.campaign hold this param's name with an equal value.
 * Numbers compare by value (5 matches 5.0); anything else compares as text.
 */
internal fun EventParam.match(params: Map<String, Any>): Boolean {
    val actual = params[name] ?: return false
    val expected = value
    return if (actual is Number && expected is Number) actual.toDouble() == expected.toDouble()
    else actual.toString() == expected.toString()
}
