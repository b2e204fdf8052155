/*
 * Process-wide holder of SDK dependencies. The context, both repositories and adRules must be
 * assigned before their first read, or lateinit throws. The id generator and time provider are
 * built once on first use, and applovinSdk looks up its instance from context on every access.
 */
package com.garsavan.ads.service_locator

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdRules
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.ads.service.SystemTimeProvider
import com.garsavan.ads.service.TimeProvider

internal object SdkServiceLocator {
    lateinit var context: Context

    lateinit var configRepository: ConfigRepository

    lateinit var eventsRepository: EventsRepository

    lateinit var adRules: AdRules

    val requestIdGenerator: RequestIdGenerator by lazy {
        RequestIdGenerator()
    }

    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }

    val applovinSdk: AppLovinSdk get() = AppLovinSdk.getInstance(context)
}
