/*
 * Places banner or MREC ad views for a Unity host inside a full-screen overlay layered over the
 * activity's content. Ad views are cached per ad unit id. createAdView fetches or builds a view,
 * loads it, and places it in the overlay either by a named position (gravity) or by dp coordinates
 * (margins). A shared set of ad unit ids with auto-refresh switched off is consulted by create,
 * show and load, so a pause survives hiding, showing and re-creation. View changes are posted to
 * the UI thread, while several methods read the map and set on the calling thread.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance handles a single format: isMrec fixes whether every view it creates is an MREC or a
 * banner, and which size rules apply.
 */
internal class UnityBanners(private val activity: Activity, private val isMrec: Boolean) {

    companion object {
        private const val TAG = "UnityBanners"
    }

    enum class AdViewPosition {
        TopLeft, TopCenter, TopRight, CenterLeft, Centered, CenterRight, BottomLeft, BottomCenter, BottomRight;

        companion object {
            /**
             * Matching is exact and case-sensitive against the enum names, so "topcenter" throws
             * IllegalStateException while "TopCenter" resolves.
             */
            fun fromString(value: String): AdViewPosition {
                return AdViewPosition.entries.firstOrNull { it.name == value }
                    ?: throw IllegalStateException("Invalid AdViewPosition: $value")
            }
        }
    }

    /**
     * Keyed by ad unit id. An entry lives until destroy, so repeated createAdView calls for the
     * same id reuse the same view.
     */
    private val adsMap = ConcurrentHashMap<String, GarsavanAdView>()
    /**
     * Ids may be added before any view exists for them. The pause is then applied when
     * createAdView later builds or reuses the view.
     */
    private val disabledAutoRefreshAdUnitIds = ConcurrentHashMap.newKeySet<String>()
    private val adFormatName = if (isMrec) "MREC" else "BANNER"

    /**
     * Starts GONE and not clickable, so the empty overlay stays out of the way until the first
     * createAdView makes it visible.
     */
    private val rootView by lazy {
        FrameLayout(activity).apply {
            setVisibility(View.GONE)
            setClickable(false)
        }
    }

