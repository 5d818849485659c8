/*
 * Sends a cross-promotion click through the AppsFlyer helper and opens the store page. The
 * parameters are the impression's fields as strings, plus the client id.
 */
package com.obnenor.gandalf.presenter.crosspromo

import android.content.Context
import com.obnenor.gandalf.model.Impression
import com.appsflyer.share.CrossPromotionHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CrossPromoHandler {

    fun trackAndOpenStore(
        context: Context,
        packageName: String,
        campaignName: String,
        clientId: String,
        impression: Impression? = null
    ) {
        val map = impression?.getMapRepresentation()?.toMutableMap() ?: mutableMapOf()
        // This is written after the impression fields are copied, so it overwrites any impression
        // field that has the same key.
        map["af_sub1"] = clientId
        trackAndOpenStore(context, packageName, campaignName, map)
    }

    private fun trackAndOpenStore(
        context: Context,
        packageName: String,
        campaignId: String,
        params: Map<String, String>
    ) {
        CrossPromotionHelper.trackAndOpenStore(context, packageName, campaignId, params)
    }
}

/**
 * Round-trips the impression through Gson to get its fields as a map. Gson leaves out null fields
 * by default, and it reads numbers back as Double, so an Int field of 3 turns into "3.0".
 */
internal fun Impression.getMapRepresentation(): Map<String, String> {
    val gson = Gson()
    val gsonString = gson.toJson(this)
    val type = object : TypeToken<Map<String, Any>>() {}.type
    return gson.fromJson<Map<String, Any>>(gsonString, type)
        .mapValues { it.value.toString() }
}
