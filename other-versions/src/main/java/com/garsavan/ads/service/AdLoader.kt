/*
 * Loads one fullscreen ad per call. It draws a fresh request id, fetches the ad unit ids for the
 * loader's own format from the config repository, and hands those ids to the fullscreen adapter,
 * whose result becomes a LoadEvent. A failed fetch ends as Error, a failed adapter load as NoFill,
 * and a loaded internal ad is mapped to the public GarsavanAd.
 */
package com.garsavan.ads.service

import android.content.Context
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.LoadEvent
import com.garsavan.ads.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.util.GarsavanLogger

internal class AdLoader(

    private val configRepository: ConfigRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,

    private val requestIdGenerator: RequestIdGenerator
) {

    private var _requestId: String = ""

    companion object {
        private const val TAG = "AdLoader"
    }

    /**
     * Load an ad using the ad unit ids configured for this loader's format
     * @return Success with the loaded ad, NoFill if the adapter failed to load,
     * or Error if the ad unit ids could not be fetched
     */
    suspend fun load(context: Context, placementFormat: GarsavanAdFormatType): LoadEvent {
        // Each call gets its own id, which the config fetch, the adapter load and any Error event
        // all share, and which is also kept in _requestId.
        val requestId = requestIdGenerator()
        _requestId=requestId

        // Ids are fetched for the constructor's adFormatType, not for the placementFormat
        // argument, which only reaches the adapter.
        val adUnitIdListResult = configRepository.fetchAdUnitIds(adFormatType,requestId)

        adUnitIdListResult.onFailure { exception ->
            return LoadEvent.Error(requestId, exception.message ?: "Unknown error")
        }

        // This cannot throw here, because the failure case has already returned above.
        val adUnitIdList = adUnitIdListResult.getOrThrow()

        GarsavanLogger.info(TAG,"AdUnitIds to be used for fetching $adFormatType $adUnitIdList")

        val adLoadResult = fullscreenAdapter.loadAd(adFormatType, placementFormat,context,adUnitIdList,requestId )

        return adLoadResult.fold(
            onSuccess = {
                LoadEvent.Success(it.toGarsavanAd())
            },
            onFailure = {
                LoadEvent.NoFill(it.message ?: "Unknown error")
            }
        )

        
    }


    private fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd {
        return GarsavanAd.createGarsavanAd(
            adUnitId = this.adUnitId,
            revenue = this.revenue,
            networkName = this.networkName,
            placementName = this.placementTag,
            format = this.adFormat,
            creativeId = this.creativeId,
            latency = this.latency
        )
    }
}
