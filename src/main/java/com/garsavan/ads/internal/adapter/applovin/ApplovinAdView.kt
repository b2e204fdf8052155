/*
 * Wraps one MAX banner or MREC view. It builds that view through adViewFactory, fills itself with
 * it, and passes the host's load, refresh, placement, parameter and destroy calls straight
 * through. Each MAX listener callback converts the ad with the tracker's request id, records it
 * with the tracker, and then notifies the host's listener if one is set. Only load, load failure,
 * click and revenue reach the host. Display, hide, display failure, expand and collapse are
 * ignored.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.adapter.applovin.toGarsavanAd
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.internal.service.UniqueIdGenerator

/**
 * A banner or MREC view that holds the MAX view built by adViewFactory, forwards the host's calls
 * to it, and reports its events to the listener and the tracker.
 */
internal class ApplovinAdView(
    context: Context,
    adUnitId: String,
    adFormatType: GarsavanAdFormatType,
    isBanner: Boolean,
    private val eventsTracker: AdViewEventTracker,
    uniqueIdGenerator: UniqueIdGenerator,
    adViewFactory: (adUnitId: String, configuration: MaxAdViewConfiguration) -> MaxAdView,
) : GarsavanAdView(context), MaxAdViewAdListener, MaxAdRevenueListener {
    /**
     * The factory receives a configuration built with no options set. Passing a different factory
     * changes which MaxAdView is wrapped.
     */
    private val maxAdView = adViewFactory(adUnitId, MaxAdViewConfiguration.builder().build())
    /**
     * This stays null until setListener is called. Events before then are still tracked but reach
     * no host callback.
     */
    private var listener: GarsavanAdsAdViewCallback? = null

    init {
        maxAdView.setListener(this)
        maxAdView.setRevenueListener(this)
        // With MATCH_PARENT, the MAX view takes whatever size the host gives this FrameLayout.
        addView(maxAdView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun load() {
        // The request is tracked before loadAd, so its event is launched before any load result
        // can be tracked.
        eventsTracker.trackLoadRequest()
        maxAdView.loadAd()
    }

    override fun startAutoRefresh() = maxAdView.startAutoRefresh()

    override fun stopAutoRefresh() = maxAdView.stopAutoRefresh()

    override fun setListener(listener: GarsavanAdsAdViewCallback?) {
        this.listener = listener
    }

    override fun setPlacement(placement: String?) = maxAdView.setPlacement(placement)

    override fun setExtraParameterForKey(key: String, value: String?) = maxAdView.setExtraParameter(key, value)

    override fun setLocalExtraParameterForKey(key: String, value: Any?) = maxAdView.setLocalExtraParameter(key, value)

    override fun setCustomData(value: String?) = maxAdView.setCustomData(value)

    override fun destroy() = maxAdView.destroy()

    /**
     * The tracker's requestId never changes, so every load and refresh of this view reports ads
     * with the same request id.
     */
    private fun MaxAd.toAd() = toGarsavanAd(eventsTracker.requestId)

    /**
     * Tracking comes before the host callback, so the event is already launched even if the host's
     * listener throws.
     */
    override fun onAdLoaded(ad: MaxAd) {
        val garsavanAd = ad.toAd()
        eventsTracker.trackLoaded(garsavanAd)
        listener?.onAdLoaded(garsavanAd)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        eventsTracker.trackLoadFailed(error.message)
        // MAX's adUnitId goes into the error's holdoutAdUnitId.
        listener?.onAdLoadFailed(GarsavanAdError(error.message, adUnitId))
    }

    override fun onAdClicked(ad: MaxAd) {
        val garsavanAd = ad.toAd()
        eventsTracker.trackClicked(garsavanAd)
        listener?.onAdClicked(garsavanAd)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val garsavanAd = ad.toAd()
        eventsTracker.trackRevenue(garsavanAd)
        listener?.onAdRevenuePaid(garsavanAd)
    }

    /**
     * These fullscreen and expand callbacks of MaxAdViewAdListener have no meaning for this view
     * and do nothing.
     */
    override fun onAdDisplayed(ad: MaxAd) = Unit

    override fun onAdHidden(ad: MaxAd) = Unit

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = Unit

    override fun onAdExpanded(ad: MaxAd) = Unit

    override fun onAdCollapsed(ad: MaxAd) = Unit
}
