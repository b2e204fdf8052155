/*
 * Each ad lifecycle call becomes one named JSON event. trackAd adds the ad's own fields and track
 * adds the common header, then every event goes to EventsApiClient.send, which posts it or stores
 * it.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import org.json.JSONObject

/** Builds each event with the app, user, SDK and device it comes from, and hands it to the client. */
class EventRepository(
    private val apiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val deviceInfoProvider: DeviceInfoProvider,
) {
    /** A load call refused before it started, such as before the SDK is initialized. */
    suspend fun trackSequentialCall(adFormat: String, error: String, isHoldout: Boolean, isInitialized: Boolean) =
        track("sequential_call", "adFormat" to adFormat, "error" to error, "isHoldout" to isHoldout, "isInitialized" to isInitialized)

    /**
     * This overload covers failures where no ad object exists, so the format arrives as a plain
     * string.
     */
    suspend fun trackAdShowFailed(adFormat: String, error: String, isHoldout: Boolean, isInitialized: Boolean) =
        track("ad_show_failed", "adFormat" to adFormat, "error" to error, "isHoldout" to isHoldout, "isInitialized" to isInitialized)

    suspend fun trackAdShowFailed(ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, error: String) =
        trackAd("ad_show_failed", ad, isHoldout, "adFormat" to adFormatType.name, "error" to error)

    /**
     * No placement format is passed here, so clicked and hidden events carry only loadedFormat.
     */
    suspend fun trackAdClicked(ad: GarsavanAdInternal, isHoldout: Boolean) = trackAd("ad_clicked", ad, isHoldout)

    suspend fun trackAdRevenue(ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean) =
        trackAd("ad_revenue", ad, isHoldout, "adFormat" to adFormatType.name)

    suspend fun trackAdHidden(ad: GarsavanAdInternal, isHoldout: Boolean) = trackAd("ad_hidden", ad, isHoldout)

    /**
     * A null countryCode still appears in the event, as JSON null.
     */
    suspend fun trackAdLoadRequest(adFormatType: GarsavanAdFormatType, requestId: String, isHoldout: Boolean, countryCode: String?) =
        track("ad_load_request", "adFormat" to adFormatType.name, "requestId" to requestId, "isHoldout" to isHoldout, "countryCode" to countryCode)

    /**
     * adFormat here is the placement format the loader passes, which may differ from the ad's
     * loadedFormat.
     */
    suspend fun trackAdLoaded(ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean) =
        trackAd("ad_loaded", ad, isHoldout, "adFormat" to adFormatType.name)

    suspend fun trackAdLoadFailed(adFormatType: GarsavanAdFormatType, requestId: String, error: String, isHoldout: Boolean) =
        track("ad_load_failed", "adFormat" to adFormatType.name, "requestId" to requestId, "error" to error, "isHoldout" to isHoldout)

    /** The ad's own format is kept as loadedFormat; a later adFormat pair names the placement's. */
    private suspend fun trackAd(name: String, ad: GarsavanAdInternal, isHoldout: Boolean, vararg params: Pair<String, Any?>) =
        track(
            name,
            "adUnitId" to ad.adUnitId, "loadedFormat" to ad.adFormat, "networkName" to ad.networkName,
            "revenue" to ad.revenue, "placement" to ad.placementTag, "requestId" to ad.requestId,
            "creativeId" to ad.creativeId, "latency" to ad.latency, "isHoldout" to isHoldout, *params,
        )

    /**
     * Header fields are written first, so a param with the same key, such as name or appId, would
     * replace them.
     */
    private suspend fun track(name: String, vararg params: Pair<String, Any?>) {
        val event = JSONObject()
            .put("name", name)
            .put("time", timeProvider.currentTimeMillis())
            .put("appId", appId)
            .put("internalUserId", internalUserId)
            .put("sdkVersion", sdkVersion)
            .put("device", deviceInfoProvider.getDeviceInfo())
        // JSONObject.put with a null value removes the key, so null is mapped to JSONObject.NULL
        // to keep every param's key present.
        params.forEach { (key, value) -> event.put(key, value ?: JSONObject.NULL) }
        // Suspends until the event is posted or stored, which is why FullscreenAdLoader launches
        // tracking on the SDK scope instead of awaiting it.
        apiClient.send(event)
    }
}
