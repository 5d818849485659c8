/*
 * Keeps analytics events in an in-memory EventsMap, copies it to AnalyticsStorage and uploads it
 * through NetworkClient. Every tracking call appends an event stamped with the current
 * subscription and in-app status, then calls performSync. performSync saves the map on an IO
 * thread, then fetches a token and calls uploadEvents. uploadEvents sends one request per model,
 * and only when no earlier request is still pending. A successful response removes the sent
 * objects and syncs again, an invalid-token error asks for a new token and retries, and any other
 * failure is only logged, so the events stay queued.
 */
package com.obnenor.gandalf.analytics

import com.obnenor.gandalf.analytics.events.AdsImpressionEvent
import com.obnenor.gandalf.analytics.events.ApplovinImpressionData
import com.obnenor.gandalf.analytics.events.CampaignImpressionEvent
import com.obnenor.gandalf.analytics.events.CustomSessionEvent
import com.obnenor.gandalf.analytics.events.EventsMap
import com.obnenor.gandalf.analytics.events.ImpressionData
import com.obnenor.gandalf.analytics.events.ImpressionFailEvent
import com.obnenor.gandalf.analytics.events.InAppAnalyticsEvent
import com.obnenor.gandalf.analytics.events.InAppProductInfo
import com.obnenor.gandalf.analytics.events.InvalidNativeElementEvent
import com.obnenor.gandalf.analytics.events.SimpleAnalyticsEvent
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.storeRequestPayload
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.UUID

/**
 * The client is a var, so it can be replaced; later requests then go through the new instance.
 */
