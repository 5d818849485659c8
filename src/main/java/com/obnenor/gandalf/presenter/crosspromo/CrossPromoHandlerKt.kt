package com.obnenor.gandalf.presenter.crosspromo

import com.obnenor.gandalf.model.Impression
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal fun Impression.getMapRepresentation(): Map<String, String> {
    val gson = Gson()
    val gsonString = gson.toJson(this)
    // Gson reads JSON numbers into this Any map as Double, so 3 becomes "3.0".
    val type = object : TypeToken<Map<String, Any>>() {}.type
    return (gson.fromJson<Map<String, Any>>(gsonString, type) as Map<String, Any>)
        .mapValues { it.value.toString() }
}
