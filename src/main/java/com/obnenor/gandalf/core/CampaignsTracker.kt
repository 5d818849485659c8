/*
 * Records campaign requests, impressions, clicks, events and product purchases, and answers count
 * and timestamp queries over them. Impressions and clicks count only after trackCampaignRequest
 * has stored a request for that campaign type, because both look it up by type. Counters persist
 * in CounterStorage under global, version and session scopes. Session scopes, the impression
 * timestamps and the video-ad timestamp are cleared at construction and at each session start.
 * Version scopes are cleared at construction only when the version-specific session counter
 * isFirst.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.counter.ClickCounter
import com.obnenor.gandalf.counter.ClickCounterType
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.counter.EventCounter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.isVideoAdsImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.isVideoAdsCampaign
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.isFirst
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.extensions.observeSessionStart

import java.util.concurrent.CopyOnWriteArrayList

class CampaignsTracker(
    private val sessionCounter: SessionCounter,
    private val sessionTracker: SessionTracker,
    private val generalStorage: GeneralStorage,
    counterStorage: CounterStorage
) {
    /**
     * Keeps only the latest request per campaign type, so a second request of the same type
     * replaces the first.
     */
    private val campaignRequests = mutableMapOf<CampaignType, CampaignImpression>()
    private val clickedProductIds = mutableMapOf<CampaignType, String>()
    /**
     * Entries are appended in tracking order, so the last matching entry is the most recent one. A
     * copy-on-write list lets the filters and searches read a snapshot while impressions are
     * added.
     */
    private val impressionTimestamps = CopyOnWriteArrayList<PresentedCampaignImpression>()
    /**
     * One timestamp shared by every video-ad campaign type; null means none since the last session
     * reset and is read as 0.
     */
    private var videoAdsImpressionTimestamp: Long? = null

    val eventCounter = EventCounter(counterStorage)
    /**
     * Keyed by campaign name. The other impression counters key by source key, campaign type
     * rawValue and source type rawValue, all in the same CounterStorage.
     */
    private val impressionCounter = ImpressionCounter(counterStorage)
    val impressionBySourceCounter = ImpressionCounter(counterStorage)
    private val clickCounter = ClickCounter(counterStorage)
    private val campaignTypeImpressionCounter= ImpressionCounter(counterStorage)
    private val sourcedImpressionCounter = ImpressionCounter(counterStorage)

    init {
        setup()
    }

    val lastPresentedSubscriptionCampaignType: CampaignType
        get() = getLastCampaignImpressionByType(listOf(CampaignType.SUBSCRIPTION, CampaignType.MULTI_SUBSCRIPTION, CampaignType.LTO_SUBSCRIPTION))

    val lastPresentedInAppCampaignType: CampaignType
        get() = getLastCampaignImpressionByType(listOf(CampaignType.INAPP, CampaignType.EXTERNAL_INAPP, CampaignType.LTO_INAPP))

    /**
     * A type with no impression scores 0, and maxByOrNull keeps the first of equal maxima. So with
     * no impressions yet, the first listed type is returned, e.g. SUBSCRIPTION. Both callers pass
     * non-empty lists, so the !! has a value to unwrap.
     */
    private fun getLastCampaignImpressionByType(typeList: List<CampaignType>): CampaignType {
        return typeList
                .map { it to getLastCampaignTimestamp(it, impressionTimestamps) }
                .maxByOrNull { it.second }!!
                .first
    }

    val purchasedProducts: Set<String>
        get() = generalStorage.purchasedProducts

    fun trackCampaignRequest(request: CampaignImpression) {
        campaignRequests[request.campaign.type] = request
    }

    /**
     * Does nothing if no request was tracked for this type. Otherwise each of the four counters is
     * incremented and the impression is timestamped.
     */
    fun trackImpression(type: CampaignType) {
        getLastRequestedCampaign(type)?.let {
            impressionCounter.incrementAll(it.campaign.name)
            impressionBySourceCounter.incrementAll(it.campaignBySourceKey)
            campaignTypeImpressionCounter.incrementAll(it.campaign.type.rawValue)
            sourcedImpressionCounter.incrementAll(it.source.type.rawValue)
            impressionTimestamps.add(PresentedCampaignImpression(it, System.currentTimeMillis()))
            if (it.isVideoAdsImpression()) {
                videoAdsImpressionTimestamp = System.currentTimeMillis()
            }
        }
    }

    fun trackEvent(event: String) {
        eventCounter.incrementAll(event)
    }

    fun trackClick(type: CampaignType) {
        getLastRequestedCampaign(type)?.let { clickCounter.incrementAll(it.campaign.name) }
    }

    /**
     * The product id is stored before the click is counted, so it is kept even when no request
     * exists and the click is not counted.
     */
    fun trackProductClick(type: CampaignType, productId: String) {
        clickedProductIds[type] = productId
        trackClick(type)
    }

    fun getClickedProductId(type: CampaignType): String? {
        return clickedProductIds[type]
    }

    fun getLastRequestedCampaign(type: CampaignType): CampaignImpression? =
        campaignRequests[type]

    fun getCampaignClicks(campaignName: String, counter: ClickCounterType): Int = clickCounter.value(campaignName, counter)

    /**
     * A null type sums over every CampaignType; e.g. 2 SUBSCRIPTION and 3 INAPP session
     * impressions give 5.
     */
    fun getCampaignImpressions(campaignType: String?, counter: ImpressionCounterType): Int =
        if (campaignType == null) {
            CampaignType.values().map { campaignTypeImpressionCounter.value(it.rawValue, counter) }.sum()
        } else {
            campaignTypeImpressionCounter.value(campaignType, counter)
        }

    fun getSourceImpressions(type: ImpressionSource.SourceType, counter: ImpressionCounterType): Int =
            sourcedImpressionCounter.value(type.rawValue, counter)

    fun getLastImpression(campaign: Campaign, isDefault: Boolean, event: String, params: Map<String, String>? = null): Impression {
        return getLastImpression(campaign.type, campaign.name, isDefault, event, params)
    }

    /**
     * Counts by campaign name, by campaign type and by event, each in global and session scope;
     * null params become an empty map.
     */
    fun getLastImpression(type: CampaignType, name: String, isDefault: Boolean, event: String, params: Map<String, String>? = null): Impression {
        return Impression(name, isDefault,
                impressionCounter.value(name, ImpressionCounterType.GLOBAL),
                impressionCounter.value(name, ImpressionCounterType.SESSION),
                getCampaignImpressions(type.rawValue, ImpressionCounterType.GLOBAL),
                getCampaignImpressions(type.rawValue, ImpressionCounterType.SESSION),
                event,
                eventCounter.value(event, EventCounterType.GLOBAL),
                eventCounter.value(event, EventCounterType.SESSION),
                params.orEmpty())
    }

    /**
     * Only impressions with considerTimeLimits count here, but video-ad types still return the
     * shared video-ad timestamp, which ignores this filter.
     */
    fun getLastImpressionTimestampForLimitedSource(campaignType: CampaignType?): Long {
        val sourceImpressions = impressionTimestamps.filter { it.impression.considerTimeLimits }
        return getLastCampaignTimestamp(campaignType, sourceImpressions)
    }

    // Video ad campaigns share a single timestamp instead of being looked up in the impression list
    private fun getLastCampaignTimestamp(campaignType: CampaignType?, impressions: List<PresentedCampaignImpression>): Long =
        if (campaignType == null) {
            // With no type, the newest impression of any type is used; an empty list gives 0.
            impressions.lastOrNull()?.timestamp ?: 0L
        } else if (campaignType.isVideoAdsCampaign()) {
            videoAdsImpressionTimestamp ?: 0L
        } else {
            impressions.lastOrNull { it.impression.campaign.type == campaignType }?.timestamp ?: 0L
        }

    /**
     * Copies the stored set, adds the id and writes the whole set back; adding an id already
     * present leaves the set unchanged.
     */
    fun trackProductPurchase(productId: String) {
        generalStorage.purchasedProducts.toMutableSet().apply {
            add(productId)
            generalStorage.purchasedProducts = this
        }
    }

    /**
     * Clears all three scopes; the session step also empties the timestamp list and the video-ad
     * timestamp.
     */
    fun reset() {
        resetGlobalCounters()
        resetVersionCounters()
        resetSessionCounters()
    }

    /**
     * Runs from init, so session counters start at zero for every new tracker.
     */
    private fun setup() {
        resetSessionCounters()

        if (sessionCounter.versionSpecificCounter.isFirst) {
            resetVersionCounters()
        }

        // Each later session start clears the session counters and timestamps again.
        sessionTracker.observeSessionStart {
            resetSessionCounters()
        }
    }

    private fun resetGlobalCounters() {
        eventCounter.resetAll(EventCounterType.GLOBAL)
        impressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        impressionBySourceCounter.resetAll(ImpressionCounterType.GLOBAL)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.GLOBAL)
        clickCounter.resetAll(ClickCounterType.GLOBAL)
    }

    private fun resetVersionCounters() {
        eventCounter.resetAll(EventCounterType.VERSION)
        impressionCounter.resetAll(ImpressionCounterType.VERSION)
        impressionBySourceCounter.resetAll(ImpressionCounterType.VERSION)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.VERSION)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.VERSION)
        clickCounter.resetAll(ClickCounterType.VERSION)
    }

    private fun resetSessionCounters() {
        eventCounter.resetAll(EventCounterType.SESSION)
        impressionCounter.resetAll(ImpressionCounterType.SESSION)
        impressionBySourceCounter.resetAll(ImpressionCounterType.SESSION)
        campaignTypeImpressionCounter.resetAll(ImpressionCounterType.SESSION)
        sourcedImpressionCounter.resetAll(ImpressionCounterType.SESSION)
        clickCounter.resetAll(ClickCounterType.SESSION)
        impressionTimestamps.clear()
        videoAdsImpressionTimestamp = null
    }
}
