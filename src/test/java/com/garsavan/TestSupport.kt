/*
 * Helpers shared by the Robolectric tests: idleUntil pumps the main looper, where the SDK and the
 * AppLovin stub post their work, initSdk points the SDK at a backend URL through a system
 * property, and Recorder turns every callback into a string a test can compare.
 */
package com.garsavan

import android.os.Looper
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where the SDK and the AppLovin stand-in post their work, until done. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        // After 15 seconds check throws IllegalStateException, failing the test instead of
        // hanging.
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep lets background threads, such as the SDK's HTTP calls, progress between looper
        // runs.
        Thread.sleep(5)
    }
}

/** Calls GarsavanSdk.init against the backend at endpoint, as the host does, and returns its Job. */
fun initSdk(endpoint: String): Job {
    // Set before init, since the endpoint is read from this property.
    System.setProperty("garsavan.endpoint", endpoint)
    return GarsavanSdk.init(
        RuntimeEnvironment.getApplication(),
        GarsavanInitConfig("app-1", "api-key-1", "user-1"),
        GarsavanMediationInfo("applovin-key"),
    )
}

fun startSdk(endpoint: String) = initSdk(endpoint).also { job -> idleUntil { job.isCompleted } }

/** Keeps (and prints) each callback as "name adUnitId" or "name message". */
class Recorder : GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsAdViewCallback {
    /**
     * Thread-safe lists, since callbacks may arrive on other threads while a test reads them.
     */
    val calls = CopyOnWriteArrayList<String>()
    val ads = CopyOnWriteArrayList<GarsavanAdInternal>()

    private fun record(name: String, ad: GarsavanAdInternal) {
        ads += ad
        record("$name ${ad.adUnitId}")
    }

    private fun record(call: String) {
        println("Callback: $call")
        calls += call
    }

    override fun onAdLoadSuccess(ad: GarsavanAdInternal) = record("loaded", ad)
    /**
     * Both success callbacks record "loaded", so tests cannot tell which one fired.
     */
    override fun onAdLoaded(ad: GarsavanAdInternal) = record("loaded", ad)
    override fun onAdLoadFailed(error: GarsavanAdError) = record("loadFailed ${error.message}")
    override fun onAdShowSuccess(ad: GarsavanAdInternal) = record("shown", ad)
    override fun onAdClicked(ad: GarsavanAdInternal) = record("clicked", ad)
    override fun onAdRevenuePaid(ad: GarsavanAdInternal) = record("revenue", ad)
    override fun onAdRewarded(ad: GarsavanAdInternal) = record("rewarded", ad)
    override fun onAdHidden(ad: GarsavanAdInternal) = record("hidden", ad)
    /**
     * The failed ad is not added to ads; only the message is kept.
     */
    override fun onAdShowFailed(ad: GarsavanAdInternal, error: GarsavanAdError) = record("showFailed ${error.message}")
}