    init {
        activity.runOnUiThread {
            // The MATCH_PARENT overlay covers the whole content area, so gravity and margins
            // computed below are relative to that area.
            activity.addContentView(rootView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))
        }
    }

    /**
     * Places the ad by a named anchor.
     */
    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        GarsavanLogger.info(TAG, "createAdView called with position: $position")

        // Loads on every call, including when an existing view is reused.
        adView.load()
        // Applies a pause recorded by stopAutoRefresh, so a paused id stays paused after this
        // load.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }

        activity.runOnUiThread {
            // The overlay holds one ad view at a time. A previously placed view is detached here
            // but stays in adsMap, and show cannot re-attach it; only another createAdView can.
            rootView.removeAllViews()
            rootView.setVisibility(View.VISIBLE)
            rootView.addView(adView, createLayoutParams(position))
        }
    }

    /**
     * Same flow as the positioned overload, but the view is placed by dp offsets from the
     * overlay's top-start corner.
     */
    fun createAdView(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        GarsavanLogger.info(TAG, "createAdView called with coordinates: x=$xCoordinate, y=$yCoordinate")

        adView.load()
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }

        activity.runOnUiThread {
            rootView.removeAllViews()
            rootView.setVisibility(View.VISIBLE)
            rootView.addView(adView, createLayoutParams(xCoordinate, yCoordinate))
        }
    }

    private fun retrieveOrCreateAdView(adUnitId: String, callback: GarsavanAdsAdViewCallback): GarsavanAdView {
        // The listener and transparent background are set only when the view is first built. A
        // different callback passed on a later call for the same id is ignored.
        return adsMap.getOrPut(adUnitId) {
            val adView = if (isMrec) {
                GarsavanSdk.ads.createMrecAdView(adUnitId)
            } else {
                GarsavanSdk.ads.createBannerAdView(adUnitId)
            }

            adView.setListener(callback)
            adView.setBackgroundColor(Color.TRANSPARENT)
            adView
        }
    }

    // Returns dimensions in dp (density-independent pixels)
    private fun getAdSizeDp(): Pair<Int, Int> {
        return if (isMrec) {
            // MRECs have a fixed dp size
            val mrecSize = MaxAdFormat.MREC.size
            Pair(mrecSize.width, mrecSize.height)
        } else {
            // Banner ads use adaptive sizing based on the visible window width (returns dp size)
            val displayFrame = Rect()
            // The visible display frame excludes areas covered by system decorations, so the
            // adaptive width follows the usable window. For example, 1080 px at density 2.625
            // gives about 411 dp.
            activity.window.decorView.getWindowVisibleDisplayFrame(displayFrame)
            val adaptiveWidth = AppLovinSdkUtils.pxToDp(activity, displayFrame.width())
            val adaptiveHeight = MaxAdFormat.BANNER.getAdaptiveSize(adaptiveWidth, activity).height
            Pair(adaptiveWidth, adaptiveHeight)
        }
    }

    // Converts dp-based ad size to pixel-based layout params for Android layout system
    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        // START and END follow layout direction, so in a right-to-left layout TopLeft sits at the
        // top right.
        val (widthDp, heightDp) = getAdSizeDp()
        GarsavanLogger.info(TAG, "$adFormatName size: ${widthDp}x${heightDp} dp")
        val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDp)
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)

        return FrameLayout.LayoutParams(widthPx, heightPx).apply {
            gravity = when (position) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
                AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
            }
        }
    }

    // Converts dp coordinates and dimensions to pixels for Android layout system
    private fun createLayoutParams(xCoordinate: Double, yCoordinate: Double): FrameLayout.LayoutParams {
        val (adWidthDp, adHeightDp) = getAdSizeDp()
        val adWidthPx = AppLovinSdkUtils.dpToPx(activity, adWidthDp)
        val adHeightPx = AppLovinSdkUtils.dpToPx(activity, adHeightDp)

        // Convert coordinates from dp to pixels
        val xCoordinatePx = AppLovinSdkUtils.dpToPx(activity, xCoordinate.toInt())
        val yCoordinatePx = AppLovinSdkUtils.dpToPx(activity, yCoordinate.toInt())

        GarsavanLogger.info(TAG, "$adFormatName size (coords): ${adWidthDp} x ${adHeightDp} dp at ($xCoordinate, $yCoordinate) dp")

        return FrameLayout.LayoutParams(adWidthPx, adHeightPx).apply {
            // TOP or START anchors the view to the top-start corner, so the margins act as x and y
            // offsets from it.
            gravity = Gravity.TOP or Gravity.START
            marginStart = xCoordinatePx
            topMargin = yCoordinatePx
        }
    }

    /**
     * Only changes visibility of a view already attached to the overlay. Refresh restarts unless
     * the id was paused via stopAutoRefresh.
     */
    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView != null) {
                adView.setVisibility(View.VISIBLE)

                if (disabledAutoRefreshAdUnitIds.contains(adUnitId).not()) {
                    adView.startAutoRefresh()
                }
            } else {
                GarsavanLogger.warn(TAG, "Show called but $adFormatName not found for adUnitId: $adUnitId")
            }
        }
    }

    /**
     * Stops refresh regardless of the paused set. The set is left unchanged, so the next show
     * decides whether refresh resumes.
     */
    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView != null) {
                adView.setVisibility(View.GONE)
                adView.stopAutoRefresh()
            } else {
                GarsavanLogger.warn(TAG, "Hide called but $adFormatName not found for adUnitId: $adUnitId")
            }
        }
    }

    /**
     * A manual load is allowed only while auto-refresh is paused for this id. Otherwise it warns
     * and returns without loading.
     */
    fun load(adUnitId: String) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        if (disabledAutoRefreshAdUnitIds.contains(adUnitId).not()) {
            // The warning depends on visibility: a GONE view means it is hidden, and refresh
            // resumes on show.
            if (adView.visibility != View.GONE) {
                GarsavanLogger.warn(TAG, "You must stop auto-refresh if you want to manually load ads.")
            } else {
                GarsavanLogger.warn(TAG, "Auto-refresh will resume when the ad is shown. You should only call load() if you explicitly pause auto-refresh.")
            }
            return
        }

        adView.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        // Clearing the id even when no view exists means a later createAdView will not pause it.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)

        adsMap[adUnitId]?.startAutoRefresh() ?: run {
            GarsavanLogger.warn(TAG, "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun stopAutoRefresh(adUnitId: String) {
        // Recorded first, so the pause takes effect even if the view is created later.
        disabledAutoRefreshAdUnitIds.add(adUnitId)

        adsMap[adUnitId]?.stopAutoRefresh() ?: run {
            GarsavanLogger.warn(TAG, "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setPlacement(adUnitId: String, placement: String?) {
        // This and the setters below only forward to an existing view. For unknown ids they warn
        // and do nothing; null values are passed through unchanged.
        adsMap[adUnitId]?.setPlacement(placement) ?: run {
            GarsavanLogger.warn(TAG, "setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) {
        adsMap[adUnitId]?.setExtraParameterForKey(key, value) ?: run {
            GarsavanLogger.warn(TAG, "setExtraParameterForKey called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) {
        adsMap[adUnitId]?.setLocalExtraParameterForKey(key, value) ?: run {
            GarsavanLogger.warn(TAG, "setLocalExtraParameterForKey called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setCustomData(adUnitId: String, value: String?) {
        adsMap[adUnitId]?.setCustomData(value) ?: run {
            GarsavanLogger.warn(TAG, "setCustomData called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun destroy(adUnitId: String) {
        // All cleanup, including map and set removal, runs on the UI thread. The overlay is hidden
        // once it has no children, and the view is destroyed only after being detached.
        activity.runOnUiThread {
            disabledAutoRefreshAdUnitIds.remove(adUnitId)

            val adView = adsMap.remove(adUnitId)
            if (adView != null) {
                rootView.removeView(adView)
                if (rootView.childCount == 0) {
                    rootView.setVisibility(View.GONE)
                }
                adView.destroy()
            }
        }
    }

    /**
     * Changes width only; the next createAdView replaces these layout params and discards the
     * override.
     */
    fun setWidth(adUnitId: String, widthDp: Float) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setWidth is only supported for banner ads")
            return
        }

        // The id lookup and width check run on the calling thread, before anything is posted.
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        if (widthDp <= 0) {
            GarsavanLogger.info(TAG, "setWidth called with non-positive width ($widthDp) for adUnitId: $adUnitId, ignoring")
            return
        }

        activity.runOnUiThread {
            val currentLayoutParams = adView.layoutParams
            // Existing FrameLayout params keep their height, gravity and margins. Otherwise new
            // params with wrap-content height are used. A width of 320.9 truncates to 320 dp.
            val newLayoutParams = (currentLayoutParams as? FrameLayout.LayoutParams)?.apply {
                this.width = AppLovinSdkUtils.dpToPx(activity, widthDp.toInt())
            } ?: FrameLayout.LayoutParams(
                AppLovinSdkUtils.dpToPx(activity, widthDp.toInt()),
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            adView.layoutParams = newLayoutParams
            GarsavanLogger.info(TAG, "Override banner width for adUnitId: $adUnitId to ${widthDp.toInt()}dp")
        }
    }

    /**
     * Returns 0.0 for MREC instances or non-positive widths. The width is truncated, so 320.9 is
     * measured as 320 dp.
     */
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight is only supported for banner ads")
            return 0.0
        }

        if (widthDp <= 0) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight called with non-positive width ($widthDp), returning 0")
            return 0.0
        }

        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), activity).height.toDouble()
    }

    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setBackgroundColor is only supported for banner ads")
            return
        }

        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Replaces the transparent default set at creation. An unparseable code is logged and the
        // method returns without changing the view.
        val colorInt = try {
            Color.parseColor(hexColorCode)
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error(TAG, "Invalid hex color code for $adFormatName: $hexColorCode", e, false)
            return
        }

        activity.runOnUiThread {
            adView.setBackgroundColor(colorInt)
        }
    }
}
