package com.garsavan.ads.backend.model

import org.json.JSONObject

/** The capping rules of the fullscreen formats; a format left out is not shown. */
data class AdFormats(
    val rewarded: AdFormat?,
    val interstitial: AdFormat?,
) {
    companion object {
        fun fromJson(json: JSONObject) = AdFormats(
            rewarded = json.optJSONObject("rewarded")?.let(AdFormat::fromJson),
            interstitial = json.optJSONObject("interstitial")?.let(AdFormat::fromJson),
        )
    }
}

/** firstShowDelay is in seconds from the SDK's start. */
data class AdFormat(
    val enabled: Boolean,
    val firstShowDelay: Int,
    val limits: List<AdLimit>,
) {
    companion object {
        fun fromJson(json: JSONObject) = AdFormat(
            enabled = json.optBoolean("enabled"),
            firstShowDelay = json.optInt("firstShowDelay"),
            limits = json.objects("limits").map(AdLimit::fromJson),
        )
    }
}

/** At most `limit` shows within `amount` `unit`s; a limit missing either number is skipped. */
data class AdLimit(
    val amount: Int?,
    val limit: Int?,
    val unit: TimeUnit,
) {
    companion object {
        fun fromJson(json: JSONObject) = AdLimit(
            amount = if (json.has("amount")) json.getInt("amount") else null,
            limit = if (json.has("limit")) json.getInt("limit") else null,
            unit = TimeUnit.valueOf(json.getString("unit")),
        )
    }
}

enum class TimeUnit { SECOND, MINUTE, HOUR }

data class AdUnit(val adUnitId: String)

enum class LoadingStrategyType { SEQUENTIAL, PARALLEL }

/** What a fullscreen format loads in one country: its ad units and how. */
data class AdUnitsConfig(
    val loadingStrategy: LoadingStrategyType,
    val adUnits: List<AdUnit>,
) {
    companion object {
        fun fromJson(json: JSONObject) = AdUnitsConfig(
            loadingStrategy = LoadingStrategyType.valueOf(json.getString("loadingStrategy")),
            adUnits = json.objects("adUnits").map { AdUnit(it.getString("adUnitId")) },
        )
    }
}

internal fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
