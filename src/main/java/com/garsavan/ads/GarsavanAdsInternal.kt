/*
 * Declares the host-facing ads API. init takes the result of the config fetch and the user id, and
 * returns a Job; GarsavanSdk.init fetches the config first and joins that Job. Each fullscreen
 * call names an ad unit by id. A load answers through a load callback, and a show answers through
 * a show callback. The ready checks and extra parameters also apply per ad unit.
 */
package com.garsavan.ads

import android.app.Activity
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.initialization.InitResponse
import kotlinx.coroutines.Job

/** The ads API: fullscreen ads by ad unit id, and banner and MREC views. */
interface GarsavanAdsInternal {
    val Max: GarsavanApplovinFunctions

    /**
     * configResult can be a failure, so implementations must handle a start without config.
     */
    fun init(configResult: Result<InitResponse>, userId: String): Job

    fun createBannerAdView(adUnitId: String): GarsavanAdView
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun showInterstitial(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isInterstitialReady(adUnitId: String): Boolean
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun showRewarded(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun isRewardedReady(adUnitId: String): Boolean
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)
}
