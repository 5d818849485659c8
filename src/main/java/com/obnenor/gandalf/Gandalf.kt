/*
 * Acts as the single entry point of the SDK: it builds and wires the storage, session, campaign,
 * offer, content and analytics components, and forwards app calls to them. Construction restores a
 * cached campaigns context from disk, then fills any empty parts from a bundled asset.
 * initialSetup starts a server load whose result replaces that context through the loader
 * callback. Status setters persist each value and push it to every component that filters by it.
 * Tracking calls pair a campaign counter update with an analytics event named after the last
 * campaign requested for that type.
 */
package com.obnenor.gandalf

import android.app.Application
import com.obnenor.gandalf.analytics.AnalyticsStorage
import com.obnenor.gandalf.analytics.AnalyticsTracker
import com.obnenor.gandalf.analytics.shouldTrackChildCampaigns
import com.obnenor.gandalf.analytics.events.InAppAnalyticsEvent
import com.obnenor.gandalf.analytics.events.InAppProductInfo
import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.core.CampaignsLoader
import com.obnenor.gandalf.core.CampaignsProvider
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.ContentProvider
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.childCampaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.updateWithName
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.ClientIdProvider
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getVersionName
import com.obnenor.gandalf.utils.extensions.loadStringFromFile
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The root class of Gandalf SDK.
 * Initialized with [androidApp] context, [applicationName] used for communication with server side,
 * [defaultConfig] asset file with the fallback campaigns context and an optional [userId].
 */
