package com.obnenor.gandalf.presenter.crosspromo

import android.content.Context
import com.obnenor.gandalf.model.Impression
import com.appsflyer.share.CrossPromotionHelper

object CrossPromoHandler {

    fun trackAndOpenStore(
        context: Context,
        packageName: String,
        campaignName: String,
        clientId: String,
        impression: Impression? = null
    ) {
        // Impression fields seed the params. Without an impression, the map starts empty.
        val map = impression?.getMapRepresentation()?.toMutableMap() ?: mutableMapOf()
        // This is set after the impression fields are copied, so clientId overwrites any af_sub1
        // they contain.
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
