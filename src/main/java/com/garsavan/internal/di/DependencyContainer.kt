/*
 * Builds and holds, as one process-wide object, the SDK's shared services: storage, sessions,
 * event upload, device info, analytics and, when mediation info is supplied, the whole ad stack.
 * init must run before any lateinit property is read, because reading one earlier throws
 * UninitializedPropertyAccessException. Data flows from storage into the session manager and
 * device info, from the events client into the event repository, and from there to analytics and
 * both ad loaders. The config repository feeds ad rules, instance operations and the fullscreen
 * adapter. Lazy members are created on first read, and several of them need context to be set
 * first.
 */
package com.garsavan.internal.di

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.applovin.AdInstanceOperations
import com.garsavan.ads.internal.adapter.applovin.AdInstanceOperationsImpl
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.applovin.HoldoutLoadingStrategyImpl
import com.garsavan.ads.internal.adapter.applovin.ParallelLoadingStrategyImpl
import com.garsavan.ads.internal.adapter.applovin.SequentialLoadingStrategyImpl
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The context field holds the application context rather than the one passed to init, so this
 * long-lived object does not keep an Activity alive through it.
 */
@SuppressLint("StaticFieldLeak")
object DependencyContainer {
    private const val TAG = "DependencyContainer"

    /**
     * Supplies the current Activity used for showing ads; may be null.
     */
    var currentActivityProvider: (() -> Activity)? = null

    /**
     * These lateinit fields are assigned only inside init and have private setters, so outside
     * code can read them but not replace them.
     */
    lateinit var context: Context
        private set
    lateinit var storage: LocalStorage
        private set
    lateinit var eventsApiClient: EventsApiClient
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set
    /**
     * Derived from config.appId through ProdOrDevEnvironment.PROD and shared by the events client
     * and the config client.
     */
    lateinit var baseEndpoint: String
        private set

    lateinit var eventRepository: EventRepository
        private set
    /**
     * Unlike its neighbours this property has a public setter, so code outside can swap the
     * analytics implementation after init.
     */
    lateinit var analytics: GarsavanAnalytics

    // ── GarsavanAds infrastructure ─────────────────────────────────────────────
    lateinit var configApiClient: ConfigApiClient
        private set
    /**
     * The ad fields from here down are assigned only when init receives non-null mediationInfo;
     * otherwise they stay uninitialized and reading them throws.
     */
    lateinit var configRepository: ConfigRepository
        private set
    lateinit var applovinFunctions: GarsavanApplovinFunctions
    lateinit var adRules: AdRules
        private set
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set
    lateinit var garsavanAds: GarsavanAdsInternal

