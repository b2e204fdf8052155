/*
 * Wraps a MaxAd as a GarsavanAdInternal with the caller's request ID. It copies each field into
 * the new object when the wrapper is created, and it exposes the ad format by its label. requestId
 * is the only mutable property.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.GarsavanAdInternal

internal fun MaxAd.toGarsavanAd(requestIdValue: String): GarsavanAdInternal {
    return object : GarsavanAdInternal {
        override val adUnitId: String = this@toGarsavanAd.adUnitId
        override val revenue: Double = this@toGarsavanAd.revenue
        override val networkName: String? = this@toGarsavanAd.networkName
        override val placementTag: String? = this@toGarsavanAd.placement
        override val adFormat: String = this@toGarsavanAd.format.label
        override var requestId: String = requestIdValue
        override val creativeId: String? = this@toGarsavanAd.creativeId
        override val latency: Long = this@toGarsavanAd.requestLatencyMillis
    }
}
