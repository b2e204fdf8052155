/*
 * Tests both loading strategies with a fake loader that records each id it is asked for, waits the
 * milliseconds after the id's dash and fills only ids starting with "fill"; no Android runtime is
 * needed.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.applovin.ParallelLoadingStrategyImpl
import com.garsavan.ads.internal.adapter.applovin.SequentialLoadingStrategyImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoadingStrategyTest {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val tried = mutableListOf<String>()

    /** Ad units named "fill…" fill after the delay in their name ("fill-50"), the others fail. */
    private suspend fun load(id: String): Result<GarsavanAdInternal> {
        // Locked because the parallel strategy calls the loader from several Default-dispatcher
        // threads at once.
        synchronized(tried) { tried += id }
        delay(id.substringAfter('-').toLong())
        if (!id.startsWith("fill")) return Result.failure(IllegalStateException("No fill $id"))
        return Result.success(object : GarsavanAdInternal by GarsavanAdInternal.createEmptyGarsavanAd() {
            override val adUnitId = id
        })
    }

    @Test
    fun sequentialTriesAdUnitsInOrderUntilOneFills() = runBlocking {
        val strategy = SequentialLoadingStrategyImpl(scope)
        assertEquals("fill-2", strategy.load(listOf("none-1", "fill-2", "fill-3"), ::load).getOrThrow().adUnitId)
        assertEquals(listOf("none-1", "fill-2"), tried)
        // A sequential run that never fills reports the last id's error.
        assertEquals("No fill none-5", strategy.load(listOf("none-4", "none-5"), ::load).exceptionOrNull()?.message)
        assertTrue(strategy.load(emptyList(), ::load).isFailure)
    }

    @Test
    fun parallelLoadsAllAtOnceAndTheFirstFillWins() = runBlocking {
        val strategy = ParallelLoadingStrategyImpl(scope)
        // fill-50 waits 50 ms and beats fill-400, although it is listed last.
        assertEquals("fill-50", strategy.load(listOf("fill-400", "none-1", "fill-50"), ::load).getOrThrow().adUnitId)
        // tried is never cleared, so this count covers the one parallel load so far.
        assertEquals(3, tried.size)
        assertTrue(strategy.load(listOf("none-1", "none-2"), ::load).isFailure)
    }
}
