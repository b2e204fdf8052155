/*
 * Sends a banner or MREC view's load request, load result, click and revenue events to
 * EventRepository, launching each on the given scope. ApplovinAdView calls it from its load and
 * its MAX listener callbacks. The fixed requestId ties every event of one view together.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks a banner or MREC view's events. The lambdas are read when an event happens, and nothing
 * is tracked while the SDK is not initialized.
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    val requestId: String,
    private val isGarsavanInitialized: () -> Boolean,
    private val isHoldout: () -> Boolean,
    private val adFormatType: GarsavanAdFormatType,
    private val countryCode: () -> String?,
) {
    fun trackLoadRequest() = track { eventRepository.trackAdLoadRequest(adFormatType, requestId, it, countryCode()) }

    fun trackLoaded(ad: GarsavanAdInternal) = track { eventRepository.trackAdLoaded(ad, adFormatType, it) }

    fun trackLoadFailed(error: String) = track { eventRepository.trackAdLoadFailed(adFormatType, requestId, error, it) }

    fun trackClicked(ad: GarsavanAdInternal) = track { eventRepository.trackAdClicked(ad, it) }

    fun trackRevenue(ad: GarsavanAdInternal) = track { eventRepository.trackAdRevenue(ad, adFormatType, it) }

    /**
     * The initialized and holdout flags are read on the caller's thread, before the launch. The
     * event therefore records the group at the moment it happened, not when the coroutine runs.
     */
    private fun track(event: suspend (isHoldout: Boolean) -> Unit) {
        // Events that arrive before AppLovin reports initialization are dropped, not queued.
        if (!isGarsavanInitialized()) return
        val isHoldout = isHoldout()
        scope.launch { event(isHoldout) }
    }
}