internal class AnalyticsTracker(
    var client: NetworkClient,
    private val authManager: AuthorizationManager,
    private val storage: AnalyticsStorage
) {

    /**
     * The key strings, not the enum names, are what gets passed to EventsMap.append.
     */
    enum class SimpleEvent(val key: String) {
        APP_LAUNCH("AppLaunch"),
        INVALID_NATIVE_ELEMENT("InvalidNativeElement"),
        SESSION_EVENT("SessionEvent")
    }

    /**
     * IN_APP uses the lower-camel key "inApps", unlike the capitalised keys of the other entries.
     */
    enum class CampaignEvent(val key: String) {
        IMPRESSION("Impression"),
        ADS_IMPRESSION("AdsImpression"),
        APPLOVIN_ADS_IMPRESSION("ApplovinAdsImpression"),
        IMPRESSION_FAIL("ImpressionFail"),
        TRIAL_ACTIVATION("TrialActivation"),
        PAID_SUBSCRIPTION_ACTIVATION("PaidSubscriptionActivation"),
        IN_APP("inApps"),
        CLICK("Click")
    }

    // Tracking events
    @Volatile
    private var unsentEvents = storage.unsentEvents ?: EventsMap()
    /**
     * Names the models whose store request is still pending; while it is non-empty, uploadEvents
     * starts no new round.
     */
    @Volatile
    private var uploadingModels = HashSet<String>()

    /**
     * Both statuses are read as stringValue when an event is built, so a change only affects
     * events tracked afterwards.
     */
    var subscriptionStatus = SubscriptionState.INACTIVE
    var inAppStatus = InAppStatus.NEVER_PURCHASED

    /**
     * Stays blank until trackSessionStart assigns a UUID, and custom session events sent before
     * that carry the blank id.
     */
    private var sessionId = String()

    /**
     * Adds no event; it only tries to upload whatever was loaded from storage when the tracker was
     * built.
     */
    fun setup() {
        performSync()
    }

    //region Simple events
    fun trackAppLaunch() {
        val event = SimpleAnalyticsEvent(subscriptionStatus.stringValue, inAppStatus.stringValue)
        unsentEvents.append(SimpleEvent.APP_LAUNCH.key, event)
        performSync()
    }

    fun trackSessionStart(params: Map<String, Any>? = null) {
        // A new UUID is made on each start; sessionStop and custom session events reuse it until
        // the next start.
        this.sessionId = UUID.randomUUID().toString()
        trackCustomSessionEvent("sessionStart", params)
    }

    fun trackSessionStop(params: Map<String, Any>? = null) {
        trackCustomSessionEvent("sessionStop", params)
    }

    fun trackCustomSessionEvent(eventName: String, params: Map<String, Any>? = null) {
        val event = CustomSessionEvent(eventName, sessionId, params)
        unsentEvents.append(SimpleEvent.SESSION_EVENT.key, event)
        performSync()
    }

    fun trackInvalidNativeElement(name: String, params: Set<String>?) {
        // A null params set stays null, and a non-null set becomes a list in its iteration order.
        val event = InvalidNativeElementEvent(
            name = name,
            params = params?.toList()
        )
        unsentEvents.append(SimpleEvent.INVALID_NATIVE_ELEMENT.key, event)
        performSync()
    }
    //endregion Simple events

    //region Campaign events
    fun track(event: CampaignEvent, impression: Impression, data: Map<String, Any>? = null) {
        // IMPRESSION, TRIAL_ACTIVATION, PAID_SUBSCRIPTION_ACTIVATION and CLICK fall through to
        // trackCommonEvent.
        when (event) {
            CampaignEvent.ADS_IMPRESSION, CampaignEvent.APPLOVIN_ADS_IMPRESSION -> {
                trackAdsEvent(event, impression, data)
            }
            CampaignEvent.IMPRESSION_FAIL -> {
                // If data is null, or "reason" holds a non-String such as 42, the reason becomes
                // "Unknown".
                val reason = data?.get("reason") as? String ?: "Unknown"
                trackFailEvent(event, impression, reason)
            }
            CampaignEvent.IN_APP -> {
                // IN_APP requires data holding an InAppProductInfo under PRODUCT_INFO; otherwise
                // this cast throws.
                val productInfo = data?.get(InAppAnalyticsEvent.PRODUCT_INFO) as InAppProductInfo
                trackInApp(event, impression, productInfo)
            }
            else -> {
                trackCommonEvent(event, impression)
            }
        }
    }
    //endregion Campaign events

    //region Private API
    private fun trackAdsEvent(
        event: CampaignEvent,
        impression: Impression,
        data: Map<String, Any>? = null
    ) {
        // track routes only the two ads kinds here, so the else branch returns without recording
        // anything.
        val adsEvent = when (event) {
            CampaignEvent.ADS_IMPRESSION -> AdsImpressionEvent.create(
                impression,
                data?.let { ImpressionData.createFromMap(it) },
                subscriptionStatus.stringValue,
                inAppStatus.stringValue
            )
            // AppLovin data is parsed by its own factory; null data yields an event with null
            // impression data.
            CampaignEvent.APPLOVIN_ADS_IMPRESSION -> AdsImpressionEvent.create(
                impression,
                data?.let { ApplovinImpressionData.createFromMap(it) },
                subscriptionStatus.stringValue,
                inAppStatus.stringValue
            )
            else -> {
                return
            }
        }
        unsentEvents.append(event.key, adsEvent)
        performSync()
    }

    private fun trackCommonEvent(event: CampaignEvent, impression: Impression) {
        val campaignEvent = CampaignImpressionEvent.create(
            impression,
            subscriptionStatus.stringValue,
            inAppStatus.stringValue
        )
        unsentEvents.append(event.key, campaignEvent)
        performSync()
    }

    private fun trackInApp(event: CampaignEvent, impression: Impression, product: InAppProductInfo) {
        val inAppEvent = InAppAnalyticsEvent.create(
            impression,
            product,
            subscriptionStatus.stringValue,
            inAppStatus.stringValue
        )
        unsentEvents.append(event.key, inAppEvent)
        performSync()
    }

    private fun trackFailEvent(event: CampaignEvent, impression: Impression, reason: String) {
        val failEvent = ImpressionFailEvent.create(
            impression,
            reason,
            subscriptionStatus.stringValue,
            inAppStatus.stringValue
        )
        unsentEvents.append(event.key, failEvent)
        performSync()
    }
    //endregion Private API

    //region Track events synchronization
    private fun performSync() {
        // Saving comes first, so the new event is on disk even if fetching the token fails.
        storeUnsentEvents()
        authManager.fetchAuthorizationToken { result ->
            when {
                result.isSuccess -> uploadEvents(result.getOrNull()!!)
                else -> Logger.logError("Failed to fetch authorization token.", result.exceptionOrNull())
            }
        }
    }

    private fun storeUnsentEvents() {
        // The save runs on the io scheduler, and no result or error handler is attached.
        Single.fromCallable {
            storage.save(unsentEvents)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Synchronized, so two token callbacks cannot both pass the guard and start overlapping
     * rounds.
     */
    @Synchronized
    private fun uploadEvents(token: String) {
        // Events added while a round is pending wait for the performSync that follows a success.
        if (!unsentEvents.hasEvents || uploadingModels.isNotEmpty()) {
            return
        }
        // The set is a fresh copy of the model names, so a map holding AppLaunch and Impression
        // yields two requests and the set {AppLaunch, Impression}.
        uploadingModels = HashSet(unsentEvents.eventModels)
        uploadingModels.forEach { model ->
            unsentEvents.eventsByModel(model)?.let {
                // The exact list sent is handed on, so that onTrackSucceeded can pass that list to
                // remove.
                postEvents(token, model, it)
            }
        }
    }

    private fun postEvents(token: String, model: String, objects: List<Any>) {
        val requestPayload = storeRequestPayload(model, objects)
        // Requests run on io and callbacks on the main thread; each callback first drops its model
        // from the pending set.
        client.store(token, requestPayload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    uploadingModels.remove(model)
                    onTrackSucceeded(response, model, objects)
                },
                { error ->
                    uploadingModels.remove(model)
                    onTrackFailed(requestPayload, token, error)
                }
            )
    }

    private fun onTrackSucceeded(response: StoreResponse, model: String, objects: List<Any>) {
        // If success is false, the events stay queued and no resync happens until another tracking
        // call.
        if (response.success) {
            unsentEvents.remove(model, objects)
            // If other models are still pending, this resync stops at the guard, and only the last
            // success to arrive starts a new round.
            performSync()
        }
    }

    private fun onTrackFailed(payload: JSONRPCPayload, token: String, error: Throwable) {
        // Only HTTP errors are checked for an invalid token; other errors are logged and the
        // events stay queued.
        if (error is HttpException) {
            val errorBody = error.response()?.errorBody()?.string()
            errorBody?.let {
                // A body that does not parse into ErrorResponse skips the retry and goes on to the
                // error log below.
                val response = Gson().parseJsonString(it, ErrorResponse::class.java)
                if (response?.invalidTokenError == true) {
                    // The token is marked for reissue and performSync fetches a token and resends
                    // everything unsent, but the guard still blocks it while other models are
                    // pending.
                    authManager.shouldReissueToken(token)
                    performSync()
                    return
                }
            }
            // The log records the raw error body and the whole request payload.
            Logger.logError("Failed to store events. Error: $errorBody. Request payload: ${Gson().toJson(payload)}")
        } else {
            Logger.logError("Failed to track events.", error)
        }
    }
    //endregion Track events synchronization
}

/**
 * True when the event concerns everything a campaign showed, so each child campaign gets it too;
 * clicks, purchases and ads concern one campaign only.
 */
internal val AnalyticsTracker.CampaignEvent.shouldTrackChildCampaigns: Boolean
    get() = this == AnalyticsTracker.CampaignEvent.IMPRESSION ||
            this == AnalyticsTracker.CampaignEvent.IMPRESSION_FAIL
