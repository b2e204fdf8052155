/*
 * Runs the SDK against a closed backend URL and checks the no-config path: AppLovin starts, no
 * config or ad units exist, and holdout loads and shows still work.
 */
package com.garsavan

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.internal.di.DependencyContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** Without config the SDK still starts, and the user is holdout. */
@RunWith(RobolectricTestRunner::class)
class BackendDownTest {
    @Before
    fun start() {
        // Takes a stub's URL and closes the stub at once, so every request fails.
        val closedBackend = BackendStub().let { backend -> backend.url.also { backend.close() } }
        startSdk(closedBackend)
    }

    @Test
    fun startsAppLovinButNotTheLoadersAndTheUserIsHoldout() {
        assertTrue(DependencyContainer.applovinInitializer.initializationState.value)
        assertNull(DependencyContainer.configRepository.userGroup)
        // No loader got ad units, since no config arrived.
        assertNull(DependencyContainer.configRepository.getAdUnitsConfig(INTER))
    }

    @Test
    fun holdoutUserLoadsAndShowsTheirOwnAdUnitsUnderTheSessionRequestId() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = GarsavanSdk.ads
        val recorder = Recorder()
        ads.loadInterstitial("own-inter", recorder)
        ads.loadRewarded("own-reward", recorder)
        // Waits for both load callbacks before reading the recorder.
        idleUntil { recorder.calls.size == 2 }
        assertEquals(setOf("loaded own-inter", "loaded own-reward"), recorder.calls.toSet())
        // Both loads share one id, the session request id given to loadHoldout.
        assertEquals(1, recorder.ads.map { it.requestId }.distinct().size)
        assertTrue(ads.isInterstitialReady("own-inter"))
        // Readiness is checked per ad unit id.
        assertFalse(ads.isInterstitialReady("other-inter"))

        recorder.calls.clear()
        ads.showRewarded(activity, "own-reward", null, null, recorder)
        idleUntil { "hidden own-reward" in recorder.calls }
        // A rewarded show reports shown, revenue, rewarded and hidden, in that order.
        assertEquals(listOf("shown", "revenue", "rewarded", "hidden").map { "$it own-reward" }, recorder.calls)
    }
}
