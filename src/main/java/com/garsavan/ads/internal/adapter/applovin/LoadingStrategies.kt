package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdInternal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** How a list of ad units is loaded into one ad; loadAd loads a single ad unit. */
internal interface LoadingStrategy {
    suspend fun load(
        adUnitIds: List<String>,
        loadAd: suspend (adUnitId: String) -> Result<GarsavanAdInternal>,
    ): Result<GarsavanAdInternal>
}

private fun noAdUnits() = Result.failure<GarsavanAdInternal>(IllegalStateException("No ad units to load"))

/** One ad unit after another, in order, until one fills; else the last failure. */
internal class SequentialLoadingStrategyImpl(private val scope: CoroutineScope) : LoadingStrategy {
    override suspend fun load(
        adUnitIds: List<String>,
        loadAd: suspend (adUnitId: String) -> Result<GarsavanAdInternal>,
    ): Result<GarsavanAdInternal> {
        var result = noAdUnits()
        for (adUnitId in adUnitIds) {
            result = loadAd(adUnitId)
            if (result.isSuccess) break
        }
        return result
    }
}

/** All ad units at once on the scope; the first fill wins, else the last failure. */
internal class ParallelLoadingStrategyImpl(private val scope: CoroutineScope) : LoadingStrategy {
    override suspend fun load(
        adUnitIds: List<String>,
        loadAd: suspend (adUnitId: String) -> Result<GarsavanAdInternal>,
    ): Result<GarsavanAdInternal> {
        val results = Channel<Result<GarsavanAdInternal>>(adUnitIds.size)
        adUnitIds.forEach { adUnitId -> scope.launch { results.send(loadAd(adUnitId)) } }
        var result = noAdUnits()
        repeat(adUnitIds.size) {
            result = results.receive()
            if (result.isSuccess) return result
        }
        return result
    }
}

/** The one ad unit given. */
internal class HoldoutLoadingStrategyImpl : LoadingStrategy {
    override suspend fun load(
        adUnitIds: List<String>,
        loadAd: suspend (adUnitId: String) -> Result<GarsavanAdInternal>,
    ): Result<GarsavanAdInternal> = adUnitIds.firstOrNull()?.let { loadAd(it) } ?: noAdUnits()
}