class Gandalf(
    private val androidApp: Application,
    private val applicationName: String,
    private val defaultConfig: String,
    private val userId: String? = null
) {

    /**
     * The getter always reads the persisted environment, so the backing field never decides the
     * value returned. A real change rebuilds one shared NetworkClient for auth, analytics and
     * loading, drops the auth token, and reloads campaigns only once initialSetup has run.
     */
    var environment: Environment = Environment.PROD
        get() = generalStorage.environment
        set(value) {
            field = value
            // Returning here when the stored value already matches avoids needlessly resetting the
            // token and reloading.
            if (generalStorage.environment == value) return
            val client = NetworkClient(value)
            authManager.client = client
            analyticsTracker.client = client
            campaignsLoader.client = client
            generalStorage.environment = value
            authManager.resetToken()
            if (isSetup) update()
        }

    /**
     * Persisted and forwarded to the campaign provider on each set; the property itself starts as
     * null.
     */
    var referrerId: String? = null
        set(value) {
            field = value
            generalStorage.referrerId = value
            campaignProvider.referrerId = value
        }

    /**
     * Assigning the initializer does not run the setter; the init block sets the persisted value
     * afterwards so that storage, provider, analytics and offer manager all agree.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value
            generalStorage.subscriptionState = value.stringValue
            campaignProvider.subscriptionStatus = value
            analyticsTracker.subscriptionStatus = value
            ltoCampaignManager.subscriptionStatus = value
        }

    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            field = value
            generalStorage.inAppStatus = value.stringValue
            campaignProvider.inAppStatus = value
            analyticsTracker.inAppStatus = value
            ltoCampaignManager.inAppStatus = value
        }

    /**
     * Unlike the two statuses above, this one is not forwarded to the analytics tracker.
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value
            generalStorage.authorizationStatus = value.stringValue
            campaignProvider.authorizationStatus = value
            ltoCampaignManager.authorizationStatus = value
        }

    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            Logger.enabled = value
        }

    /**
     * This is either the userId passed to the constructor or the id from ClientIdProvider, fixed
     * when init() builds the User.
     */
    val clientId: String get() = config.user.id
    val limits: Limits get() = campaignProvider.limits

    private var isSetup = false

    /**
     * Loads current campaigns from the server, starts the session counter and sets up analytics.
     * Runs only once; loaded campaigns are applied in [CampaignsLoader.onCampaignsLoaded].
     */
    fun initialSetup() {
        // The guard makes repeated calls no-ops, so the session counter and analytics are started
        // only once; later refreshes go through update().
        if (isSetup) return
        isSetup = true
        update()
        // start session counting once the config load is requested
        sessionCounter.start()
        analyticsTracker.setup()
    }

    /**
     * Loads asynchronously; results are applied in the onCampaignsLoaded callback set in init(),
     * not returned here.
     */
    fun update() {
        campaignsLoader.load()
    }

    fun getLastImpression(
        campaign: Campaign,
        event: String
    ): Impression {
        // Prefers the campaign most recently requested for this type, keeping its default flag,
        // event name and parameters; only without such a request does it use the given campaign as
        // non-default with no parameters.
        val requestData = campaignsTracker.getLastRequestedCampaign(campaign.type)
        return if (requestData != null) {
            campaignsTracker.getLastImpression(
                requestData.campaign,
                requestData.isDefaultCampaign,
                requestData.eventName,
                requestData.parameters
            )
        } else campaignsTracker.getLastImpression(campaign, false, event)
    }

    fun getLastImpression(
        type: CampaignType,
        name: String,
        event: String,
        parameters: Map<String, String>? = null
    ): Impression = campaignsTracker.getLastImpression(type, name, false, event, parameters)

    /**
     * Emissions are moved to the main thread so subscribers can touch UI directly.
     */
    fun observeLimitedOffers(): Observable<List<LtoInfo>> = ltoCampaignManager.activeOffersSubject
        .observeOn(AndroidSchedulers.mainThread())

    fun observeCompleteOfferEvents(): Observable<LtoInfo> = ltoCampaignManager.completeOfferSubject
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Records the purchase for campaign counters, then hands the product id to the offer manager's
     * active-offer check.
     */
    fun savePurchasedProduct(productId: String) {
        campaignsTracker.trackProductPurchase(productId)
        ltoCampaignManager.checkActiveOfferPurchase(productId)
    }

    /**
     * Results come from whichever content is current: backup, bundled default, or the last server
     * load.
     */
    fun getContentList(
        groupKey: String,
        contentKey: String,
        tags: List<String> = emptyList()
    ): List<ContentItem> = contentProvider.getContentList(groupKey, contentKey, tags)

    fun getEarliestContent(
        groupKey: String,
        contentKey: String
    ): ContentItem = contentProvider.getEarliestContent(groupKey, contentKey)

    fun getLatestContent(
        groupKey: String,
        contentKey: String
    ): ContentItem = contentProvider.getLatestContent(groupKey, contentKey)

    fun campaign(
        event: String,
        params: Map<String, Any>? = null
    ): Campaign? {
        // The provider returns an impression wrapper; only its campaign is handed to the caller.
        val impression = campaignProvider.provideCampaign(event, params)
        if (impression == null) {
            // A miss is checked against nativeElements, so an unknown event or parameter name is
            // reported to analytics and logged.
            checkIsEventValid(event, params?.keys)
        }
        // A default-campaign hit may switch off A/B testing for the user; see
        // onDefaultCampaignProvided.
        if (impression?.isDefaultCampaign == true) {
            onDefaultCampaignProvided()
        }
        return impression?.campaign
    }

    fun trackAppLaunch() = analyticsTracker.trackAppLaunch()

    fun trackSessionStart(params: Map<String, Any>? = null) = analyticsTracker.trackSessionStart(params)

    fun trackSessionStop(params: Map<String, Any>? = null) = analyticsTracker.trackSessionStop(params)

    fun trackCustomEvent(event: String, params: Map<String, Any>? = null) =
        analyticsTracker.trackCustomSessionEvent(event, params)

    fun trackImpression(type: CampaignType, data: Map<String, Any>? = null) {
        campaignsTracker.trackImpression(type)
        when (type) {
            CampaignType.INTERSTITIAL,
            CampaignType.REWARDED_VIDEO,
            CampaignType.BANNER -> {
                // For ad types the event depends on the data: INTERSTITIAL with the AD_UNIT_ID key
                // present gives APPLOVIN_ADS_IMPRESSION, without it ADS_IMPRESSION; any other type
                // gives IMPRESSION.
                val event = if (data?.containsKey(ImpressionDataParam.AD_UNIT_ID.key) == true) {
                    AnalyticsTracker.CampaignEvent.APPLOVIN_ADS_IMPRESSION
                } else {
                    AnalyticsTracker.CampaignEvent.ADS_IMPRESSION
                }
                trackCampaign(event, type, data = data)
            }
            else -> trackCampaign(AnalyticsTracker.CampaignEvent.IMPRESSION, type, data = data)
        }
    }

    /**
     * Only sends analytics with the reason; no counter in campaignsTracker is touched.
     */
    fun trackImpressionFail(type: CampaignType, reason: String) =
        trackCampaign(
            AnalyticsTracker.CampaignEvent.IMPRESSION_FAIL,
            type,
            data = mapOf("reason" to reason)
        )

    fun trackClick(type: CampaignType) {
        campaignsTracker.trackClick(type)
        trackCampaign(AnalyticsTracker.CampaignEvent.CLICK, type)
    }

    fun trackPurchaseClick(type: CampaignType, productId: String) {
        campaignsTracker.trackProductClick(type, productId)
        // The product id doubles as the child campaign id, so the event is named after a matching
        // child campaign when childCampaign finds one, else after the parent.
        trackCampaign(AnalyticsTracker.CampaignEvent.CLICK, type, productId)
    }

    fun trackSubscriptionActivation(isTrial: Boolean) {
        val event = if (isTrial) {
            AnalyticsTracker.CampaignEvent.TRIAL_ACTIVATION
        } else {
            AnalyticsTracker.CampaignEvent.PAID_SUBSCRIPTION_ACTIVATION
        }
        // Both type and product come from the last subscription campaign shown and the product
        // clicked in it; the purchase is saved only when such a click was recorded.
        val type = campaignsTracker.lastPresentedSubscriptionCampaignType
        val productId = campaignsTracker.getClickedProductId(type)
        if (productId != null) {
            savePurchasedProduct(productId)
        }
        trackCampaign(event, type, productId)
    }

    fun trackInApp(productId: String, price: Double, currency: String) {
        // The price is sent as Double.toString, for example 4.99 becomes "4.99" and 5.0 becomes
        // "5.0".
        trackInApp(productId, price.toString(), currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        val type = campaignsTracker.lastPresentedInAppCampaignType
        // Unlike subscription activation, the purchase is saved even if no click was recorded, and
        // the given productId is used.
        savePurchasedProduct(productId)
        val productParams = InAppProductInfo(productId, price, currency)
        val params = mapOf(InAppAnalyticsEvent.PRODUCT_INFO to productParams)
        trackCampaign(
            AnalyticsTracker.CampaignEvent.IN_APP,
            type,
            campaignsTracker.getClickedProductId(type),
            params
        )
    }

    private fun trackCampaign(
        event: AnalyticsTracker.CampaignEvent,
        campaignType: CampaignType,
        childCampaignId: String? = null,
        data: Map<String, Any>? = null
    ) {
        // track the campaign event and, if needed, its child campaigns
        campaignsTracker.getLastRequestedCampaign(campaignType)?.let { lastImpression ->
            val campaignName = lastImpression.childCampaign(childCampaignId)?.name
                ?: lastImpression.campaign.name
            trackCampaignEvent(lastImpression, event, campaignName, data)
            // Events flagged by shouldTrackChildCampaigns are also sent once per child campaign,
            // each under the child's name.
            if (event.shouldTrackChildCampaigns) {
                trackChildCampaigns(lastImpression, event, data)
            }
        }
    }

    private fun trackChildCampaigns(
        impression: CampaignImpression,
        event: AnalyticsTracker.CampaignEvent,
        data: Map<String, Any>? = null
    ) {
        // A null child list sends nothing.
        impression.childCampaigns?.forEach { child ->
            trackCampaignEvent(impression, event, child.name, data)
        }
    }

    private fun trackCampaignEvent(
        impression: CampaignImpression,
        event: AnalyticsTracker.CampaignEvent,
        campaignName: String,
        data: Map<String, Any>? = null
    ) {
        // The impression is rebuilt from the stored request data so it reflects current counters,
        // then relabelled so analytics sees the parent or child name.
        val imp = campaignsTracker.getLastImpression(
                impression.campaign,
                impression.isDefaultCampaign,
                impression.eventName,
                impression.parameters
            ).updateWithName(campaignName)
        analyticsTracker.track(event, imp, data)
    }

    private val generalStorage by lazy {
        GeneralStorage(androidApp, androidApp.getVersionName())
    }

    /**
     * Holds its own CounterStorage; other components share this one instance through the lazy
     * delegate.
     */
    private val campaignsTracker by lazy {
        CampaignsTracker(
            sessionCounter,
            sessionTracker,
            generalStorage,
            CounterStorage(androidApp)
        )
    }

    private val campaignProvider by lazy {
        CampaignsProvider(
            androidApp,
            campaignsTracker,
            ltoCampaignManager,
            generalStorage
        )
    }

    private val campaignsStorage by lazy { CampaignsStorage(androidApp) }

    private val ltoCampaignManager by lazy {
        LtoCampaignManager(androidApp, sessionTracker, campaignsTracker)
    }

    /**
     * Created eagerly, its content is filled in init() and replaced on each server load.
     */
    private val contentProvider = ContentProvider()

    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var campaignsLoader: CampaignsLoader

    /**
     * The singleton SessionTracker is shared by the session counter, campaign tracker and offer
     * manager.
     */
    private val sessionTracker: SessionTracker = SessionTracker
    /**
     * This eager initializer runs before the init block; the lazies it and the init block touch
     * are already declared, so none are read too early.
     */
    private val sessionCounter = SessionCounter(
        androidApp,
        generalStorage,
        sessionTracker
    )

    internal lateinit var authManager: AuthorizationManager
        private set
    private lateinit var config: GandalfConfig

    /**
     * Maps each event name to the parameter keys it may use; checkIsEventValid relies on it.
     */
    private var nativeElements: Map<String, List<String>> = emptyMap()

    init {
        // init() must run first: the status setters below write to analyticsTracker, which is only
        // assigned inside it.
        init()
        subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
        inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
        authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)
    }

    private fun init() {
        val application = com.obnenor.gandalf.model.config.Application(
            androidApp,
            generalStorage,
            applicationName
        )

        // An explicit userId always takes precedence over the stored or generated client id.
        val clientId = userId ?: ClientIdProvider(generalStorage).clientId

        // The install counts as new only while the current version equals the first version
        // recorded.
        val isNewInstall = application.firstInstalledVersion == application.version

        val user = User(
            clientId,
            isNewInstall,
            generalStorage
        )

        val client = NetworkClient(environment)
        config = GandalfConfig(androidApp, application, user)
        authManager = AuthorizationManager(client, generalStorage, config, sessionCounter)

        // The last server context saved to disk is applied first so previously loaded campaigns
        // work offline.
        campaignsStorage.campaignsContext?.let {
            campaignProvider.limits = it.limits ?: Limits.empty()
            campaignProvider.campaigns = it.campaigns
            ltoCampaignManager.spots = it.spots
            nativeElements = it.nativeElements
            contentProvider.content = it.content
        }

        // The bundled asset always supplies the default campaigns, and fills limits, spots, native
        // elements and content only where the backup left them empty or null.
        loadDefaultContext()?.let { context ->
            campaignProvider.defaultCampaigns = context.campaigns ?: emptyList()
            if (campaignProvider.limits.isEmpty) {
                campaignProvider.limits = context.limits ?: Limits.empty()
            }
            if (ltoCampaignManager.spots.isEmpty()) {
                ltoCampaignManager.spots = context.spots
            }
            if (nativeElements.isEmpty()) {
                nativeElements = context.nativeElements
            }
            if (contentProvider.content == null) {
                contentProvider.content = context.content
            }
        }

        val storage = AnalyticsStorage(
            androidApp
        )
        analyticsTracker = AnalyticsTracker(
            client,
            authManager,
            storage
        )
        campaignsLoader = CampaignsLoader(
            client,
            authManager,
            user
        )

        // Each load is saved to disk, then campaigns, spots and content are replaced outright,
        // while limits change only when present and non-empty and native elements only when
        // non-empty.
        campaignsLoader.onCampaignsLoaded = {
            backupContext(it)
            // set campaigns
            campaignProvider.campaigns = it.campaigns
            it.limits?.let {
                if (!it.isEmpty) {
                    campaignProvider.limits = it
                }
            }
            ltoCampaignManager.spots = it.spots
            if (it.nativeElements.isNotEmpty()) {
                nativeElements = it.nativeElements
            }
            contentProvider.content = it.content
        }
    }

    private fun checkIsEventValid(event: String, params: Set<String>?) {
        // An event absent from the map yields null and is therefore invalid.
        val validParams = nativeElements
            .takeIf { it.containsKey(event) }
            ?.let { it[event] }
        if (
            validParams == null ||
            (params != null && validParams.containsAll(params).not())
        ) {
            analyticsTracker.trackInvalidNativeElement(event, params)
            Logger.logError("Invalid native element found event=$event params=$params")
        }
    }

    private fun loadDefaultContext(): CampaignsContext? {
        val assets = androidApp.assets
        // Yields null when loadStringFromFile or parseJsonString yields null, and init() then
        // skips the default context.
        return assets.loadStringFromFile(defaultConfig)
            ?.let {
                Gson().parseJsonString(
                    it,
                    CampaignsContext::class.java
                )
            }
    }

    private fun backupContext(data: CampaignsContext) {
        // Saving runs on the io scheduler so disk writes stay off the main thread; nothing is done
        // with the result.
        Single.fromCallable { campaignsStorage.save(data) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun onDefaultCampaignProvided() {
        // A/B testing is disabled only when neither a saved backup nor a server load provided
        // campaigns, so the asset fallback is the sole source.
        if (campaignsStorage.campaignsContext == null &&
            ((campaignProvider.campaigns == null) ||
                (campaignProvider.campaigns?.isEmpty() == true))
        ) {
            // disable AB testing if there are no campaigns
            config.user.supportABTesting = false
        }
    }
}
