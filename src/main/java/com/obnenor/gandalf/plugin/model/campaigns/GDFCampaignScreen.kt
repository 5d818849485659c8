/*
 * Flattens a campaign's creative into a screen type, a screen id and attributes held as a JSON
 * string.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.plugin.getJsonString

internal data class GDFCampaignScreen(
    val type: ScreenType,
    val screenId: String,
    val attributes: String,
) {
    companion object {
        fun from(creative: Creative) =
            if (creative is CustomCreative) {
                GDFCampaignScreen(ScreenType.Custom, creative.screenId, creative.attributes.getJsonString())
            } else {
                // Any creative that is not a CustomCreative gets an empty id and the empty JSON
                // object, so attributes is always a JSON object string.
                GDFCampaignScreen(ScreenType.Creative, "", "{}")
            }
    }
}
