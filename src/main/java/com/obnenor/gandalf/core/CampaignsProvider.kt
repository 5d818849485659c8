/*
 * Picks which campaign, if any, should be shown for an app event, and records the request.
 * provideCampaign searches the loaded campaigns first and falls back to the default list, where
 * event-only matches are allowed only in narrow cases. The chosen campaign has its nested in-app
 * items trimmed and is wrapped in an impression tagged as placement or event. findCampaign runs an
 * ordered chain of filters (referrer, purchases, placement, LTO spot, impression and click caps,
 * relevance, status flags, session limits, event positioning) and can launch an LTO campaign as a
 * side effect. The top-level helpers implement the counting, interval and positioning rules these
 * filters rely on.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.ClickCounterType
import com.obnenor.gandalf.counter.EventCounter
import com.obnenor.gandalf.counter.EventCounterType
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionCounterType
import com.obnenor.gandalf.model.BaseInAppCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Event
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.Positioning
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Trigger
import com.obnenor.gandalf.model.UnsupportedCampaign
import com.obnenor.gandalf.model.campaignBySourceKey
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.isCorresponds
import com.obnenor.gandalf.model.internal.match
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.isAppInstalled

/**
 * Holds the mutable targeting state (campaign lists, limits, status flags, referrer) that
 * findCampaign reads on every call. Callers update these fields, and the next lookup sees the new
 * values.
 */
