/*
 * Implements the public analytics interface, holding the SDK scope and the event repository.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope

class AnalyticsImpl(
    private val sdkScope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics
