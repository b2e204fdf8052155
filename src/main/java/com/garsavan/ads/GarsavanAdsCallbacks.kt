/*
 * Callbacks the host implements. One reports a fullscreen load's single outcome, one reports the
 * events of a fullscreen show, and one reports a banner or MREC view's load, click and revenue.
 */
package com.garsavan.ads

interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAdInternal)
    fun onAdLoadFailed(error: GarsavanAdError)
}

interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(ad: GarsavanAdInternal)
    fun onAdClicked(ad: GarsavanAdInternal)
    fun onAdRevenuePaid(ad: GarsavanAdInternal)
    fun onAdRewarded(ad: GarsavanAdInternal)
    fun onAdHidden(ad: GarsavanAdInternal)
    /**
     * This gets an ad even when no ad was ready, so the ad may carry empty fields.
     */
    fun onAdShowFailed(ad: GarsavanAdInternal, error: GarsavanAdError)
}

interface GarsavanAdsAdViewCallback {
    fun onAdLoaded(ad: GarsavanAdInternal)
    fun onAdLoadFailed(error: GarsavanAdError)
    fun onAdClicked(ad: GarsavanAdInternal)
    fun onAdRevenuePaid(ad: GarsavanAdInternal)
}
