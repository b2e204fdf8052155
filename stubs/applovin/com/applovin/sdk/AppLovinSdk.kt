/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk), which is not served here: only the members
 * that the library calls. initialize reports the SDK initialized, on the main looper, with the
 * device locale's country code.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        postToMain { listener.onSdkInitialized(AppLovinSdkConfiguration(Locale.getDefault().country)) }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        const val VERSION = "13.3.1"
        private val instance = AppLovinSdk()

        /** The application context, which the stand-in's views are made with. */
        internal lateinit var context: Context

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk {
            this.context = context.applicationContext
            return instance
        }
    }
}

class AppLovinSdkSettings {
    var userIdentifier: String? = null
}

class AppLovinSdkConfiguration internal constructor(val countryCode: String)

class AppLovinSdkInitializationConfiguration private constructor(val sdkKey: String, val adUnitIds: List<String>) {
    class Builder internal constructor(private val sdkKey: String) {
        private var adUnitIds = emptyList<String>()

        fun setAdUnitIds(adUnitIds: List<String>) = apply { this.adUnitIds = adUnitIds }

        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, adUnitIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String) = Builder(sdkKey)
    }
}

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = Math.round(px / context.resources.displayMetrics.density)

    class Size(val width: Int, val height: Int)
}

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** Every ad unit fills but those that the system property applovin.standin.nofill lists. */
internal fun fills(adUnitId: String) = adUnitId !in System.getProperty("applovin.standin.nofill").orEmpty().split(",")
