package com.obnenor.gandalf.plugin

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private const val TAG = "[Gandalf]"

/**
 * Returns null rather than throwing when the JSON is malformed. Gson reads numbers in the Any
 * values as Double.
 */
internal fun Gson.parseMapFromString(json: String): Map<String, Any>? {
    return try {
        val type = object : TypeToken<Map<String, Any>>() {}.type
        fromJson(json, type)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse map from json string: $json", e)
        null
    }
}

fun Map<String, Any>?.getJsonString(): String {
    // A null map becomes "{}" and never the text null.
    this ?: return "{}"

    return Gson().toJson(this)
}

fun List<Any>.getJsonString(): String {
    return Gson().toJson(this)
}
