/*
 * Drives interstitial and rewarded ads end to end under Robolectric: each test starts the SDK
 * against one shared BackendStub, calls GarsavanSdk.ads with a Recorder as callback and pumps the
 * main looper through idleUntil until the awaited callbacks or backend events appear. Fill or no
 * fill per ad unit is steered through the system property applovin.standin.nofill, which start
 * clears.
 */
package com.garsavan

import android.app.Activity
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.ads.MaxFullscreenAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.internal.di.DependencyContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** A trial user with stubs/config.json: interstitials sequential, rewarded parallel, fallback on. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    companion object {
        val backend = BackendStub()
    }

    /**
     * A getter, because field initializers run before start calls startSdk, and GarsavanSdk.ads
     * throws while unset, as NoMediationTest shows.
     */
    private val ads get() = GarsavanSdk.ads
    private val recorder = Recorder()
    private lateinit var activity: Activity

    @Before
    fun start() {
        System.clearProperty("applovin.standin.nofill")
        // Once an earlier test has started the SDK, a repeat init returns at once without a new
        // config fetch.
        startSdk(backend.url)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Each call replaces the whole list, so later calls name the earlier ids again.
     */
    private fun noFill(vararg adUnitIds: String) = System.setProperty("applovin.standin.nofill", adUnitIds.joinToString(","))

    private fun loadInterstitial(): String {
        recorder.calls.clear()
        ads.loadInterstitial("inter-own", recorder)
        idleUntil { recorder.calls.isNotEmpty() }
        return recorder.calls.single()
    }

    private fun show(rewarded: Boolean, adUnitId: String): List<String> {
        recorder.calls.clear()
        if (rewarded) ads.showRewarded(activity, adUnitId, "menu", null, recorder)
        else ads.showInterstitial(activity, adUnitId, "menu", null, recorder)
        // hidden and showFailed end a show, so waiting for either one is enough.
        idleUntil { recorder.calls.any { it.startsWith("hidden") || it.startsWith("showFailed") } }
        return recorder.calls.toList()
    }

    @Test
    fun interstitialLoadsShowsAndIsCappedAfterThreeShowsAMinute() {
        repeat(3) {
            assertEquals("loaded inter-us-1", loadInterstitial())
            assertTrue(ads.isInterstitialReady("inter-own"))
            assertEquals(listOf("shown", "revenue", "hidden").map { "$it inter-us-1" }, show(false, "inter-own"))
            assertEquals("menu", recorder.ads.last().placementTag)
        }
        // The fourth load still fills, yet the ad is not ready and the show fails: capping acts at
        // readiness and show, not at load.
        assertEquals("loaded inter-us-1", loadInterstitial())
        assertFalse(ads.isInterstitialReady("inter-own"))
        assertEquals(listOf("showFailed AdCapping is enabled"), show(false, "inter-own"))
        idleUntil { backend.eventNames().containsAll(listOf("ad_load_request", "ad_loaded", "ad_revenue", "ad_hidden", "ad_show_failed")) }
    }

    @Test
    fun interstitialTriesTheConfigsAdUnitsInOrderThenTheCallersId() {
        // Trace: inter-us-1 empty gives inter-us-2; both empty fall back to the caller's
        // inter-own; all three empty give the no-fill error.
        noFill("inter-us-1")
        assertEquals("loaded inter-us-2", loadInterstitial())
        noFill("inter-us-1", "inter-us-2")
        assertEquals("loaded inter-own", loadInterstitial())
        noFill("inter-us-1", "inter-us-2", "inter-own")
        assertEquals("loadFailed No fill", loadInterstitial())
    }

    @Test
    fun trialLoadWhileOneRunsIsDropped() {
        val second = Recorder()
        ads.loadInterstitial("inter-own", recorder)
        ads.loadInterstitial("inter-own", second)
        // Waits only for the first load, so the second callback is shown to get nothing, not even
        // a failure, by then.
        idleUntil { recorder.calls.isNotEmpty() }
        assertEquals(emptyList<String>(), second.calls)
    }

    @Test
    fun rewardedLoadsShowsAndRewardsOnce() {
        // Listing the interstitial ids shuts out the fallback; with reward-own empty, reward-1 and
        // reward-2 race in parallel, so the winner is not fixed.
        noFill("inter-us-1", "inter-us-2", "reward-own")
        ads.loadRewarded("reward-own", recorder)
        idleUntil { recorder.calls.isNotEmpty() }
        assertTrue(recorder.calls.single().startsWith("loaded reward-"))
        assertTrue(ads.isRewardedReady("reward-own"))
        val adUnitId = recorder.ads.single().adUnitId
        assertEquals(listOf("shown", "revenue", "rewarded", "hidden").map { "$it $adUnitId" }, show(true, "reward-own"))
        assertFalse(ads.isRewardedReady("reward-own"))
        assertEquals(listOf("showFailed No REWARD ad is ready"), show(true, "reward-own"))
    }

    @Test
    fun rewardedRequestMayBeFilledByTheInterstitialFallback() {
        // With every rewarded id empty, the interstitial fallback fills the request with
        // inter-us-1.
        noFill("reward-1", "reward-2", "reward-own")
        ads.loadRewarded("reward-own", recorder)
        idleUntil { recorder.calls.isNotEmpty() }
        assertEquals("INTER", recorder.ads.single().adFormat)
        assertTrue(ads.isRewardedReady("reward-own"))
        assertEquals(listOf("shown", "revenue", "hidden").map { "$it inter-us-1" }, show(true, "reward-own"))
    }

    @Test
    fun extraParametersReachTheMaxInstanceOfThatAdUnit() {
        ads.setInterstitialExtraParameter("inter-x", "key", "value")
        ads.setInterstitialLocalExtraParameter("inter-x", "local", 7)
        ads.setRewardedAdExtraParameter("reward-x", "key", "other")
        ads.setRewardedAdLocalExtraParameter("reward-x", "local", null)
        // The stub keeps each interstitial under its format label and id, and getInstance returns
        // one rewarded instance per id.
        assertEquals(mapOf("key" to "value", "local" to 7), MaxFullscreenAd.created["INTER/inter-x"]!!.parameters)
        assertEquals(mapOf("key" to "other", "local" to null), MaxRewardedAd.getInstance("reward-x").parameters)
    }

    @Test
    fun eventKeptWhileOfflineIsSentWhenTheAppGoesToTheBackground() {
        val connectivityManager = DependencyContainer.context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        val network = connectivityManager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        runBlocking { DependencyContainer.eventRepository.trackAdClicked(GarsavanAdInternal.createEmptyGarsavanAd(), false) }
        connectivity.setActiveNetworkInfo(network)
        // Checked at once, without idling, so this only shows that restoring the network did not
        // send the event straight away.
        assertFalse("ad_clicked" in backend.eventNames())

        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // STARTED then CREATED is the app going to the background, which sends the kept events.
        lifecycle.currentState = Lifecycle.State.STARTED
        lifecycle.currentState = Lifecycle.State.CREATED
        idleUntil { "ad_clicked" in backend.eventNames() }
    }
}
