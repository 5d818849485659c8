/*
 * Holds pending analytics events in seven ConcurrentHashMaps, one per event type, each mapping a
 * model key to a list of events. Callers add events through the overloaded append, read them
 * through eventModels and eventsByModel, and drop them again with remove, which applies the same
 * key and list to every map. The appendEvent and removeEvents extensions do the per-map work, and
 * removeEvents deletes a key once its list is empty, so emptied models stop counting toward
 * hasEvents and eventModels.
 */
package com.obnenor.gandalf.analytics.events

import com.google.gson.annotations.SerializedName
import java.util.concurrent.ConcurrentHashMap

class EventsMap(
    @SerializedName("simpleEvents") val simpleEvents: ConcurrentHashMap<String, ArrayList<SimpleAnalyticsEvent>> = ConcurrentHashMap(),
    @SerializedName("invalidElementEvents") val invalidElementEvents: ConcurrentHashMap<String, ArrayList<InvalidNativeElementEvent>> = ConcurrentHashMap(),
    @SerializedName("campaignImpressions") val campaignImpressions: ConcurrentHashMap<String, ArrayList<CampaignImpressionEvent>> = ConcurrentHashMap(),
    @SerializedName("adsImpressions") val adsImpressions: ConcurrentHashMap<String, ArrayList<AdsImpressionEvent>> = ConcurrentHashMap(),
    @SerializedName("failImpressions") val failImpressions: ConcurrentHashMap<String, ArrayList<ImpressionFailEvent>> = ConcurrentHashMap(),
    @SerializedName("inAppEvents") val inAppEvents: ConcurrentHashMap<String, ArrayList<InAppAnalyticsEvent>> = ConcurrentHashMap(),
    @SerializedName("sessionEvents") val sessionEvents: ConcurrentHashMap<String, ArrayList<CustomSessionEvent>> = ConcurrentHashMap()
) {

    /**
     * Recomputed on every read; true as soon as any one of the seven maps has at least one key.
     */
    val hasEvents: Boolean get() =
            simpleEvents.isNotEmpty()
                    || invalidElementEvents.isNotEmpty()
                    || campaignImpressions.isNotEmpty()
                    || adsImpressions.isNotEmpty()
                    || failImpressions.isNotEmpty()
                    || inAppEvents.isNotEmpty()
                    || sessionEvents.isNotEmpty()

    /**
     * Union of the keys of all maps; a key used in more than one map appears once, e.g. "a" in
     * simpleEvents and in inAppEvents yields {"a"}.
     */
    val eventModels: Set<String> get() =
        simpleEvents.keys +
                invalidElementEvents.keys +
                campaignImpressions.keys +
                adsImpressions.keys +
                failImpressions.keys +
                inAppEvents.keys +
                sessionEvents.keys

    /**
     * Maps are checked in a fixed order and only the first map holding the key is used, so if "a"
     * exists in both simpleEvents and inAppEvents only the simple events come back. The result is
     * a new ArrayList rather than the stored list, and null means no map has the key.
     */
    fun eventsByModel(model: String): List<Any>? = when {
        simpleEvents.containsKey(model) -> simpleEvents[model]?.let { ArrayList(it) }
        invalidElementEvents.containsKey(model) -> invalidElementEvents[model]?.let { ArrayList(it) }
        campaignImpressions.containsKey(model) -> campaignImpressions[model]?.let { ArrayList(it) }
        adsImpressions.containsKey(model) -> adsImpressions[model]?.let { ArrayList(it) }
        failImpressions.containsKey(model) -> failImpressions[model]?.let { ArrayList(it) }
        inAppEvents.containsKey(model) -> inAppEvents[model]?.let { ArrayList(it) }
        sessionEvents.containsKey(model) -> sessionEvents[model]?.let { ArrayList(it) }
        else -> null
    }

    /**
     * The overload is picked at compile time from the event's static type, and each overload
     * routes to its own map.
     */
    fun append(key: String, event: SimpleAnalyticsEvent) {
        simpleEvents.appendEvent(key, event)
    }

    fun append(key: String, event: InvalidNativeElementEvent) {
        invalidElementEvents.appendEvent(key, event)
    }

    fun append(key: String, event: CampaignImpressionEvent) {
        campaignImpressions.appendEvent(key, event)
    }

    fun append(key: String, event: AdsImpressionEvent) {
        adsImpressions.appendEvent(key, event)
    }

    fun append(key: String, event: ImpressionFailEvent) {
        failImpressions.appendEvent(key, event)
    }

    fun append(key: String, event: InAppAnalyticsEvent) {
        inAppEvents.appendEvent(key, event)
    }

    fun append(key: String, event: CustomSessionEvent) {
        sessionEvents.appendEvent(key, event)
    }

    /**
     * Every map is tried with the same key; each one removes only elements equal to entries of
     * events, so entries belonging to other maps match nothing there.
     */
    fun remove(key: String, events: List<Any>) {
        simpleEvents.removeEvents(key, events)
        invalidElementEvents.removeEvents(key, events)
        campaignImpressions.removeEvents(key, events)
        adsImpressions.removeEvents(key, events)
        failImpressions.removeEvents(key, events)
        inAppEvents.removeEvents(key, events)
        sessionEvents.removeEvents(key, events)
    }
}

fun <T> ConcurrentHashMap<String, ArrayList<T>>.appendEvent(key: String, item: T) {
    // A missing key gets a new list; the put then stores it, and for an existing key it stores the
    // same list again.
    val value = this[key] ?: arrayListOf()
    value.add(item)
    this[key] = value
}

@Suppress("UNCHECKED_CAST")
fun <T> ConcurrentHashMap<String, ArrayList<T>>.removeEvents(key: String, items: List<*>) {
    // A missing or already empty key returns early without changing the map.
    val value = this[key] ?: arrayListOf()
    if (value.isEmpty()) return
    // The cast is unchecked, and removeAll compares by equals, so items of other types are simply
    // not matched.
    value.removeAll(items as List<T>)
    // Deleting the key once its list is empty keeps hasEvents and eventModels from reporting a
    // model that has no events.
    if (value.isEmpty()) {
        this.remove(key)
    } else {
        this[key] = value
    }
}
