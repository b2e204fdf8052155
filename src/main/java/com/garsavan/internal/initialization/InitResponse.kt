/*
 * Parses the backend's config JSON into typed fields, nesting ad units first by format name and
 * then by country key.
 */
package com.garsavan.internal.initialization

import com.garsavan.UserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnitsConfig
import org.json.JSONObject

/**
 * The backend's config. adUnits holds, per fullscreen format, the ad units of each country code,
 * with DEFAULT_COUNTRY for every other country.
 */
data class InitResponse(
    val userGroup: UserGroup,
    val adFormats: AdFormats?,
    val rewardedInterstitialFallbackEnabled: Boolean,
    val adUnits: Map<GarsavanAdFormatType, Map<String, AdUnitsConfig>>,
) {
    companion object {
        const val DEFAULT_COUNTRY = "default"

        fun fromJson(json: JSONObject): InitResponse {
            // A missing adUnits object gives an empty map, a missing adFormats gives null and a
            // missing fallback flag gives false, while a missing or unknown userGroup throws.
            val adUnits = json.optJSONObject("adUnits") ?: JSONObject()
            return InitResponse(
                userGroup = UserGroup.valueOf(json.getString("userGroup")),
                adFormats = json.optJSONObject("adFormats")?.let(AdFormats::fromJson),
                rewardedInterstitialFallbackEnabled = json.optBoolean("rewardedInterstitialFallbackEnabled"),
                adUnits = adUnits.keys().asSequence().associate { format ->
                    val countries = adUnits.getJSONObject(format)
                    // For {"INTER": {"DE": {...}, "default": {...}}} this maps INTER to the DE and
                    // default configs; an unknown format name throws and fails the whole parse.
                    GarsavanAdFormatType.valueOf(format) to
                        countries.keys().asSequence().associateWith { AdUnitsConfig.fromJson(countries.getJSONObject(it)) }
                },
            )
        }
    }
}
