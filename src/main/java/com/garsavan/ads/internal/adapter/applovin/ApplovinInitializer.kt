/*
 * Each call to initializeSdk sets AppLovin's user identifier and builds a configuration from the
 * mediation key and the ad units to preload. It then suspends until AppLovin's completion callback
 * fires. That callback stores the country code and sets the state to true, and
 * isGarsavanInitialized reads that state to decide whether view events are tracked.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/** Starts the AppLovin SDK and keeps what it reports: whether it is initialized, and the country. */
class ApplovinInitializer(private val sdk: AppLovinSdk) {
    private val state = MutableStateFlow(false)

    /** False until the SDK reports itself initialized. */
    val initializationState: StateFlow<Boolean> = state

    @Volatile
    var countryCode: String? = null
        /**
         * This is null until AppLovin's init callback sets it.
         */
        private set

    suspend fun initializeSdk(initialAdUnitIds: List<String>, mediationApplovinKey: String, userId: String) {
        sdk.settings.userIdentifier = userId
        val configuration = AppLovinSdkInitializationConfiguration.builder(mediationApplovinKey)
            .setAdUnitIds(initialAdUnitIds)
            .build()
        // Cancelling the waiting coroutine does not stop AppLovin's init. The callback still sets
        // the country and the state, and the resume on a cancelled continuation is ignored.
        suspendCancellableCoroutine { continuation ->
            sdk.initialize(configuration) { sdkConfiguration ->
                countryCode = sdkConfiguration.countryCode
                // The country is written before the state, so a reader that sees true also sees
                // the country.
                state.value = true
                continuation.resume(Unit)
            }
        }
    }
}
