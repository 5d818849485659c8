package com.obnenor.gandalf.plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.plugin.model.GDFCampaignType
import com.obnenor.gandalf.plugin.model.campaigns.GDFCampaign
import com.obnenor.gandalf.plugin.model.getMapToGDFContentItem
import com.obnenor.gandalf.plugin.model.getMapToGDFLimits
import com.obnenor.gandalf.plugin.model.getMapType
import com.obnenor.gandalf.presenter.CampaignPresenterCallback
import com.obnenor.gandalf.presenter.crosspromo.CrossPromoHandler
import com.obnenor.gandalf.presenter.crosspromo.CustomCampaignPresenter
import com.obnenor.gandalf.utils.Logger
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

/**
 * Entry point that a game engine's script calls on Android. Campaigns, limits and content go out
 * as GDF JSON; campaign types come in as GDFCampaignType codes.
 */
object GandalfManager {
    private val gson = Gson()
    private val presenter = CustomCampaignPresenter()
    private lateinit var gandalf: Gandalf
    private var lastCampaign: Campaign? = null
    private var lastEvent = ""

    @JvmStatic
    fun init(activity: Activity, applicationName: String, defaultConfig: String, userId: String?) {
        gandalf = Gandalf(activity.application, applicationName, defaultConfig, userId)
        gandalf.initialSetup()
    }

    /**
     * Returns the GDF JSON of the campaign for [event], or null when there is none. The campaign
     * is kept for [showCampaign].
     */
    @JvmStatic
    fun campaign(event: String, paramsJson: String?): String? {
        val campaign = gandalf.campaign(event, paramsJson?.let { gson.parseMapFromString(it) })
        lastCampaign = campaign
        lastEvent = event
        return campaign?.let { gson.toJson(GDFCampaign.from(it)) }
    }

    @JvmStatic
    fun limits(): String = gson.toJson(gandalf.limits.getMapToGDFLimits())

    /**
     * [tagsJson] is a JSON array of strings; null selects by no tag.
     */
    @JvmStatic
    fun contentList(groupKey: String, contentKey: String, tagsJson: String?): String {
        val tags = tagsJson?.let { gson.fromJson(it, Array<String>::class.java) }?.toList().orEmpty()
        return gson.toJson(gandalf.getContentList(groupKey, contentKey, tags).map { it.getMapToGDFContentItem() })
    }

    @JvmStatic
    fun trackImpression(typeCode: Int, dataJson: String?) =
        gandalf.trackImpression(typeOf(typeCode), dataJson?.let { gson.parseMapFromString(it) })

    @JvmStatic
    fun trackClick(typeCode: Int) = gandalf.trackClick(typeOf(typeCode))

    /**
     * Shows the promo or in-app campaign that the last [campaign] call returned, on the UI thread.
     * Impression, click and failure are tracked here and every call goes on to [callback]. A click
     * on an in-app campaign is counted by trackPurchaseClick with its first product, not trackClick.
     * [loadTimeout] (seconds) bounds an image load; without it the presenter waits.
     */
    @JvmStatic
    @JvmOverloads
    fun showCampaign(activity: Activity, callback: CampaignPresenterCallback, loadTimeout: Int? = null) {
        val campaign = lastCampaign
        val tracking = object : CampaignPresenterCallback {
            override fun onCampaignImpression(type: CampaignType) {
                gandalf.trackImpression(type)
                callback.onCampaignImpression(type)
            }

            override fun onCampaignClick(type: CampaignType) {
                if (campaign !is InAppCampaign) gandalf.trackClick(type)
                callback.onCampaignClick(type)
            }

            override fun onCampaignClose(type: CampaignType) = callback.onCampaignClose(type)

            override fun onCampaignImpressionFail(type: CampaignType, reason: String) {
                gandalf.trackImpressionFail(type, reason)
                callback.onCampaignImpressionFail(type, reason)
            }
        }
        activity.runOnUiThread {
            when (campaign) {
                is PromoCampaign -> presenter.presentPromoCampaign(activity, campaign, loadTimeout, tracking) {
                    when (it) {
                        is PromoApp -> CrossPromoHandler.trackAndOpenStore(
                            activity, it.packageName, campaign.name, gandalf.clientId,
                            gandalf.getLastImpression(campaign, lastEvent)
                        )
                        is PromoLink -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url)))
                    }
                }
                is InAppCampaign -> presenter.presentInAppCampaign(activity, campaign, loadTimeout, tracking) {
                    gandalf.trackPurchaseClick(campaign.type, it.productId)
                }
                else -> Logger.logError("No promo or in-app campaign to show: ${campaign?.name}")
            }
        }
    }

    private fun typeOf(typeCode: Int) = GDFCampaignType.from(typeCode).getMapType()
}
