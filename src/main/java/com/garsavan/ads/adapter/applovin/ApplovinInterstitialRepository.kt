/*
 * Caches one MaxInterstitialAd per ad unit ID so that repeated requests reuse the same instance.
 * The context only matters when an ad is created, and it reaches the constructor only on SDK
 * versions below 13.2.0.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.concurrent.ConcurrentHashMap

internal class ApplovinInterstitialRepository(private val versionParser: ApplovinVersionParser) {
    companion object {
        private const val TAG = "ApplovinInterstitialRepository"
    }

    private val interstitialAdMap = ConcurrentHashMap<String, MaxInterstitialAd>()

    private fun createInterstitialAd(adUnitId: String, context: Context): MaxInterstitialAd {
        return if (versionParser.isVersionAtLeast(13, 2, 0)) {
            MaxInterstitialAd(adUnitId)
        } else {
            MaxInterstitialAd(adUnitId, context)
        }
    }

    fun getOrCreate(adUnitId: String, context: Context): MaxInterstitialAd {
        // computeIfAbsent builds the ad at most once per ID, even under concurrent calls. A later
        // call with a different context gets the instance created with the first one.
        return interstitialAdMap.computeIfAbsent(adUnitId) { createInterstitialAd(it, context) }
    }
}
