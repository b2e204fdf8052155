/*
 * Forwards AppLovin MAX revenue messages to the events repository as ad revenue events. subscribe
 * picks the communicator instance by the parsed SDK version and registers the callback on the
 * max_revenue_events topic. Each message that arrives while the scope is active launches a
 * coroutine. That coroutine reads revenue, network, ad unit and format from the message bundle and
 * calls trackAdRevenue with a freshly generated request ID.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Deprecated("Superseded by custom API call. [GarsavanAdsExternalTracker.notifyAdShowSuccess]")
class ApplovinIlrd(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val versionParser: ApplovinVersionParser,
    private val requestIdGenerator: RequestIdGenerator,
) {

    companion object {
        private const val TAG = "ApplovinIlrd"
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
    }

    private val callback =
        object : AppLovinCommunicatorSubscriber {
            override fun getCommunicatorId(): String = "Garsavan"

            override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
                // Messages that arrive after the scope is cancelled are dropped instead of
                // launching a new coroutine.
                if (!scope.isActive) return
                val parameters = message.messageData
                scope.launch { sendRevenueEvent(parameters) }
            }
        }

    private suspend fun sendRevenueEvent(data: Bundle): Result<Boolean> {
        // A missing revenue key reads as 0.0 through Bundle.getDouble, and missing strings become
        // empty strings below.
        val revenue = data.getDouble("revenue")
        val networkName = data.getString("network_name") ?: ""
        val adUnitId = data.getString("max_ad_unit_id") ?: ""
        val adFormat =
            data.getString("ad_format")?.let {
                // Any format that starts with "rewarded", ignoring case, is reported as "REWARD",
                // so "REWARDED" becomes "REWARD". Other formats pass through unchanged.
                if (it.startsWith("rewarded", true)) "REWARD" else it
            } ?: ""
        val requestID = requestIdGenerator.invoke()

        return eventsRepository.trackAdRevenue(
            requestID,
            null,
            adUnitId,
            adFormat,
            networkName,
            revenue,
            null,
            false,
            adFormat,
        )
    }

    @Synchronized
    fun subscribe(context: Context) {
        val communicator =
            if (versionParser.isVersionAtLeast(13, 2, 0)) {
                AppLovinCommunicator.getInstance()
            } else {
                AppLovinCommunicator.getInstance(context)
            }

        communicator.subscribe(callback, MAX_REVENUE_EVENTS)
    }
}