internal class CampaignsProvider(
  private val context: Context,
  private val tracker: CampaignsTracker,
  private val ltoCampaignManager: LtoCampaignManager,
  storage: GeneralStorage
) {
  var campaigns: List<Campaign>? = null
  /**
   * Setting limits also pushes the session interval to SessionTracker in milliseconds; for example
   * 30.0 seconds becomes 30000. A null interval leaves the tracker's previous value untouched.
   */
  var limits: Limits = Limits.empty()
    set(value) {
      field = value
      value.sessionsInterval?.let {
        SessionTracker.setInterval((it * 1000).toLong())
      }
    }
  var defaultCampaigns: List<Campaign> = listOf()

  /**
   * Subscription status
   */
  var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
  /**
   * In-app purchase status
   */
  var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED

  var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN

  /**
   * Read from storage once at construction; it changes only if this field is reassigned.
   */
  var referrerId: String? = storage.referrerId

  fun provideCampaign(event: String, params: Map<String, Any>?): CampaignImpression? {
    Logger.log("Searching campaign for event: \"$event\"")
    // The event is tracked before the search, so any counter this updates is already current when
    // event positioning is checked.
    tracker.trackEvent(event)
    val campaign = findCampaign(campaigns, event, params)

    // The Boolean records whether the campaign came from the default list and is passed on into
    // the impression.
    val suitable: Pair<Boolean, Campaign?> = if (campaign == null) {
      Logger.log("Searching in default context")
      // Defaults are searched with isDefaultCampaigns set, which rejects event-triggered matches
      // unless shouldUseDefaultEventCampaigns allows them.
      val defaultCampaign = findCampaign(defaultCampaigns, event, params, true)
      Pair(true, defaultCampaign)
    } else {
      Pair(false, campaign)
    }
    val impression = suitable.second?.let {
      // This reassigns nestedCampaigns on the campaign object itself, so the trimmed list stays on
      // the stored campaign for later lookups.
      it.filterNestedCampaigns()
      // Param values are converted with toString; a null params map stays null.
      CampaignImpression(
        it,
        it.childCampaigns,
        it.impressionSource(event),
        suitable.first,
        params?.mapValues { (_, value) -> value.toString() }
      )
    }
    // Only a found campaign is reported to the tracker as a request.
    impression?.let { tracker.trackCampaignRequest(it) }
    return impression
  }

  /**
   * Returns the first campaign in list order that passes, or null for a null list or no match. The
   * order of checks matters: each early return skips every later check, including the LTO launch
   * at the end.
   */
  private fun findCampaign(
    campaigns: List<Campaign>?,
    event: String,
    params: Map<String, Any>?,
    isDefaultCampaigns: Boolean = false
  ): Campaign? {
    campaigns?.let {
      return it.firstOrNull { campaign ->
        if (campaign is UnsupportedCampaign) {
          return@firstOrNull false
        }
        Logger.log("Check campaign: \"${campaign.name}\"")
        if (!isCorresponds(campaign.info.referrerLimits, referrerId)) {
          Logger.log("Suitable: FALSE - restricted by referrer (=$referrerId)")
          return@firstOrNull false
        }
        val isSuitableByPurchaseRestriction = isCorresponds(
          campaign.info.purchaseLimits, tracker.purchasedProducts
        )
        // Launch campaign on placement
        if (campaign.info.placements.contains(event)) {
          // If this campaign includes purchase restrictions
          var isSuitable = campaign.placementWithPurchaseLimits
          if (isSuitable) {
            isSuitable = isSuitableByPurchaseRestriction
            if (isSuitable) {
              Logger.log("Suitable: TRUE - on placement.")
            } else {
              Logger.log("Suitable: FALSE - restricted by purchased products.")
            }
          } else {
            Logger.log("Suitable: TRUE - on placement.")
            isSuitable = true
          }
          return@firstOrNull isSuitable
        }
        // An LTO spot match also returns true before any limit or status check.
        if ((campaign is LtoCampaign &&
          ltoCampaignManager.isSuitableBySpot(campaign.name, event))
        ) {
          Logger.log("Suitable: TRUE - on LTO spot.")
          return@firstOrNull true
        }
        // For matches not made by placement, purchase restrictions apply to every campaign type.
        if (!isSuitableByPurchaseRestriction) {
          Logger.log("Suitable: FALSE - restricted by purchased products.")
          return@firstOrNull false
        }
        // In the default list, event-triggered campaigns pass only when
        // shouldUseDefaultEventCampaigns agrees; otherwise defaults can match only by placement or
        // LTO spot, above.
        if (isDefaultCampaigns && !shouldUseDefaultEventCampaigns(campaign)) {
          Logger.log("Suitable: FALSE - checked only by placement.")
          return@firstOrNull false
        }
        // Per-campaign caps are counted under the EVENT source key, so placement impressions do
        // not use up this budget.
        if (campaign.isExceedImpressionLimitsForSession(
            tracker.impressionBySourceCounter,
            ImpressionSource.SourceType.EVENT
          )
        ) {
          Logger.log("Suitable: FALSE - campaign impressions limits reached.")
          return@firstOrNull false
        }
        // Check campaign click limits
        if (campaign.isExceedClickLimits(
            tracker.getCampaignClicks(campaign.name, ClickCounterType.GLOBAL)
          )
        ) {
          Logger.log("Suitable: FALSE - campaign click limits reached.")
          return@firstOrNull false
        }
        if (!campaign.isRelevant(context)) {
          Logger.log("Suitable: FALSE - is not relevant.")
          return@firstOrNull false
        }
        // Check subscription get rid conditions
        if (!campaign.info.subscriptionStatus.isCorresponded(subscriptionStatus)) {
          Logger.log("Suitable: FALSE - on subscription status.")
          return@firstOrNull false
        }
        // Check inApp get rid conditions
        if (!campaign.info.inAppStatus.isCorresponded(inAppStatus)) {
          Logger.log("Suitable: FALSE - on inApp status.")
          return@firstOrNull false
        }
        // Check authorization status
        if (!campaign.info.authorizationStatus.isCorresponded(authorizationStatus)) {
          Logger.log("Suitable: FALSE - on authorization status.")
          return@firstOrNull false
        }
        // Check session impression limits
        if (!isConformGlobalSessionLimits() ||
          !isConformToSessionLimits(campaign.type)
        ) {
          Logger.log("Suitable: FALSE - impression limits exceeded.")
          return@firstOrNull false
        }
        val isSuitable: Boolean
        // Check LTO campaign
        if (
          campaign !is LtoCampaign || ltoCampaignManager.isCampaignActive(campaign.name)
        ) { // Check event triggers for regular campaign or active LTO
          isSuitable = campaign.isSuitableByEvent(tracker.eventCounter, event, params)
          if (isSuitable) {
            Logger.log("Suitable: TRUE - on event.")
          } else {
            Logger.log("Suitable: FALSE - on event.")
          }
          return@firstOrNull isSuitable
        }
        // Check LTO triggers
        val isSuitableLto = campaign.isSuitableByTrigger(tracker.eventCounter, event, params)
        if (!isSuitableLto) { // Don't check further
          Logger.log("Suitable: FALSE - on lto trigger.")
          return@firstOrNull false
        }
        // Launch LTO
        if (!ltoCampaignManager.launchCampaign(campaign)) { // Check it was launched properly
          Logger.log("Suitable: FALSE - lto can't be launched.")
          return@firstOrNull false
        }
        Logger.log("Suitable: TRUE - lto launched.")
        // Check LTO display on start
        val trigger = campaign.getSuitableTrigger(event)
        return@firstOrNull trigger?.showOnStart ?: false
      }
    }
    return null
  }

  /**
   * Drops non-consumable items the user has already bought; consumables and other product types
   * are kept.
   */
  private fun Campaign.filterNestedCampaigns() {
    if (this is BaseInAppCampaign) {
      this.nestedCampaigns = nestedCampaigns.filter { campaign ->
        return@filter !(campaign.type == ProductType.NON_CONSUMABLE &&
          tracker.purchasedProducts.contains(campaign.productId))
      }
    }
  }

  /**
   * With campaigns still null, any default campaign may match by event. With a loaded but empty
   * list, only types listed in requiredCampaignTypes may. With a non-empty list, none may.
   */
  private fun shouldUseDefaultEventCampaigns(campaign: Campaign): Boolean {
    val campaigns = campaigns ?: return true
    return campaigns.isEmpty() &&
      limits.requiredCampaignTypes.contains(campaign.type.rawValue)
  }

  /**
   * The interval check passes a null type to the tracker's last-impression lookup, and the session
   * cap counts EVENT-sourced impressions.
   */
  private fun isConformGlobalSessionLimits(): Boolean {
    return isIntervalExpired(limits.globalInterval) &&
      !isExceedSourceImpressionLimitsForSession(
        limits.impressionsPerSession, ImpressionSource.SourceType.EVENT
      )
  }

  private fun isConformToSessionLimits(type: CampaignType): Boolean {
    val interval = limits.sessionImpressionsInterval(type)
    val impressionsPerSession = limits.impressionsPerSession(type)
    return isIntervalExpired(interval, type) &&
      (!isExceedImpressionLimitsForSession(impressionsPerSession, type.rawValue))
  }

  /**
   * A null limit means there is no interval restriction.
   */
  private fun isIntervalExpired(
    intervalLimit: Double?,
    campaignType: CampaignType? = null
  ): Boolean {
    if (intervalLimit == null) {
      return true
    }
    val lastImpression = tracker.getLastImpressionTimestampForLimitedSource(campaignType)
    return checkInterval(lastImpression, intervalLimit)
  }

  /**
   * The comparison is strict: a limit of 60.0 needs more than 60000 ms since the last impression.
   * With no previous impression the check passes.
   */
  private fun checkInterval(interval: Long?, limit: Double): Boolean {
    if (interval == null) {
      return true
    }
    return System.currentTimeMillis() - interval > limit * 1000
  }

  /**
   * Reaching the limit counts as exceeded: a limit of 3 with 3 session impressions returns true. A
   * null limit never blocks.
   */
  private fun isExceedSourceImpressionLimitsForSession(
    impressionLimit: Int?,
    type: ImpressionSource.SourceType
  ): Boolean {
    if (impressionLimit == null) {
      return false
    }
    return tracker.getSourceImpressions(type, ImpressionCounterType.SESSION) >=
      impressionLimit
  }

  /**
   * Counts session impressions for the given type key, with the same at-or-over rule as above.
   */
  private fun isExceedImpressionLimitsForSession(
    impressionLimit: Int?,
    campaignType: String? = null
  ): Boolean {
    if (impressionLimit == null) {
      return false
    }
    return tracker.getCampaignImpressions(campaignType, ImpressionCounterType.SESSION) >=
      impressionLimit
  }
}

/**
 * Only banners require the purchase restriction when matched by placement.
 */
val Campaign.placementWithPurchaseLimits: Boolean get() = when (type) {
    CampaignType.BANNER -> true
    else -> false
}

/**
 * For LTO in-app campaigns, the spot names serve as placements. An event among them is tagged
 * PLACEMENT, otherwise EVENT.
 */
internal fun Campaign.impressionSource(event: String): ImpressionSource {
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

/**
 * Uses the first event with this id. It must fit at least one of the global, version or session
 * positionings and must also match the params. An unknown id fails.
 */
private fun isEventSuitable(counter: EventCounter, events: List<Event>, eventId: String, params: Map<String, Any>?): Boolean {
    val event = events.firstOrNull { it.id == eventId }
    return event != null
            && (counter.fitsEventPosition(event, EventCounterType.GLOBAL) ||
            counter.fitsEventPosition(event, EventCounterType.VERSION) ||
            counter.fitsEventPosition(event, EventCounterType.SESSION))
            && event.isMatchParams(params)
}

/**
 * Events without configured params match any input. Configured params fail against null or empty
 * input. Otherwise every configured param must match.
 */
internal fun Event.isMatchParams(input: Map<String, Any>?) = when {
    params.isNullOrEmpty() -> true
    input.isNullOrEmpty() -> false
    else -> params!!.all { it.match(input) }
}

/**
 * Global and session caps are both checked against this campaign's key for the source type. A
 * count equal to a cap already blocks, and null caps never do.
 */
internal fun Campaign.isExceedImpressionLimitsForSession(counter: ImpressionCounter, sourceType: ImpressionSource.SourceType): Boolean {
    val sourceKey = campaignBySourceKey(sourceType)
    val globalLimit = info.impressionLimit.global
    if (globalLimit != null && counter.value(sourceKey, ImpressionCounterType.GLOBAL) >= globalLimit) return true
    
    val sessionLimit = info.impressionLimit.session
    if (sessionLimit != null && counter.value(sourceKey, ImpressionCounterType.SESSION) >= sessionLimit) return true
    
    return false
}

/**
 * A null click limit never blocks; otherwise reaching the limit counts as exceeded.
 */
internal fun Campaign.isExceedClickLimits(clickCount: Int): Boolean {
    val limit = info.clickLimit
    return limit != null && clickCount >= limit
}

/**
 * Promos pointing at an app become irrelevant once that package is installed. Other destinations
 * and non-promo campaigns always stay relevant.
 */
internal fun Campaign.isRelevant(context: Context): Boolean {
    val destination = (this as? PromoCampaign)?.destination
    return when (destination) {
        is PromoApp -> !context.isAppInstalled(destination.packageName)
        else -> true
    }
}

/**
 * An event with no positioning for this counter type never fits.
 */
internal fun EventCounter.fitsEventPosition(event: Event, counter: EventCounterType): Boolean {
    val countValue: Int = value(event.id, counter)
    val positioning: Positioning? = event.positioning(counter)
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
    // Fixed positions are checked before endPosition, so they match even past it.
    if (fixedPositions?.contains(position) == true) return true
    if (endPosition != null && position > endPosition!!) return false
    
    // Example: period 3, no start, end 10 gives matches at 3, 6 and 9. Position 12 fails on end,
    // and 1 or 2 fail the grid. Without a period, only fixed positions can match.
    val p = period ?: return false
    val start = startPosition ?: p
    
    return when {
        position == start -> true
        position > start && (position - start) % p == 0 -> true
        else -> false
    }
}

/**
 * Only interstitials have a per-type interval; other types get null, which isIntervalExpired
 * treats as no limit.
 */
internal fun Limits.sessionImpressionsInterval(type: CampaignType): Double? {
    return when (type) {
        CampaignType.INTERSTITIAL -> interstitialInterval
        else -> null
    }
}

/**
 * Only interstitials have a per-session cap; null for other types means no cap.
 */
internal fun Limits.impressionsPerSession(type: CampaignType): Int? {
    return when (type) {
        CampaignType.INTERSTITIAL -> interstitialsPerSession
        else -> null
    }
}
