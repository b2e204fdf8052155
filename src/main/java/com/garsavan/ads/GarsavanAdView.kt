package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

/** A banner or MREC view that the host places in its layout. */
abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    abstract fun load()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    abstract fun setListener(listener: GarsavanAdsAdViewCallback?)
    abstract fun setPlacement(placement: String?)
    abstract fun setExtraParameterForKey(key: String, value: String?)
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    abstract fun setCustomData(value: String?)
    abstract fun destroy()
}
