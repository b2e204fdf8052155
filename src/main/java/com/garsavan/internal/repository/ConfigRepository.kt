/*
 * The latest successful config is kept in memory after each fetch. The interstitial and rewarded
 * ad-unit configs are held in separate slots that are set from outside through their updaters.
 */
package com.garsavan.internal.repository

import com.garsavan.UserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnitsConfig
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.initialization.InitResponse
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** The fetched config, and each fullscreen format's ad units for the user's country. */
interface ConfigRepository {
    /** Null until a config arrives. */
    val userGroup: UserGroup?
    val rewardedInterstitialFallbackEnabled: Boolean

    suspend fun fetchConfig(): Result<InitResponse>
    fun getAdFormats(): AdFormats?
    fun getAdUnitsConfig(adFormat: GarsavanAdFormatType): AdUnitsConfig?
    fun updateInterstitialConfig(config: AdUnitsConfig?)
    fun updateRewardedConfig(config: AdUnitsConfig?)
}

class ConfigRepositoryImpl(
    private val apiClient: ConfigApiClient,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
) : ConfigRepository {
    /**
     * Volatile because fetches and updates run on coroutine threads while readers may be on any
     * thread; each field is replaced whole, never changed in place.
     */
    @Volatile private var initResponse: InitResponse? = null
    @Volatile private var interstitialConfig: AdUnitsConfig? = null
    @Volatile private var rewardedConfig: AdUnitsConfig? = null

    /**
     * Both getters read the latest stored response, so they give null and false until a fetch
     * succeeds.
     */
    override val userGroup: UserGroup? get() = initResponse?.userGroup
    override val rewardedInterstitialFallbackEnabled: Boolean
        get() = initResponse?.rewardedInterstitialFallbackEnabled == true

    override suspend fun fetchConfig(): Result<InitResponse> {
        val request = JSONObject()
            .put("internalUserId", internalUserId)
            .put("sdkVersion", sdkVersion)
            .put("timeZone", timeZone.id)
            .put("locale", locale.toLanguageTag())
        // mapCatching turns a parse exception into a failure, and the field is set only on
        // success, so a failed fetch keeps the previous response.
        return apiClient.fetchConfig(request).mapCatching(InitResponse::fromJson).onSuccess { initResponse = it }
    }

    override fun getAdFormats(): AdFormats? = initResponse?.adFormats

    /**
     * Only INTER and REWARD have slots; any other format, such as BANNER, gets null.
     */
    override fun getAdUnitsConfig(adFormat: GarsavanAdFormatType): AdUnitsConfig? = when (adFormat) {
        GarsavanAdFormatType.INTER -> interstitialConfig
        GarsavanAdFormatType.REWARD -> rewardedConfig
        else -> null
    }

    /**
     * Null clears the slot; these setters fit the updateConfig callback that
     * FullscreenAdLoader.init calls with the country's config or the default one.
     */
    override fun updateInterstitialConfig(config: AdUnitsConfig?) {
        interstitialConfig = config
    }

    override fun updateRewardedConfig(config: AdUnitsConfig?) {
        rewardedConfig = config
    }
}
