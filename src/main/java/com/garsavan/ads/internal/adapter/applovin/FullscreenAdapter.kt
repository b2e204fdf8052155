/*
 * Loads and shows interstitial and rewarded ads on MAX. For the format's config, loadAd runs the
 * parallel or sequential strategy over the configured ids, then falls back to one given id. On
 * success it registers the winner as the placement's loaded ad through AdInstanceOperations.
 * loadHoldout loads only the given id and registers nothing. Readiness checks, shows and extra
 * parameters all resolve to the same FullscreenAd instances, so parameters set before a load apply
 * to that load's instance.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.applovin.AdUnitIdSelector
import com.garsavan.ads.backend.model.LoadingStrategyType
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Fullscreen ads on MAX. Where an ad unit id is given (holdout users) it works on that ad unit;
 * where it is null (trial users) on the ad loaded for the format.
 */
interface FullscreenAdapter {
    /** Loads the config's ad units of adFormat with the configured strategy, then the fallback id. */
    suspend fun loadAd(
        adFormat: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        fallbackAdUnitId: String,
        requestId: String,
    ): Result<GarsavanAdInternal>

    /** Loads just the one ad unit given. */
    suspend fun loadHoldout(adFormat: GarsavanAdFormatType, adUnitId: String, requestId: String): Result<GarsavanAdInternal>

    /**
     * With an id, this checks that ad unit's instance; with null, it checks the format's loaded
     * ad. It returns false when neither exists.
     */
    fun isAdReady(adFormat: GarsavanAdFormatType, adUnitId: String?): Boolean

    /**
     * This creates the instance if needed, so parameters can be set before the first load.
     */
    fun setAdExtraParameter(adFormat: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    fun setAdLocalExtraParameter(adFormat: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): Flow<ShowEvent>
}

internal class FullscreenAdapterImpl(
    private val sdkScope: CoroutineScope,
    private val adFormatsProvider: ConfigRepository,
    private val adInstanceOperations: AdInstanceOperations,
    private val sequentialLoadingStrategy: LoadingStrategy,
    private val parallelLoadingStrategy: LoadingStrategy,
    private val holdoutLoadingStrategy: LoadingStrategy,
) : FullscreenAdapter {
    companion object {
        private const val TAG = "FullscreenAdapter"
    }

    override suspend fun loadAd(
        adFormat: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        fallbackAdUnitId: String,
        requestId: String,
    ): Result<GarsavanAdInternal> {
        // A format without config gives an empty list. Either strategy then fails at once with "No
        // ad units to load", and the fallback id is loaded.
        val config = adFormatsProvider.getAdUnitsConfig(adFormat)
        val adUnits = config?.adUnits.orEmpty()
        GarsavanLogger.info(TAG, "Loading $adFormat for $placementFormat from ${adUnits.joinToString(transform = AdUnitIdSelector)}")
        // Any value other than PARALLEL, including a missing config, loads the ids one by one.
        val strategy = if (config?.loadingStrategy == LoadingStrategyType.PARALLEL) parallelLoadingStrategy else sequentialLoadingStrategy
        // Each id goes through AdInstanceOperations.loadAd. A repeated id therefore shares one
        // instance and waits on any load of it that is still running.
        return strategy.load(adUnits.map { it.adUnitId }) { adInstanceOperations.loadAd(adFormat, it, requestId) }
            .recoverCatching {
                GarsavanLogger.info(TAG, "No $adFormat from the config's ad units ($it), loading $fallbackAdUnitId")
                adInstanceOperations.loadAd(adFormat, fallbackAdUnitId, requestId).getOrThrow()
            }
            .onSuccess { adInstanceOperations.setLoadedAd(adFormat, placementFormat, it.adUnitId) }
    }

    /**
     * This skips the config, the fallback and setLoadedAd, so the ad is found later only by
     * passing its id.
     */
    override suspend fun loadHoldout(adFormat: GarsavanAdFormatType, adUnitId: String, requestId: String) =
        holdoutLoadingStrategy.load(listOf(adUnitId)) { adInstanceOperations.loadAd(adFormat, it, requestId) }

    /**
     * For example, isAdReady(REWARD, null) after an interstitial fallback filled the REWARD slot
     * reports that interstitial's readiness.
     */
    override fun isAdReady(adFormat: GarsavanAdFormatType, adUnitId: String?): Boolean = adInstanceOperations.getLoadedAd(adFormat, adUnitId)?.isReady == true

    override fun setAdExtraParameter(adFormat: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) =
        adInstanceOperations.getInstance(adFormat, adUnitId).setExtraParameter(key, value)

    override fun setAdLocalExtraParameter(adFormat: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) =
        adInstanceOperations.getInstance(adFormat, adUnitId).setLocalExtraParameter(key, value)

    override fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): Flow<ShowEvent> {
        // With an id, the lookup is by this format plus that id. An id never loaded under this
        // format, or an ad that is not ready, yields a single Failed event with an empty ad.
        val ad = adInstanceOperations.getLoadedAd(adFormatType, adUnitId)?.takeIf { it.isReady }
            ?: return flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), "No $adFormatType ad is ready"))
        // The flow stays open until its collector stops. Callers must end collection after Hidden
        // or Failed, or the flow keeps waiting.
        return ad.show(activity, placementId, customData)
    }
}
