/*
 * Follows one init against its own BackendStub, closed after the test: a load before AppLovin
 * reports itself initialized, the config request body, the country and per-format ad units taken
 * from the served config, the first tracked event and a repeat init.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.internal.di.DependencyContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val backend = BackendStub()

    @After
    fun stopBackend() = backend.close()

    @Test
    fun initFetchesConfigStartsAppLovinAndGivesEachLoaderItsCountrysAdUnits() {
        val job = initSdk(backend.url)
        // Until AppLovin reports itself initialized, a load fails at once, and that is tracked.
        val beforeInit = Recorder()
        GarsavanSdk.ads.loadInterstitial("inter-own", beforeInit)
        // Asserted without idling: the stub posts its initialized callback to the main looper, so
        // nothing has run yet, and the failure arrives synchronously.
        assertEquals(listOf("loadFailed Applovin SDK is not initialized"), beforeInit.calls)
        // Nor is a banner's load request tracked before then.
        GarsavanSdk.ads.createBannerAdView("early-banner").load()

        idleUntil { job.isCompleted }
        val request = backend.configRequests.single()
        assertEquals("user-1", request.getString("internalUserId"))
        assertEquals("2.2.6", request.getString("sdkVersion"))
        assertTrue(request.has("timeZone") && request.has("locale"))
        val applovin = DependencyContainer.applovinInitializer
        assertTrue(applovin.initializationState.value)
        // The stub's initialize reports the default locale's country, so this needs a US default
        // locale.
        assertEquals("US", applovin.countryCode)
        val config = DependencyContainer.configRepository
        assertEquals(UserGroup.TRIAL, config.userGroup)
        // Only the config's ids: the caller's own ids are not in these lists.
        assertEquals(listOf("inter-us-1", "inter-us-2"), config.getAdUnitsConfig(INTER)!!.adUnits.map { it.adUnitId })
        assertEquals(listOf("reward-1", "reward-2"), config.getAdUnitsConfig(REWARD)!!.adUnits.map { it.adUnitId })

        idleUntil { "sequential_call" in backend.eventNames() }
        val event = backend.events.first { it.getString("name") == "sequential_call" }
        assertEquals("app-1", event.getString("appId"))
        assertEquals("user-1", event.getString("internalUserId"))
        assertFalse(event.getBoolean("isInitialized"))
        assertTrue(event.getJSONObject("device").getString("sessionId").isNotEmpty())
        // The banner created before init completed left no load request for format BANNER.
        assertFalse(backend.events.any { it.getString("name") == "ad_load_request" && it.getString("adFormat") == "BANNER" })

        // A second init returns at once and fetches nothing.
        assertTrue(initSdk(backend.url).isCompleted)
        // Still one config request: the repeat init fetched nothing.
        assertEquals(1, backend.configRequests.size)
    }
}
