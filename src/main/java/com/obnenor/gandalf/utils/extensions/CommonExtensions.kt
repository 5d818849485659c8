package com.obnenor.gandalf.utils.extensions

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.obnenor.gandalf.session.SessionTracker

/**
 * Null when [json] is malformed or does not fit [classOfT].
 */
fun <T> Gson.parseJsonString(json: String, classOfT: Class<T>): T? = try {
    fromJson(json, classOfT)
} catch (e: JsonParseException) {
    null
}

fun getJsonString(map: Map<String, String>): String = Gson().toJson(map)

fun getCurrentSystemTimeInSeconds(): Long = System.currentTimeMillis() / 1000

/**
 * Runs [action] at every session start from now on.
 */
fun SessionTracker.observeSessionStart(action: () -> Unit) = addObserver(action)
