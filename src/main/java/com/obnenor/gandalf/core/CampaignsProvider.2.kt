package com.obnenor.gandalf.core

import android.content.Context

import com.obnenor.gandalf.counter.EventCounter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Event
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.Positioning
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Trigger
import com.obnenor.gandalf.model.campaignBySourceKey
import com.obnenor.gandalf.model.internal.match
import com.obnenor.gandalf.utils.extensions.isAppInstalled

val Campaign.placementWithPurchaseLimits: Boolean get() = when (type) {
    CampaignType.BANNER -> true
    else -> false
}

internal fun Campaign.impressionSource(event: String): ImpressionSource {
    // For LTO in-app campaigns, spot names act as placements; any other event is an event source.
    val placements = when (this) {
        is LtoInAppCampaign -> ltoContext.spots.map { it.name }
        else -> info.placements
    }
    val type = if (placements.contains(event)) ImpressionSource.SourceType.PLACEMENT
               else ImpressionSource.SourceType.EVENT
    return ImpressionSource(event, type)
}

internal fun Campaign.isSuitableByEvent(counter: EventCounter, eventId: String, params: Map<String, Any>?): Boolean {
    return isEventSuitable(counter, info.events, eventId, params)
}

internal fun LtoCampaign.isSuitableByTrigger(counter: EventCounter, eventId: String, params: Map<String, Any>?): Boolean {
    return isEventSuitable(counter, ltoContext.triggers, eventId, params)
}

internal fun LtoCampaign.getSuitableTrigger(eventId: String): Trigger? {
    return ltoContext.triggers.firstOrNull { it.id == eventId }
}

private fun isEventSuitable(counter: EventCounter, events: List<Event>, eventId: String, params: Map<String, Any>?): Boolean {
    val event = events.firstOrNull { it.id == eventId }
    // Only the first event with this id counts; it passes if any of the global, version or session
    // counters fits, and its params match.
    return event != null
            && (counter.fitsEventPosition(event, EventCounterType.GLOBAL) ||
            counter.fitsEventPosition(event, EventCounterType.VERSION) ||
            counter.fitsEventPosition(event, EventCounterType.SESSION))
            && event.isMatchParams(params)
}

internal fun Event.isMatchParams(input: Map<String, Any>?) = when {
    // An event with no params accepts any input; one with params never matches null or empty
    // input.
    params.isNullOrEmpty() -> true
    input.isNullOrEmpty() -> false
    else -> params!!.all { it.match(input) }
}

internal fun Campaign.isExceedImpressionLimitsForSession(counter: ImpressionCounter, sourceType: ImpressionSource.SourceType): Boolean {
    val sourceKey = campaignBySourceKey(sourceType)
    val globalLimit = info.impressionLimit.global
    // Limits are inclusive, so reaching the count already exceeds it. A null limit is not
    // enforced.
    if (globalLimit != null && counter.value(sourceKey, ImpressionCounterType.GLOBAL) >= globalLimit) return true
    
    val sessionLimit = info.impressionLimit.session
    if (sessionLimit != null && counter.value(sourceKey, ImpressionCounterType.SESSION) >= sessionLimit) return true
    
    return false
}

internal fun Campaign.isExceedClickLimits(clickCount: Int): Boolean {
    val limit = info.clickLimit
    // A null limit means no click limit; reaching it counts as exceeded.
    return limit != null && clickCount >= limit
}

internal fun Campaign.isRelevant(context: Context): Boolean {
    val destination = (this as? PromoCampaign)?.destination
    return when (destination) {
        is PromoApp -> !context.isAppInstalled(destination.packageName)
        else -> true
    }
}

internal fun EventCounter.fitsEventPosition(event: Event, counter: EventCounterType): Boolean {
    val countValue: Int = value(event.id, counter)
    val positioning: Positioning? = event.positioning(counter)
    // A counter type without positioning never fits.
    return positioning?.contains(countValue) ?: false
}

internal fun Event.positioning(counter: EventCounterType) = when (counter) {
    EventCounterType.GLOBAL -> globalPositioning
    EventCounterType.VERSION -> versionPositioning
    EventCounterType.SESSION -> sessionPositioning
}

// A position matches if it is a fixed one, or lies on the period grid starting at
// startPosition (defaulting to period) and not beyond endPosition.
internal fun Positioning.contains(position: Int): Boolean {
    // Fixed positions are checked before endPosition, so they match even beyond it.
    if (fixedPositions?.contains(position) == true) return true
    if (endPosition != null && position > endPosition!!) return false
    
    // Without a period, only fixed positions can match.
    val p = period ?: return false
    val start = startPosition ?: p
    
    // Example: period 3 with no startPosition starts at 3 and matches 3, 6, 9; positions below
    // start never match.
    return when {
        position == start -> true
        position > start && (position - start) % p == 0 -> true
        else -> false
    }
}

internal fun Limits.sessionImpressionsInterval(type: CampaignType): Double? {
    return when (type) {
        CampaignType.INTERSTITIAL -> interstitialInterval
        else -> null
    }
}

internal fun Limits.impressionsPerSession(type: CampaignType): Int? {
    return when (type) {
        CampaignType.INTERSTITIAL -> interstitialsPerSession
        else -> null
    }
}
