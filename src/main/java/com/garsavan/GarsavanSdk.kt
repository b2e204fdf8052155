package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The SDK's start. The host calls init once; with mediation info it then fetches the config and
 * starts the ads stack, and the returned Job completes when that is done.
 */
object GarsavanSdk {
    private val isStarted = AtomicBoolean(false)

    /** The ads API; built by init when mediation info is given. */
    @JvmStatic
    val ads: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo? = null): Job {
        // A second call, or a call without mediation info, has nothing to wait for.
        if (isStarted.getAndSet(true)) return Job().apply { complete() }
        DependencyContainer.init(context, config, mediationInfo)
        if (mediationInfo == null) return Job().apply { complete() }
        return DependencyContainer.sdkScope.launch {
            val configResult = DependencyContainer.configRepository.fetchConfig()
            DependencyContainer.garsavanAds.init(configResult, config.internalUserId).join()
        }
    }
}
