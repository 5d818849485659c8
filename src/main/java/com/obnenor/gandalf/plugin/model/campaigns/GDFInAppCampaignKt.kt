@file:JvmName("GDFInAppCampaignKt")

package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.InAppProduct
import com.google.gson.Gson

/**
 * Serializes with a fresh default Gson; an empty list yields "[]".
 */
fun List<InAppProduct>.getJsonString(): String = Gson().toJson(this)
