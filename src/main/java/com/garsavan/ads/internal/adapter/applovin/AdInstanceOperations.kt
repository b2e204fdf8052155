package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.applovin.ApplovinInterstitialRepository
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.adapter.applovin.toGarsavanAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.UniqueIdGenerator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The MAX interstitial and rewarded instances, and the ad loaded for each placement format. */
interface AdInstanceOperations {
    /** Loads one ad unit of adFormat. */
    suspend fun loadAd(adFormat: GarsavanAdFormatType, adUnitId: String, requestId: String): Result<GarsavanAdInternal>

    /** Makes the loaded ad unit of adFormat the ad of placementFormat. */
    fun setLoadedAd(adFormat: GarsavanAdFormatType, placementFormat: GarsavanAdFormatType, adUnitId: String)

    /** The instance of one ad unit, made on first use. */
    fun getInstance(adFormat: GarsavanAdFormatType, adUnitId: String): FullscreenAd

    /**
     * The instance whose ad was loaded for the placement format, or, given an ad unit id, the
     * instance of that ad unit if one was made; null otherwise.
     */
    fun getLoadedAd(placementFormat: GarsavanAdFormatType, adUnitId: String? = null): FullscreenAd?
}

internal class AdInstanceOperationsImpl(
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val rewardedInterstitialFallbackEnabledProvider: () -> Boolean,
) : AdInstanceOperations {
    private val interstitialRepository = ApplovinInterstitialRepository(ApplovinVersionParser(AppLovinSdk.VERSION))
    private val instances = ConcurrentHashMap<String, FullscreenAd>()
    private val loadedAds = ConcurrentHashMap<GarsavanAdFormatType, FullscreenAd>()

    override suspend fun loadAd(adFormat: GarsavanAdFormatType, adUnitId: String, requestId: String) =
        getInstance(adFormat, adUnitId).load(requestId)

    override fun setLoadedAd(adFormat: GarsavanAdFormatType, placementFormat: GarsavanAdFormatType, adUnitId: String) {
        // A REWARD placement holds an interstitial only while the fallback is on.
        val slot = if (adFormat == placementFormat || rewardedInterstitialFallbackEnabledProvider()) placementFormat else adFormat
        val instance = getInstance(adFormat, adUnitId)
        // An ad of the placement's own format replaces what it holds; a fallback ad never replaces a ready one.
        loadedAds.compute(slot) { _, loaded -> loaded?.takeIf { adFormat != slot && it.isReady } ?: instance }
    }

    override fun getInstance(adFormat: GarsavanAdFormatType, adUnitId: String): FullscreenAd =
        instances.computeIfAbsent("$adFormat/$adUnitId") {
            if (adFormat == GarsavanAdFormatType.INTER) {
                FullscreenAd(interstitial = interstitialRepository.getOrCreate(adUnitId, DependencyContainer.context))
            } else {
                FullscreenAd(rewarded = MaxRewardedAd.getInstance(adUnitId))
            }
        }

    override fun getLoadedAd(placementFormat: GarsavanAdFormatType, adUnitId: String?): FullscreenAd? =
        if (adUnitId != null) instances["$placementFormat/$adUnitId"] else loadedAds[placementFormat]
}

/**
 * One MAX interstitial or rewarded instance. A load is one suspend call (a second load while one
 * runs waits for the same result); a show is a flow of its events until the flow is closed.
 */
class FullscreenAd internal constructor(
    private val interstitial: MaxInterstitialAd? = null,
    private val rewarded: MaxRewardedAd? = null,
) : MaxRewardedAdListener, MaxAdRevenueListener {
    @Volatile private var requestId = ""
    private var pendingLoad: CompletableDeferred<Result<GarsavanAdInternal>>? = null
    @Volatile private var showEvents: SendChannel<ShowEvent>? = null

    init {
        interstitial?.setListener(this)
        interstitial?.setRevenueListener(this)
        rewarded?.setListener(this)
        rewarded?.setRevenueListener(this)
    }

    val isReady: Boolean get() = interstitial?.isReady ?: rewarded!!.isReady

    suspend fun load(requestId: String): Result<GarsavanAdInternal> {
        val load = synchronized(this) {
            pendingLoad ?: CompletableDeferred<Result<GarsavanAdInternal>>().also {
                pendingLoad = it
                this.requestId = requestId
                if (interstitial != null) interstitial.loadAd() else rewarded!!.loadAd()
            }
        }
        return load.await()
    }

    fun show(activity: Activity, placement: String?, customData: String?): Flow<ShowEvent> = callbackFlow {
        showEvents = this
        if (interstitial != null) interstitial.showAd(placement, customData, activity) else rewarded!!.showAd(placement, customData, activity)
        awaitClose { showEvents = null }
    }

    fun setExtraParameter(key: String, value: String?) {
        interstitial?.setExtraParameter(key, value)
        rewarded?.setExtraParameter(key, value)
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        interstitial?.setLocalExtraParameter(key, value)
        rewarded?.setLocalExtraParameter(key, value)
    }

    private fun finishLoad(result: Result<GarsavanAdInternal>) {
        synchronized(this) { pendingLoad.also { pendingLoad = null } }?.complete(result)
    }

    private fun emit(event: ShowEvent) {
        showEvents?.trySend(event)
    }

    private fun MaxAd.toAd() = toGarsavanAd(requestId)

    override fun onAdLoaded(ad: MaxAd) = finishLoad(Result.success(ad.toAd()))

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
        finishLoad(Result.failure(IllegalStateException(error.message)))

    override fun onAdDisplayed(ad: MaxAd) = emit(ShowEvent.Success(ad.toAd()))

    override fun onAdClicked(ad: MaxAd) = emit(ShowEvent.Clicked(ad.toAd()))

    override fun onAdRevenuePaid(ad: MaxAd) = emit(ShowEvent.Revenue(ad.toAd()))

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = emit(ShowEvent.Reward(ad.toAd()))

    override fun onAdHidden(ad: MaxAd) = emit(ShowEvent.Hidden(ad.toAd()))

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = emit(ShowEvent.Failed(ad.toAd(), error.message))
}
