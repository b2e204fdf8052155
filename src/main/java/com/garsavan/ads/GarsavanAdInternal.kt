package com.garsavan.ads

/** An ad as the SDK reports it to the host and to the backend. */
interface GarsavanAdInternal {
    val adUnitId: String
    val revenue: Double
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    var requestId: String
    val creativeId: String?
    val latency: Long

    companion object {
        /** Stands for the ad where a show fails before any ad is at hand. */
        fun createEmptyGarsavanAd(): GarsavanAdInternal = object : GarsavanAdInternal {
            override val adUnitId = ""
            override val revenue = 0.0
            override val networkName: String? = null
            override val placementTag: String? = null
            override val adFormat = ""
            override var requestId = ""
            override val creativeId: String? = null
            override val latency = 0L
        }
    }
}

data class GarsavanAdError(
    val message: String,
    val holdoutAdUnitId: String?,
)

enum class GarsavanAdFormatType { INTER, REWARD, BANNER, MREC }

/** The AppLovin SDK key. */
data class GarsavanMediationInfo(val key: String)

/** The host's privacy choices. */
interface GarsavanPrivacySettings
