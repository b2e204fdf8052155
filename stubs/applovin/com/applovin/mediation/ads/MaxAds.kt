/*
 * Stand-in for AppLovin MAX's ad objects (com.applovin.mediation.ads), which are not served here:
 * only the members that the library calls. Loads fill (but for the ids that the system property
 * applovin.standin.nofill lists) and shows display, pay revenue, reward and hide, all through the
 * listeners on the main looper. The ad view shows a solid colour once it is filled.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.fills
import com.applovin.sdk.postToMain
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

private fun noFill() = MaxError(204, "No fill")

/** What the interstitial and rewarded ads share; `created` holds each by "label/adUnitId". */
abstract class MaxFullscreenAd internal constructor(private val adUnitId: String, private val format: MaxAdFormat) {
    protected var adListener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    @Volatile private var ad: MaxAd? = null

    /** What setExtraParameter and setLocalExtraParameter were given. */
    val parameters: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())

    init {
        created["${format.label}/$adUnitId"] = this
    }

    val isReady get() = ad != null

    fun setListener(listener: MaxAdListener?) {
        adListener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    // This stub makes no request: on the next main-looper turn it fills, or fails with no fill for
    // ids listed in applovin.standin.nofill, unlike MAX, which loads over the network.
    fun loadAd() {
        val startedAt = SystemClock.uptimeMillis()
        postToMain {
            if (fills(adUnitId)) {
                ad = MaxAd(adUnitId, format, null, SystemClock.uptimeMillis() - startedAt).also { adListener?.onAdLoaded(it) }
            } else {
                adListener?.onAdLoadFailed(adUnitId, noFill())
            }
        }
    }

    // The activity is ignored and nothing appears on screen; display, revenue, reward and hide
    // fire back to back in one posted block, whereas in MAX hide comes only when the user closes
    // the ad.
    fun showAd(placement: String?, customData: String?, activity: Activity) {
        postToMain {
            val loaded = ad ?: return@postToMain run {
                adListener?.onAdDisplayFailed(MaxAd(adUnitId, format, placement, 0), MaxError(-23, "Ad not ready"))
            }
            ad = null
            val shown = MaxAd(adUnitId, format, placement, loaded.requestLatencyMillis)
            adListener?.onAdDisplayed(shown)
            revenueListener?.onAdRevenuePaid(shown)
            onShown(shown)
            adListener?.onAdHidden(shown)
        }
    }

    protected open fun onShown(ad: MaxAd) = Unit

    fun setExtraParameter(key: String, value: String?) {
        parameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        parameters[key] = value
    }

    companion object {
        val created = ConcurrentHashMap<String, MaxFullscreenAd>()
    }
}

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL) {
    constructor(adUnitId: String, context: Context) : this(adUnitId)
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    override fun onShown(ad: MaxAd) {
        (adListener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward("coins", 1))
    }

    companion object {
        private val instances = ConcurrentHashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String): MaxRewardedAd = instances.computeIfAbsent(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

/** A real view; a click on it, once filled, reports a click. */
class MaxAdView(
    private val adUnitId: String,
    private val adFormat: MaxAdFormat,
    configuration: MaxAdViewConfiguration,
) : FrameLayout(AppLovinSdk.context) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var ad: MaxAd? = null

    /** The placement, custom data and extra parameters it was given. */
    val parameters = HashMap<String, Any?>()

    var isAutoRefreshEnabled = true
        private set

    init {
        setOnClickListener { ad?.let { listener?.onAdClicked(it) } }
    }

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun loadAd() {
        val startedAt = SystemClock.uptimeMillis()
        postToMain {
            if (!fills(adUnitId)) return@postToMain run { listener?.onAdLoadFailed(adUnitId, noFill()) }
            val loaded = MaxAd(adUnitId, adFormat, parameters["placement"] as String?, SystemClock.uptimeMillis() - startedAt)
            ad = loaded
            setBackgroundColor(if (adFormat == MaxAdFormat.MREC) Color.rgb(21, 101, 192) else Color.rgb(46, 125, 50))
            listener?.onAdLoaded(loaded)
            revenueListener?.onAdRevenuePaid(loaded)
        }
    }

    /**
     * Only the flag changes; nothing ever refreshes, unlike MAX, which reloads a banner on a timer
     * while auto-refresh is on.
     */
    fun startAutoRefresh() {
        isAutoRefreshEnabled = true
    }

    fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
    }

    fun setPlacement(placement: String?) {
        parameters["placement"] = placement
    }

    fun setCustomData(customData: String?) {
        parameters["customData"] = customData
    }

    fun setExtraParameter(key: String, value: String?) {
        parameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        parameters[key] = value
    }

    fun destroy() {
        listener = null
        ad = null
    }
}
