/*
 * Checks AdRulesImpl's capping against a hand-set clock and an interstitial-only config, covering
 * no config, holdout, disabled formats, the start delay and windowed limits.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdFormatType.BANNER
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.backend.model.AdFormat
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdLimit
import com.garsavan.ads.backend.model.TimeUnit
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.internal.service.TimeProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdRulesImplTest {
    /**
     * Tests move this clock by hand; it starts at 0.
     */
    private var now = 0L
    private val time = object : TimeProvider {
        override fun currentTimeMillis() = now
    }

    private fun rules(interstitial: AdFormat?) = AdRulesImpl(time) { AdFormats(rewarded = null, interstitial = interstitial) }

    @Test
    fun withoutConfigEveryAdIsAllowedAndHoldoutUsersAreNeverCapped() {
        assertTrue(AdRulesImpl(time) { null }.canShowAd(INTER, false))
        // The format is disabled, yet a holdout user is still allowed.
        assertTrue(rules(AdFormat(false, 0, emptyList())).canShowAd(INTER, true))
    }

    @Test
    fun disabledOrAbsentFormatsAreRefused() {
        val rules = rules(AdFormat(false, 0, emptyList()))
        assertFalse(rules.canShowAd(INTER, false))
        // Rewarded is null in this config, and BANNER is refused too.
        assertFalse(rules.canShowAd(REWARD, false))
        assertFalse(rules.canShowAd(BANNER, false))
    }

    @Test
    fun firstShowWaitsForTheDelay() {
        val rules = rules(AdFormat(true, 10, emptyList()))
        // With the clock starting at 0, a delay of 10 opens at 10_000 ms, so the delay is read as
        // seconds.
        now = 9_999
        assertFalse(rules.canShowAd(INTER, false))
        now = 10_000
        assertTrue(rules.canShowAd(INTER, false))
    }

    @Test
    fun limitCountsTheShowsWithinItsWindow() {
        val rules = rules(AdFormat(true, 0, listOf(AdLimit(1, 2, TimeUnit.MINUTE), AdLimit(null, 1, TimeUnit.SECOND))))
        rules.logAdShown(INTER)
        assertTrue(rules.canShowAd(INTER, false))
        now = 1_000
        rules.logAdShown(INTER)
        now = 60_000
        // Shows at 0 and 1_000 both lie within a minute of 60_000, so this is refused; at 60_001
        // the show at 0 has left the window.
        assertFalse(rules.canShowAd(INTER, false))
        now = 60_001
        assertTrue(rules.canShowAd(INTER, false))
    }
}
