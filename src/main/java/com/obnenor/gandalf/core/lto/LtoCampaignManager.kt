/*
 * Keeps the set of running limited-time offers (LTOs), starting new ones from campaigns, ending
 * them on a timer or on a change in status or purchases, and reporting both through Rx subjects.
 * launchCampaign runs its checks and calls startLto, which records the activation in
 * LtoPrefsStorage, adds the offer, schedules its end and persists the list through
 * LtoCampaignsStorage. Every ending goes through completeLto, which removes the offer, re-emits
 * the list, persists it and emits the ended offer. On each session start, restoreState reloads
 * persisted offers, reschedules the live ones and reports those that ran out while away.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context
import android.os.Handler

import androidx.core.os.HandlerCompat

import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.Spot
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.isCorresponds
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.observeSessionStart

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.CopyOnWriteArrayList

internal class LtoCampaignManager(
        context: Context,
        sessionTracker: SessionTracker,
        private val campaignsTracker: CampaignsTracker
) {
    /**
     * Behaviour subject, so a new subscriber gets the latest activeOffers list at once; it is
     * emitted after every change.
     */
    val activeOffersSubject: Subject<List<LtoInfo>> = BehaviorSubject.create()
    /**
     * Emits each offer once it ends, and on restore each persisted offer whose end time has
     * already passed.
     */
    val completeOfferSubject: Subject<LtoInfo> = PublishSubject.create()
    private val prefs = LtoPrefsStorage(context)
    private val storage = LtoCampaignsStorage(context)
    /**
     * Copy-on-write, so the filter-then-complete loops below can remove offers while other callers
     * iterate.
     */
    private val activeOffers = CopyOnWriteArrayList<LtoInfo>()
    /**
     * Created with no looper argument, so completions run on the thread that built this manager.
     */
    private val completeHandler = Handler()

    /**
     * Spot names that may host an offer; findSpot frees a spot only when no active offer holds it.
     */
    var spots: List<String> = emptyList()

    /**
     * Each status setter ends active offers whose campaign requirement no longer corresponds to
     * the new value.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value
            onSubscriptionStatusChanged()
        }

    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            field = value
            onInAppStatusChanged()
        }

    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value
            onAuthorizationStatusChanged()
        }

    /**
     * Runs at every session start, so it may merge into offers already held in memory.
     */
    init {
        sessionTracker.observeSessionStart {
            restoreState()
        }
    }

    fun isCampaignActive(campaignName: String): Boolean {
        return activeOffers.any { it.campaign == campaignName }
    }

    /**
     * False when no active offer has this campaign name.
     */
    fun isSuitableBySpot(campaignName: String, spot: String): Boolean {
        return activeOffers.find { it.campaign == campaignName }
                ?.let { it.spot == spot } ?: false
    }

    /**
     * Ends offers that list the purchased product, or whose purchase limits no longer correspond
     * to the tracker's purchased products; offers without limits end only through the product
     * match.
     */
    fun checkActiveOfferPurchase(productId: String) {
        activeOffers.filter {
            it.products.contains(productId) || (it.campaignPurchaseLimits?.let { limits ->
                !limits.isCorresponds(campaignsTracker.purchasedProducts)
            } ?: false)
        }.forEach(this::completeLto)
    }

    /**
     * The checks run in order and the first to fail logs and returns false; the spot is looked up
     * first so the else branch can use it as non-null.
     */
    fun launchCampaign(campaign: LtoCampaign): Boolean {
        Logger.log("LTO launch check.")
        val spot = findSpot(campaign)
        return when {
            spot == null -> {
                Logger.log("LTO launch canceled: no available spots.")
                false
            }
            !hasSuitableLaunchTime(campaign) -> {
                Logger.log("LTO launch canceled: invalid lto launch time.")
                false
            }
            !isConformLimits(campaign) -> {
                Logger.log("LTO launch canceled: on activation limit.")
                false
            }
            !isActivationIntervalExpired(campaign) -> {
                Logger.log("LTO launch canceled: on activation interval.")
                false
            }
            hasSameActiveOffer(campaign.ltoContext.tag.name) -> {
                Logger.log("LTO launch canceled: has active offer same type:${campaign.ltoContext.tag.name}")
                false
            }
            else -> {
                startLto(campaign, spot)
                true
            }
        }
    }

    /**
     * Offers with endTime before now are never re-added; they are only reported on
     * completeOfferSubject.
     */
    private fun restoreState() {
        val persistedOffers = storage.getActiveOffers()
        val expiredOffers = persistedOffers.filter { it.endTime < System.currentTimeMillis() }
        // addAllAbsent skips offers equal to ones already held, so a repeated session start does
        // not duplicate them.
        activeOffers.addAllAbsent((persistedOffers - expiredOffers))
        activeOffersSubject.onNext(activeOffers)
        // Rescheduling every held offer is harmless because scheduleCompletion first cancels the
        // campaign's pending callback.
        activeOffers.forEach(this::scheduleCompletion)

        // Storage is rewritten only when something was dropped, since otherwise it already
        // matches.
        if (expiredOffers.isNotEmpty()) {
            expiredOffers.forEach(completeOfferSubject::onNext)
            backupState(activeOffers)
        }
    }

    /**
     * Writes on the io scheduler and ignores the result.
     */
    private fun backupState(state: List<LtoInfo>) {
        Single.fromCallable { storage.save(state) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    /**
     * The counter and time are saved under the offer name before the offer exists, and they feed
     * isConformLimits and isActivationIntervalExpired.
     */
    private fun startLto(campaign: LtoCampaign, spot: Spot) {
        val activationTime = System.currentTimeMillis()
        prefs.incrementActivationCounter(campaign.getOfferName())
        prefs.setLastActivationTime(campaign.getOfferName(), activationTime)
        val lto = LtoInfo(
                campaign.getOfferName(),
                spot.name,
                activationTime,
                campaign.ltoContext.duration,
                campaign.ltoContext.tag,
                campaign.info.subscriptionStatus,
                campaign.info.inAppStatus,
                campaign.info.authorizationStatus,
                campaign.info.purchaseLimits,
                getProducts(campaign))

        activeOffers.add(lto)
        scheduleCompletion(lto)

        activeOffersSubject.onNext(activeOffers)
        backupState(activeOffers)
    }

    /**
     * Nothing is emitted unless an offer was removed, so a timer firing after a status change has
     * already ended the offer does not report it twice.
     */
    private fun completeLto(offer: LtoInfo) {
        if (activeOffers.removeAll { it.campaign == offer.campaign }) {
            activeOffersSubject.onNext(activeOffers)
            backupState(activeOffers)
            completeOfferSubject.onNext(offer)
        }
    }

    private fun scheduleCompletion(info: LtoInfo) {
        // The campaign name is the message token, so rescheduling a campaign replaces its earlier
        // pending completion.
        completeHandler.removeCallbacksAndMessages(info.campaign)
        // An offer already past its end gets a non-positive delay and is completed without
        // waiting.
        val delay = info.endTime - System.currentTimeMillis()
        val runnable = Runnable { completeLto(info) }
        if (info.campaign == null) {
            completeHandler.postDelayed(runnable, delay)
        } else {
            HandlerCompat.postDelayed(completeHandler, runnable, info.campaign, delay)
        }
    }

    /**
     * Picks the first of the campaign's own spots, in its order, that is listed in spots and free;
     * with spots [a, b], a taken and campaign spots [a, b], it returns b.
     */
    private fun findSpot(campaign: LtoCampaign): Spot? {
        val activeSpots = activeOffers.map { it.spot }
        val availableSpots = spots - activeSpots
        return campaign.ltoContext.spots.find { availableSpots.contains(it.name) }
    }

    /**
     * A null requirement gives null rather than false, so offers without that requirement are
     * kept.
     */
    private fun onSubscriptionStatusChanged() {
        activeOffers.filter {
            it.campaignSubscriptionStatus?.isCorresponded(subscriptionStatus) == false
        }.forEach(this::completeLto)
    }

    private fun onInAppStatusChanged() {
        activeOffers.filter {
            it.campaignInAppStatus?.isCorresponded(inAppStatus) == false
        }.forEach(this::completeLto)
    }

    private fun onAuthorizationStatusChanged() {
        activeOffers.filter {
            it.campaignAuthorizationStatus?.isCorresponded(authorizationStatus) == false
        }.forEach(this::completeLto)
    }

    /**
     * Both bounds are exclusive and in seconds, and a missing bound is open; with startsAt 100 and
     * endsAt 200, now 150 passes and now 100 fails.
     */
    private fun hasSuitableLaunchTime(campaign: LtoCampaign): Boolean {
        val currentTime = System.currentTimeMillis() / 1000 //seconds
        return campaign.ltoContext.startsAt?.let {
            currentTime > it
        } ?: true && campaign.ltoContext.endsAt?.let {
            currentTime < it
        } ?: true
    }

    /**
     * With limit 3, counters 0, 1 and 2 pass, allowing three launches in total; no limit means
     * unlimited.
     */
    private fun isConformLimits(campaign: LtoCampaign): Boolean {
        return campaign.ltoContext.activationLimit?.let {
            prefs.getActivationCounter(campaign.getOfferName()) < it
        } ?: true
    }

    /**
     * Duration plus activationDelay is compared with milliseconds since the last start; with 60000
     * and 30000, a relaunch needs more than 90000 ms. A never-started offer reads 0, so it passes.
     */
    private fun isActivationIntervalExpired(campaign: LtoCampaign): Boolean {
        val globalDelay = campaign.ltoContext.activationDelay
        val localDelay = campaign.ltoContext.duration
        return System.currentTimeMillis() - prefs.getLastActivationTime(campaign.getOfferName()) > localDelay + globalDelay
    }

    /**
     * At most one active offer per tag name.
     */
    private fun hasSameActiveOffer(tag: String) = activeOffers.any { it.tag.name == tag }

    /**
     * Only in-app campaigns carry product ids.
     */
    private fun getProducts(campaign: LtoCampaign): List<String> = when (campaign) {
        is LtoInAppCampaign -> campaign.products.map { it.productId }
        else -> emptyList()
    }

}
