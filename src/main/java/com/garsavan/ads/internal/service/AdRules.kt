package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

/** Ad capping: whether a fullscreen format may show now, counting the shows logged. */
interface AdRules {
    fun canShowAd(adFormat: GarsavanAdFormatType, isHoldout: Boolean): Boolean
    fun logAdShown(adFormat: GarsavanAdFormatType)
}
