/*
 * Drives the SDK the way a game host would, inside a Robolectric activity. It starts the SDK and
 * prints the user group, the country and the fullscreen ad unit configs. It then loads and shows
 * an interstitial, and loads and shows a rewarded ad, waiting for a count of recorded callbacks
 * before each next step. Next it places a banner and an MREC through UnityBanners and prints the
 * pixel size of each placed view. Last, it waits until the backend has seen both fullscreen ads
 * hidden.
 */
package com.garsavan

import android.app.Activity
import android.view.ViewGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.unity_bridge.internal.UnityBanners
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/**
 * Plays the Unity game's part: starts the SDK against the backend stand-in (stubs/config.json),
 * shows one interstitial and one rewarded ad, places a banner and an MREC through UnityBanners,
 * and prints what came back. Run alone with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun playTheGame() {
        val backend = BackendStub()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        startSdk(backend.url)
        val config = DependencyContainer.configRepository
        println("User group: ${config.userGroup}, country: ${DependencyContainer.applovinInitializer.countryCode}")
        // The enum order is INTER, REWARD, BANNER, MREC, so take(2) prints only the two fullscreen
        // formats that have ad unit configs.
        GarsavanAdFormatType.entries.take(2).forEach { println("$it loader config: ${config.getAdUnitsConfig(it)}") }

        val callbacks = Recorder()
        GarsavanSdk.ads.loadInterstitial("game-interstitial", callbacks)
        // One recorded call is the single load result.
        idleUntil { callbacks.calls.size == 1 }
        GarsavanSdk.ads.showInterstitial(activity, "game-interstitial", "level_end", null, callbacks)
        // Four calls in all: the load result plus three calls from the interstitial's show.
        idleUntil { callbacks.calls.size == 4 }
        GarsavanSdk.ads.loadRewarded("game-rewarded", callbacks)
        // The fifth call is the rewarded load result.
        idleUntil { callbacks.calls.size == 5 }
        GarsavanSdk.ads.showRewarded(activity, "game-rewarded", "extra_life", null, callbacks)
        idleUntil { callbacks.calls.last().startsWith("hidden") && callbacks.calls.size > 5 }

        val banners = UnityBanners(activity, isMrec = false)
        banners.createAdView("game-banner", UnityBanners.AdViewPosition.BottomCenter, callbacks)
        val mrecs = UnityBanners(activity, isMrec = true)
        mrecs.createAdView("game-mrec", 16.0, 120.0, callbacks)
        idleUntil { callbacks.calls.count { it.startsWith("revenue game-") } == 2 }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        for (i in 0 until content.childCount) {
            // Each child of content is treated as a ViewGroup whose first child is the placed ad
            // view.
            val view = (content.getChildAt(i) as ViewGroup).getChildAt(0)
            println("Placed view: ${view.layoutParams.width}x${view.layoutParams.height} px")
        }

        // Two ad_hidden events, one for each fullscreen ad shown above.
        idleUntil { backend.eventNames().count { it == "ad_hidden" } == 2 }
        println("The backend received: ${backend.eventNames()}")
        backend.close()
    }
}