    /**
     * Set to true at the very start of init, so a second call returns immediately even with a
     * different config, and a call after a failed init also returns early.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; the scope runs
     * on the io dispatcher from DispatcherProvider.
     */
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /**
     * A separate scope for ad work, so ad coroutines and core SDK coroutines do not share a parent
     * job.
     */
    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        // First read happens in init when EventsApiClient is built, which ties the observer to the
        // process lifecycle from then on.
        ApplicationLifecycleObserver(sdkScope, ProcessLifecycleOwner.get().lifecycle)
    }
    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }
    /**
     * Resolved again on every read from context, so it is usable only after init has set context.
     */
    val applovinSdk: AppLovinSdk
        get() = AppLovinSdk.getInstance(context)
    /**
     * Captures whatever applovinSdk returns at first access and reuses that instance afterwards.
     */
    val applovinInitializer: ApplovinInitializer by lazy {
        ApplovinInitializer(applovinSdk)
    }
    val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }
    val privacySettings: GarsavanPrivacySettings by lazy { PrivacySettings() }

    @Synchronized
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
    ) {
        if (isInitialized.getAndSet(true)) return

        // Later constructors in init still receive the caller's context parameter, while only this
        // field holds the application context.
        this.context = context.applicationContext
        this.baseEndpoint = ProdOrDevEnvironment.PROD.provide(config.appId)
        this.connectivityMonitor = ConnectivityMonitor(this.context)

        // If the persistent store throws on construction, storage falls back to memory, so stored
        // data then lasts only for the life of the process.
        val localStorage: LocalStorage =
            try {
                LocalStorageImpl(context)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
                InMemoryLocalStorage()
            }
        this.storage = localStorage

        // The fallback uses a fresh in-memory store rather than the shared storage, so session
        // state is then kept apart from the storage field.
        this.sessionManager =
            try {
                SessionManager(
                    storage = storage,
                    timeProvider = timeProvider,
                )
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
                SessionManager(
                    storage = InMemoryLocalStorage(),
                    timeProvider = timeProvider,
                )
            }

        // Reading applicationLifecycleObserver here creates that lazy observer for the first time.
        this.eventsApiClient =
            EventsApiClient(
                sdkScope = sdkScope,
                apiKey = config.apiKey,
                baseEndpoint = baseEndpoint,
                timeProvider = timeProvider,
                lifecycleObserver = applicationLifecycleObserver,
                storage = storage,
                connectivityMonitor = connectivityMonitor,
            )

        // The GAID lookup is wrapped in a cache that works in sdkScope, so repeated reads do not
        // query the underlying provider each time.
        this.deviceInfoProvider =
            DeviceInfoProvider(
                context = context,
                sessionManager = sessionManager,
                gaidProvider = CachedGaidProvider(DefaultGaidProvider(context), sdkScope),
            )

        // The single event sink used by analytics and by both ad loaders below.
        this.eventRepository =
            EventRepository(
                apiClient = eventsApiClient,
                appId = config.appId,
                timeProvider = timeProvider,
                internalUserId = config.internalUserId,
                sdkVersion = "2.2.6",
                deviceInfoProvider = deviceInfoProvider,
            )

        analytics = AnalyticsImpl(sdkScope = sdkScope, eventRepository = eventRepository)

        // ── GarsavanAds wiring (only when mediation info is provided) ──────────
        if (mediationInfo != null) {
            configApiClient =
                ConfigApiClient(
                    apiKey = config.apiKey,
                    appId = config.appId,
                    baseEndpoint = baseEndpoint,
                )
            // Time zone and locale are captured once at init, so later device changes are not seen
            // by this repository.
            configRepository =
                ConfigRepositoryImpl(
                    apiClient = configApiClient,
                    internalUserId = config.internalUserId,
                    sdkVersion = "2.2.6",
                    timeZone = TimeZone.getDefault(),
                    locale = Locale.getDefault(),
                )

            // The lambda reads currentActivityProvider on each call, so an Activity provider
            // assigned after init is still used, and a call yields null while none is set.
            applovinFunctions =
                ApplovinFunctions(
                    context = context,
                    applovinSdk = applovinSdk,
                    mediationInfo = mediationInfo,
                    currentActivityProvider = { currentActivityProvider?.invoke() },
                )

            // The ad-formats lambda asks configRepository on each call, so rule checks see the
            // latest fetched formats.
            adRules =
                AdRulesImpl(
                    timeProvider = timeProvider,
                    adFormatsProvider = { configRepository.getAdFormats() },
                )

            // One instance is shared by the adapter and both loaders, so all of them use the same
            // ID generator and fallback flag; the flag is re-read from configRepository whenever
            // the provider runs.
            val adInstanceOperations: AdInstanceOperations =
                AdInstanceOperationsImpl(
                    uniqueIdGenerator = uniqueIdGenerator,
                    rewardedInterstitialFallbackEnabledProvider = {
                        configRepository.rewardedInterstitialFallbackEnabled
                    },
                )

            // Receives all three loading strategies, built on adsScope where they take a scope,
            // and is shared by both loaders and garsavanAds.
            fullscreenAdapter =
                FullscreenAdapterImpl(
                    sdkScope = adsScope,
                    adFormatsProvider = configRepository,
                    adInstanceOperations = adInstanceOperations,
                    sequentialLoadingStrategy = SequentialLoadingStrategyImpl(adsScope),
                    parallelLoadingStrategy = ParallelLoadingStrategyImpl(adsScope),
                    holdoutLoadingStrategy = HoldoutLoadingStrategyImpl(),
                )

            // The two loaders differ only in fullscreenAdType; the country code is read from
            // applovinInitializer on each call rather than once here.
            interstitialAdLoader =
                FullscreenAdLoader(
                    sdkScope = adsScope,
                    eventRepository = eventRepository,
                    fullscreenAdapter = fullscreenAdapter,
                    adInstanceOperations = adInstanceOperations,
                    fullscreenAdType = GarsavanAdFormatType.INTER,
                    uniqueIdGenerator = uniqueIdGenerator,
                    getCountryCode = { applovinInitializer.countryCode },
                )

            rewardedAdLoader =
                FullscreenAdLoader(
                    sdkScope = adsScope,
                    eventRepository = eventRepository,
                    fullscreenAdapter = fullscreenAdapter,
                    adInstanceOperations = adInstanceOperations,
                    fullscreenAdType = GarsavanAdFormatType.REWARD,
                    uniqueIdGenerator = uniqueIdGenerator,
                    getCountryCode = { applovinInitializer.countryCode },
                )

            // Receives every ad component built above plus the event repository, and runs its work
            // in adsScope.
            garsavanAds =
                GarsavanAdsImpl(
                    context = context,
                    Max = applovinFunctions,
                    scope = adsScope,
                    eventRepository = eventRepository,
                    applovinInitializer = applovinInitializer,
                    adRules = adRules,
                    fullscreenAdapter = fullscreenAdapter,
                    interstitialAdLoader = interstitialAdLoader,
                    rewardedAdLoader = rewardedAdLoader,
                    uniqueIdGenerator = uniqueIdGenerator,
                    configRepository = configRepository,
                    mediationInfo = mediationInfo,
                )
        }
    }
}
