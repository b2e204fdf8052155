/*
 * Drives banner and MREC views through the public ads API and through UnityBanners against a
 * running backend stub, checking callbacks, backend events, overlay layout, auto-refresh rules,
 * settings and position parsing.
 */
package com.garsavan

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils.dpToPx
import com.garsavan.ads.GarsavanAdView
import com.garsavan.unity_bridge.internal.UnityBanners
import com.garsavan.unity_bridge.internal.UnityBanners.AdViewPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class BannersTest {
    companion object {
        /**
         * One stub, created with the class, serves every test here.
         */
        val backend = BackendStub()
    }

    private val recorder = Recorder()
    /**
     * Set up fresh in start before each test.
     */
    private lateinit var activity: Activity

    @Before
    fun start() {
        startSdk(backend.url)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The newest UnityBanners overlay over the activity's content. */
    private fun overlay() = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as FrameLayout }

    /**
     * The placed view is the overlay's first child; the overlay test expects at most one.
     */
    private fun placed() = overlay().getChildAt(0) as GarsavanAdView

    private fun GarsavanAdView.maxView() = getChildAt(0) as MaxAdView

    /**
     * Creates a view, waits for its load callback and returns what the overlay then holds.
     */
    private fun UnityBanners.create(adUnitId: String, position: AdViewPosition): GarsavanAdView {
        createAdView(adUnitId, position, recorder)
        idleUntil { "loaded $adUnitId" in recorder.calls }
        return placed()
    }

    /**
     * Reads what UnityBanners logged, for checking refusals and warnings.
     */
    private fun logs() = ShadowLog.getLogsForTag("UnityBanners").map { it.msg }

    @Test
    fun adViewsLoadAndReportRevenueAndClicksToTheListenerAndTheBackend() {
        val banner = GarsavanSdk.ads.createBannerAdView("banner-1")
        val mrec = GarsavanSdk.ads.createMrecAdView("mrec-1")
        listOf(banner, mrec).forEach {
            it.setListener(recorder)
            it.load()
        }
        // Four calls: one load and one revenue callback for each view.
        idleUntil { recorder.calls.size == 4 }
        // A click on the inner MaxAdView must reach the listener as clicked banner-1.
        banner.maxView().performClick()
        val calls = setOf("loaded banner-1", "revenue banner-1", "loaded mrec-1", "revenue mrec-1", "clicked banner-1")
        assertEquals(calls, recorder.calls.toSet())
        assertEquals(setOf("BANNER", "MREC"), recorder.ads.map { it.adFormat }.toSet())
        // Events reach the backend asynchronously, so the test waits for them.
        idleUntil { backend.eventNames().containsAll(listOf("ad_load_request", "ad_loaded", "ad_revenue", "ad_clicked")) }
        val clicked = backend.events.first { it.getString("name") == "ad_clicked" }
        // The backend event and the listener's ad share a request id, which ties the two reports
        // together.
        assertEquals(recorder.ads.first().requestId, clicked.getString("requestId"))
        assertFalse(clicked.getBoolean("isHoldout"))
    }

    @Test
    fun overlayPlacesOneViewAtATimeByPositionOrCoordinates() {
        val banners = UnityBanners(activity, isMrec = false)
        val bottom = banners.create("b1", AdViewPosition.BottomCenter)
        // BottomCenter maps to bottom gravity, centred horizontally.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (bottom.layoutParams as FrameLayout.LayoutParams).gravity)
        val topRight = banners.create("b2", AdViewPosition.TopRight)
        assertEquals(Gravity.TOP or Gravity.END, (topRight.layoutParams as FrameLayout.LayoutParams).gravity)
        // Creating b2 replaced b1, so the overlay holds one view.
        assertEquals(1, overlay().childCount)
        banners.hide("b2")
        assertEquals(View.GONE, topRight.visibility)
        banners.show("b2")
        assertEquals(View.VISIBLE, topRight.visibility)
        banners.destroy("b2")
        // Destroying the last view empties the overlay and hides it.
        assertEquals(0 to View.GONE, overlay().childCount to overlay().visibility)

        // Coordinates place the view at top-start, with margins in dp.
        UnityBanners(activity, isMrec = true).createAdView("m1", 10.0, 20.0, recorder)
        idleUntil { "loaded m1" in recorder.calls }
        val params = placed().layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.TOP or Gravity.START, params.gravity)
        // Expected margins of 10 and 20 dp and the MREC size of 300 by 250 dp, all converted to
        // pixels.
        val expected = listOf(10, 20, 300, 250).map { dpToPx(activity, it) }
        assertEquals(expected, listOf(params.leftMargin, params.topMargin, params.width, params.height))
    }

    @Test
    fun pausedIdStaysPausedAndManualLoadsNeedAPause() {
        val mrecs = UnityBanners(activity, isMrec = true)
        // Pausing before the view exists still holds once it is created and shown.
        mrecs.stopAutoRefresh("m1")
        val view = mrecs.create("m1", AdViewPosition.Centered)
        mrecs.show("m1")
        assertFalse(view.maxView().isAutoRefreshEnabled)
        // A manual load while paused is allowed, giving a second loaded callback.
        mrecs.load("m1")
        idleUntil { recorder.calls.count { it == "loaded m1" } == 2 }

        mrecs.startAutoRefresh("m1")
        assertTrue(view.maxView().isAutoRefreshEnabled)
        // With auto-refresh on, this load is refused and logged.
        mrecs.load("m1")
        mrecs.hide("m1")
        // Hiding pauses auto-refresh too, yet the next load is still refused, with the second
        // message.
        assertFalse(view.maxView().isAutoRefreshEnabled)
        mrecs.load("m1")
        // Runs pending main-thread work, so any load that got through would have called back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, recorder.calls.count { it == "loaded m1" })
        assertTrue(logs().containsAll(listOf(
            "You must stop auto-refresh if you want to manually load ads.",
            "Auto-refresh will resume when the ad is shown. You should only call load() if you explicitly pause auto-refresh.",
        )))
    }

    @Test
    fun settingsReachTheMaxViewAndBannerOnlySettingsRefuseMrecs() {
        val banners = UnityBanners(activity, isMrec = false)
        val view = banners.create("b1", AdViewPosition.TopLeft)
        banners.setPlacement("b1", "home")
        banners.setExtraParameterForKey("b1", "key", "value")
        banners.setLocalExtraParameterForKey("b1", "local", 3)
        banners.setCustomData("b1", "data")
        // Placement, extra, local extra and custom data all end up in the MaxAdView's parameters.
        assertEquals(mapOf("placement" to "home", "key" to "value", "local" to 3, "customData" to "data"), view.maxView().parameters)
        banners.setWidth("b1", 300.9f)
        banners.setWidth("b1", -1f)
        // 300.9 is truncated to 300 dp, and the negative width leaves it unchanged.
        assertEquals(dpToPx(activity, 300), view.layoutParams.width)
        // A 400 dp wide banner gets an adaptive height of 60.
        assertEquals(60.0, banners.getAdaptiveBannerHeight(400.0), 0.0)
        banners.setBackgroundColor("b1", "#FF0000")
        banners.setBackgroundColor("b1", "not-a-colour")
        // The invalid colour is logged and the red background stays.
        assertEquals(Color.RED, (view.background as ColorDrawable).color)
        // An unknown id only logs that no banner was found.
        banners.setPlacement("unknown", "home")

        val mrecs = UnityBanners(activity, isMrec = true)
        mrecs.setWidth("m1", 300f)
        mrecs.setBackgroundColor("m1", "#FF0000")
        // MRECs refuse the banner-only settings; the height call returns 0.0.
        assertEquals(0.0, mrecs.getAdaptiveBannerHeight(320.0), 0.0)
        assertTrue(logs().containsAll(listOf(
            "Invalid hex color code for BANNER: not-a-colour: Unknown color",
            "setPlacement called but BANNER not found for adUnitId: unknown",
            "setWidth is only supported for banner ads",
            "setBackgroundColor is only supported for banner ads",
            "getAdaptiveBannerHeight is only supported for banner ads",
        )))
    }

    @Test
    fun positionNamesMatchExactly() {
        assertEquals(AdViewPosition.TopCenter, AdViewPosition.fromString("TopCenter"))
        // Matching is case-sensitive; a wrong name throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { AdViewPosition.fromString("topcenter") }
    }
}
