/*
 * Decides whether a rewarded or interstitial ad may be shown, from rules fetched on each call, and
 * records show times that canShowAd counts against those rules. Timestamps live only in memory,
 * newest first, and the first-show delay counts from when this object was constructed.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.TimeUnit
import com.garsavan.internal.service.TimeProvider

/**
 * Concrete implementation of AdRules.
 */
internal class AdRulesImpl(
    private val timeProvider: TimeProvider,
    private val adFormatsProvider: () -> AdFormats?,
) : AdRules {

    private val rewardedAdsTimeLog = mutableListOf<Long>()
    private val interstitialAdsTimeLog = mutableListOf<Long>()

    private val startTime = timeProvider.currentTimeMillis()

    override fun canShowAd(adFormat: GarsavanAdFormatType, isHoldout: Boolean): Boolean {
        // Holdout users are never capped.
        if (isHoldout) return true

        // With no rules available nothing is capped, while a format other than REWARD or INTER is
        // always refused.
        val rules = adFormatsProvider() ?: return true

        val format = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rules.rewarded
            GarsavanAdFormatType.INTER -> rules.interstitial
            else -> null
        } ?: return false

        if(!format.enabled) return false

        // Integer division truncates, so 59,999 ms elapsed counts as 59 seconds.
        val elapsedSeconds = (timeProvider.currentTimeMillis() - startTime) / 1000

        val isDelayOver = elapsedSeconds >= format.firstShowDelay

        if (!isDelayOver) return false

        val adTimeLog = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
            else -> return false
        }

        val currentTime = timeProvider.currentTimeMillis()


        format.limits.forEach { maxAdsLimit ->

            if (maxAdsLimit.amount == null || maxAdsLimit.limit == null) {
                return@forEach
            }

            // For example, amount 10 with MINUTE gives 10 * 60 * 1000 = 600,000 ms.
            val timeLimitMillis = maxAdsLimit.amount * when (maxAdsLimit.unit) {
                TimeUnit.SECOND -> 1
                TimeUnit.MINUTE -> 60
                TimeUnit.HOUR -> 60 * 60
            } * 1000L

            // The log is newest first, so counting stops at the first entry outside the window
            var recentCount = 0
            for (shownAt in adTimeLog) {
                if (currentTime - shownAt > timeLimitMillis) break
                // With limit 3, a third show inside the window refuses the ad, so no more than
                // three shows fit in any window.
                if (++recentCount >= maxAdsLimit.limit) return false
            }
        }
        return true
    }

    override fun logAdShown(adFormat: GarsavanAdFormatType) {
        val currentTime = timeProvider.currentTimeMillis()
        when (adFormat) {
            // Inserting at index 0 keeps the newest-first order that the early break in canShowAd
            // relies on.
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog.add(0, currentTime)
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog.add(0, currentTime)
            else -> {}
        }
    }
}
