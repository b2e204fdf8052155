/*
 * Stand-in for AppLovin MAX's ad types and listeners (com.applovin.mediation), which are not
 * served here: only the members that the library calls.
 */
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

/** A stand-in ad pays REVENUE; its latency is the time from the load call to the fill. */
class MaxAd internal constructor(
    val adUnitId: String,
    val format: MaxAdFormat,
    val placement: String?,
    val requestLatencyMillis: Long,
) {
    val revenue = REVENUE
    val networkName = "AppLovin stand-in"
    val creativeId = "$adUnitId-creative"

    companion object {
        const val REVENUE = 0.01
    }
}

class MaxAdFormat private constructor(val label: String, private val width: Int, private val height: Int) {
    val size get() = AppLovinSdkUtils.Size(width, height)

    /** An anchored adaptive banner is 15% as tall as it is wide, from 50 to 90 dp. */
    fun getAdaptiveSize(widthDp: Int, context: Context) =
        AppLovinSdkUtils.Size(widthDp, if (this == BANNER) (widthDp * 15 / 100).coerceIn(50, 90) else height)

    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER", 320, 50)
        @JvmField val MREC = MaxAdFormat("MREC", 300, 250)
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER", 0, 0)
        @JvmField val REWARDED = MaxAdFormat("REWARDED", 0, 0)
    }
}

class MaxError internal constructor(val code: Int, val message: String)

class MaxReward internal constructor(val label: String, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

class MaxAdViewConfiguration private constructor() {
    class Builder internal constructor() {
        fun build() = MaxAdViewConfiguration()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
