package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.backend.model.AdUnitsConfig
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.applovin.AdInstanceOperations
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Loads one fullscreen format (fullscreenAdType) and tracks each load's request and result. */
class FullscreenAdLoader(
    private val sdkScope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adInstanceOperations: AdInstanceOperations,
    private val fullscreenAdType: GarsavanAdFormatType,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val getCountryCode: () -> String?,
) {
    /** Hands this format's ad units for the country (else the default ones) to updateConfig. */
    fun init(initResponse: InitResponse, countryCode: String, updateConfig: (AdUnitsConfig?) -> Unit): Job = sdkScope.launch {
        val countries = initResponse.adUnits[fullscreenAdType].orEmpty()
        updateConfig(countries[countryCode] ?: countries[InitResponse.DEFAULT_COUNTRY])
    }

    /** Loads the holdout user's own ad unit under the session's request id. */
    suspend fun loadHoldout(adUnitId: String, sessionRequestId: String): LoadEvent =
        track(fullscreenAdType, sessionRequestId, isHoldout = true, holdoutAdUnitId = adUnitId) {
            fullscreenAdapter.loadHoldout(fullscreenAdType, adUnitId, sessionRequestId)
        }

    /** Loads the config's ad units for a placement format, adUnitId being the fallback. */
    suspend fun loadGarsavan(placementFormat: GarsavanAdFormatType, adUnitId: String): LoadEvent {
        val requestId = uniqueIdGenerator()
        return track(placementFormat, requestId, isHoldout = false, holdoutAdUnitId = null) {
            fullscreenAdapter.loadAd(fullscreenAdType, placementFormat, adUnitId, requestId)
        }
    }

    private suspend fun track(
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        isHoldout: Boolean,
        holdoutAdUnitId: String?,
        load: suspend () -> Result<GarsavanAdInternal>,
    ): LoadEvent {
        // Tracking runs beside the load, so a slow backend never delays an ad.
        sdkScope.launch { eventRepository.trackAdLoadRequest(fullscreenAdType, requestId, isHoldout, getCountryCode()) }
        return load().fold(
            onSuccess = { ad ->
                sdkScope.launch { eventRepository.trackAdLoaded(ad, placementFormat, isHoldout) }
                LoadEvent.Success(ad)
            },
            onFailure = { error ->
                val message = error.message ?: "Unknown error"
                sdkScope.launch { eventRepository.trackAdLoadFailed(fullscreenAdType, requestId, message, isHoldout) }
                LoadEvent.NoFill(GarsavanAdError(message, holdoutAdUnitId))
            },
        )
    }
}
