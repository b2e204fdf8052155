/*
 * Coordinates interstitial, rewarded, banner and MREC ads on top of AppLovin MAX, and splits every
 * call by whether the current user group is holdout or trial. init starts the AppLovin SDK on the
 * shared coroutine scope and, when configuration arrived, initializes the interstitial and
 * rewarded loaders with the country code read afterwards. Every later load, readiness check and
 * show first confirms that the SDK reports itself initialized and fails fast otherwise. Loads run
 * as coroutines whose single LoadEvent is posted to the caller through a Handler obtained at call
 * time. Shows turn the adapter's ShowEvent flow into posted callbacks plus analytics tracking.
 * Holdout users pass their own ad unit ID through and share one lazily generated session request
 * ID.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.isHoldout
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

/** Core Garsavan Ads implementation responsible for ad orchestration.
 *
 * This class manages:
 * - Ad loading and caching for interstitial and rewarded formats
 * - Ad display coordination through AppLovin MAX
 * - Event tracking and analytics reporting
 * - Ad capping and frequency control
 * - User group targeting (trial vs holdout)
 */
internal class GarsavanAdsImpl(
    private val context: Context,
    override val Max: GarsavanApplovinFunctions,
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val applovinInitializer: ApplovinInitializer,
    private val adRules: AdRules,
    private val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
) : GarsavanAdsInternal {
    /**
     * Holds the most recent interstitial load coroutine. loadInterstitial reads isActive on it to
     * drop a trial request while one is still running, and every accepted load, holdout or trial,
     * overwrites it.
     */
    var interstitialLoadJob: Job? = null
    /**
     * Same role as interstitialLoadJob, but read and written only by loadRewarded.
     */
    var rewardedLoadJob: Job? = null

    /**
     * Generated once on first access and then reused for the life of this instance by every
     * holdout load and every banner or MREC tracker, so all of them report the same request ID.
     * The lazy delegate's default synchronized mode means concurrent first reads still produce a
     * single ID.
     */
    private val requestIdForHoldoutOrBanner by lazy {
        val requestId = uniqueIdGenerator()
        GarsavanLogger.info(TAG, "Generating session request id for holdout/banner: $requestId")
        requestId
    }

    /**
     * Returns the launched Job so callers can wait for initialization. initializeSdk is awaited
     * with no ad unit IDs before countryCode is read. When configResult is a failure, only the SDK
     * start happens and neither loader is initialized.
     */
    override fun init(configResult: Result<InitResponse>, userId: String): Job {
        return scope.launch {
            applovinInitializer.initializeSdk(
                initialAdUnitIds = emptyList(),
                mediationApplovinKey = mediationInfo.key,
                userId = userId,
            )
            val countryCode = applovinInitializer.countryCode
            // Each loader gets the same init response and country code, plus the config-repository
            // update function for its own format: updateInterstitialConfig for interstitial and
            // updateRewardedConfig for rewarded.
            if (configResult.isSuccess) {
                val adLoaderJobs = listOf(
                    interstitialAdLoader.init(
                        initResponse = configResult.getOrThrow(),
                        countryCode = countryCode!!,
                        updateConfig = configRepository::updateInterstitialConfig,
                    ),
                    rewardedAdLoader.init(
                        initResponse = configResult.getOrThrow(),
                        countryCode = countryCode,
                        updateConfig = configRepository::updateRewardedConfig,
                    ),
                )
                // The returned Job completes once both loaders hold their config.
                adLoaderJobs.joinAll()
            }
        }
    }

    /**
     * Synchronized on this instance like the load methods, so creating a view cannot interleave
     * with a load on another thread.
     */
    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.BANNER
        
        // Initialization, holdout status and country code are passed as lambdas, so each is read
        // when an event is tracked rather than when the view is created. Only the request ID is
        // fixed here, and it is the shared session ID rather than a per-view one.
        val eventsTracker = AdViewEventTracker(
            eventRepository,
            scope,
            requestId = requestIdForHoldoutOrBanner,
            isGarsavanInitialized = ::isGarsavanInitialized,
            isHoldout = { isHoldout(getUserGroup()) },
            adFormatType = adFormatType,
            countryCode = { applovinInitializer.countryCode },
        )
        
        // isBanner = true must agree with MaxAdFormat.BANNER in the factory. The factory receives
        // the ad unit ID and view configuration that ApplovinAdView passes in, and builds the MAX
        // view from them.
        return ApplovinAdView(
            context = context,
            adUnitId = adUnitId,
            adFormatType = adFormatType,
            isBanner = true,
            eventsTracker = eventsTracker,
            uniqueIdGenerator = uniqueIdGenerator,
            adViewFactory = { adUnitIdInternal, adViewConfiguration ->
                MaxAdView(adUnitIdInternal, MaxAdFormat.BANNER, adViewConfiguration)
            },
        )
    }

    /**
     * Same construction as createBannerAdView, except for the MREC format type, isBanner = false
     * and MaxAdFormat.MREC.
     */
    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.MREC
        
        val eventsTracker = AdViewEventTracker(
            eventRepository,
            scope,
            requestId = requestIdForHoldoutOrBanner,
            isGarsavanInitialized = ::isGarsavanInitialized,
            isHoldout = { isHoldout(getUserGroup()) },
            adFormatType = adFormatType,
            countryCode = { applovinInitializer.countryCode },
        )
        
        return ApplovinAdView(
            context = context,
            adUnitId = adUnitId,
            adFormatType = adFormatType,
            isBanner = false,
            eventsTracker = eventsTracker,
            uniqueIdGenerator = uniqueIdGenerator,
            adViewFactory = { adUnitIdInternal, adViewConfiguration ->
                MaxAdView(adUnitIdInternal, MaxAdFormat.MREC, adViewConfiguration)
            },
        )
    }

    /** Loads an interstitial ad for the specified ad unit.
     *
     * This method initiates interstitial ad loading and notifies the provided callback
     * when the load succeeds or fails. For trial users only one interstitial load
     * operation can be active at a time.
     *
     * @param adUnitId The ad unit identifier for the interstitial ad
     * @param callback Callback to handle load success/failure events
     */
    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.INTER
        // The user group is read once per call, so the error report, the duplicate check and the
        // chosen load path all use the same decision even if the group changes while the load
        // runs.
        val userGroup = getUserGroup()
        val isHoldout = isHoldout(userGroup)
        
        GarsavanLogger.info(TAG, "loadInterstitial called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")

        // Passing trackSequentialCall means a load rejected because the SDK is not initialized is
        // reported through that tracker. The caller's callback then fires directly on the calling
        // thread, not through a Handler.
        val errorMessage = checkAndHandleApplovinInitializationError(
            adFormatType,
            isHoldout,
            trackSequentialCall = eventRepository::trackSequentialCall,
        )

        // holdoutAdUnitId echoes the caller's ad unit ID only for holdout users; for trial users
        // it stays null.
        if (errorMessage != null) {
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $errorMessage")
            // Return error to caller
            callback.onAdLoadFailed(
                GarsavanAdError(
                    message = errorMessage,
                    holdoutAdUnitId = if (isHoldout) adUnitId else null,
                ),
            )
            return
        }
        // Because SEQUENTIAL_LOADING_ENABLED is false, a trial request arriving while
        // interstitialLoadJob is active is dropped with no callback at all. That job may belong to
        // an earlier trial or holdout load. Holdout requests always go through and replace
        // interstitialLoadJob.
        if (isHoldout.not() && SEQUENTIAL_LOADING_ENABLED.not() && true == interstitialLoadJob?.isActive) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            // Ignore the request if one is already active
            return
        }
        // The handler is obtained before the coroutine starts, so the result is posted through a
        // handler taken on the caller's side rather than inside the scope's dispatcher.
        val handler = AndroidHandler.createHandler()
        interstitialLoadJob = scope.launch {
            // Holdout users load the exact ad unit they asked for under the shared session ID.
            // Trial users go through loadGarsavan with the format and the ad unit ID.
            val result = if (isHoldout) {
                interstitialAdLoader.loadHoldout(
                    adUnitId = adUnitId,
                    sessionRequestId = requestIdForHoldoutOrBanner,
                )
            } else {
                interstitialAdLoader.loadGarsavan(adFormatType, adUnitId)
            }

            // Both paths produce one LoadEvent, and handleLoadEvent turns it into exactly one
            // posted callback.
            handleLoadEvent(
                loadEvent = result,
                handler = handler,
                callback = callback,
            )
        }
    }

    companion object {
        /**
         * Because this is a compile-time false constant, the in-progress checks in
         * loadInterstitial and loadRewarded apply to every trial request.
         */
        private const val SEQUENTIAL_LOADING_ENABLED = false
        /**
         * Log tag shared by every message from this class.
         */
        private const val TAG = "GarsavanAds"
    }

    /** Shows a loaded interstitial ad to the user.
     *
     * This method displays the interstitial ad and notifies the callback
     * of various ad lifecycle events (shown, clicked, hidden, failed).
     *
     * @param activity The Activity context for displaying the ad
     * @param adUnitId The ad unit identifier
     * @param callback Callback to handle show events
     */
    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        // Show methods are not synchronized. The handler for callbacks is taken here, and the
        // shared showAd path does the validation, display and event handling.
        val handler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, handler, adUnitId, placementId, customData, callback)
    }

    /** Checks if an interstitial ad is ready to be shown.
     *
     * This method verifies that an interstitial ad has been loaded and is available
     * for display. It also checks ad capping rules before allowing the check.
     *
     * @return true if an interstitial ad is loaded and ready to show, false otherwise
     */
    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.INTER
        val userGroup = getUserGroup()
        val isHoldout = isHoldout(userGroup)
        
        // No tracker is passed, so a readiness check against an uninitialized SDK returns false
        // without recording anything.
        val errorMessage = checkAndHandleApplovinInitializationError(adFormatType, isHoldout)

        if (errorMessage != null) {
            return false
        }
        // Capping is checked before the adapter is asked, so a capped format reports not ready
        // even when an ad is loaded. showAd applies the same rule.
        if (adRules.canShowAd(adFormatType, isHoldout).not()) {
            GarsavanLogger.info(TAG, "$adFormatType ad cannot be shown due to rate limiting")
            return false
        }
        // takeIf passes the ad unit ID only for holdout users, so a trial call with any ID becomes
        // isAdReady(INTER, null) and the adapter checks by format alone.
        return fullscreenAdapter.isAdReady(adFormatType, adUnitId.takeIf { isHoldout })
    }

    /**
     * Unlike the readiness check, the caller's adUnitId is forwarded here for holdout and trial
     * users alike, with no initialization or capping check.
     */
    override fun setInterstitialExtraParameter(
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        fullscreenAdapter.setAdExtraParameter(
            GarsavanAdFormatType.INTER,
            adUnitId,
            key,
            value,
        )
    }

    /**
     * Same forwarding as setInterstitialExtraParameter, but the value may be any object rather
     * than a string.
     */
    override fun setInterstitialLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        fullscreenAdapter.setAdLocalExtraParameter(
            GarsavanAdFormatType.INTER,
            adUnitId,
            key,
            value,
        )
    }

    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        // Follows the guard sequence of loadInterstitial before launching. The steps are: group
        // snapshot, initialization check with sequential-call tracking, then dropping trial
        // requests while rewardedLoadJob is active.
        val adFormatType = GarsavanAdFormatType.REWARD
        val userGroup = getUserGroup()
        val isHoldout = isHoldout(userGroup)
        
        GarsavanLogger.info(TAG, "loadRewarded called for adUnitId=$adUnitId, userGroup=${if (isHoldout) "HOLDOUT" else "TRIAL"}")
        
        val errorMessage = checkAndHandleApplovinInitializationError(
            adFormatType,
            isHoldout,
            trackSequentialCall = eventRepository::trackSequentialCall,
        )

        if (errorMessage != null) {
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $errorMessage")
            // Return error to caller
            callback.onAdLoadFailed(
                GarsavanAdError(
                    message = errorMessage,
                    holdoutAdUnitId = if (isHoldout) adUnitId else null,
                ),
            )
            return
        }
        if (isHoldout.not() && SEQUENTIAL_LOADING_ENABLED.not() && true == rewardedLoadJob?.isActive) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            // Ignore the request if one is already active
            return
        }
        
        val handler = AndroidHandler.createHandler()
        rewardedLoadJob = scope.launch {
            // The fallback flag is read inside the coroutine, so the value at launch decides the
            // strategy. Holdout users ignore it entirely.
            val fallbackEnabled = configRepository.rewardedInterstitialFallbackEnabled
            val userTypeLog = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
            val fallbackLog = if (isHoldout.not() && fallbackEnabled) " with interstitial fallback enabled" else ""
            
            GarsavanLogger.debug(TAG, "Starting $adFormatType load for $userTypeLog$fallbackLog")
            
            val result = if (isHoldout) {
                // For holdout users, load only the specified ad format
                rewardedAdLoader.loadHoldout(
                    adUnitId = adUnitId,
                    sessionRequestId = requestIdForHoldoutOrBanner,
                )
            } else {
                // For trial users, check if interstitial fallback is enabled
                if (fallbackEnabled) {
                    // With fallback enabled, a rewarded load and an interstitial load race, and
                    // the first success wins. The callback can therefore receive an interstitial
                    // ad for a rewarded request, and the success log shows which format won.
                    loadRewardedWithInterstitialFallback(adFormatType, adUnitId)
                } else {
                    rewardedAdLoader.loadGarsavan(adFormatType, adUnitId)
                }
            }
            
            // Log the result
            when (result) {
                is LoadEvent.Success -> {
                    // Logging happens on the load coroutine before handleLoadEvent posts the
                    // callback, so the log line always precedes the caller's notification.
                    GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${result.garsavanAd}")
                }
                is LoadEvent.NoFill -> {
                    GarsavanLogger.warn(TAG, "$adFormatType load failed: ${result.garsavanAdError.message}")
                }
            }
            
            handleLoadEvent(
                loadEvent = result,
                handler = handler,
                callback = callback,
            )
        }
    }

    /** Load both rewarded and interstitial ad simultaneously for fallback strategy.
     * Returns the first successful load result, or the rewarded result if none succeeds.
     */
    private suspend fun loadRewardedWithInterstitialFallback(
        adFormatType: GarsavanAdFormatType,
        fallbackAdUnitId: String,
    ): LoadEvent {
        // Both loads are started with scope.async rather than as children of the calling
        // coroutine. Once a success is found, the slower load is neither awaited nor cancelled and
        // keeps running on the scope.
        GarsavanLogger.info(TAG, "Loading both rewarded and interstitial in parallel for fallback strategy")

        // Start loading both formats simultaneously
        val rewardedDeferred = scope.async {
            GarsavanLogger.debug(TAG, "Starting rewarded ad load for fallback")
            rewardedAdLoader.loadGarsavan(adFormatType, fallbackAdUnitId)
        }
        
        val interstitialDeferred = scope.async {
            GarsavanLogger.debug(TAG, "Starting interstitial ad load for fallback")
            interstitialAdLoader.loadGarsavan(adFormatType, fallbackAdUnitId)
        }

        // Wrapping each Deferred in a one-element flow lets merge emit results in completion order
        // rather than list order.
        val resultFlows = listOf(rewardedDeferred, interstitialDeferred).map { deferred ->
            flow {
                emit(deferred.await())
            }
        }

        // firstOrNull stops collecting at the first Success. If both results are NoFill, the
        // merged flow completes without a match and yields null. For example, a rewarded NoFill
        // after 2 s and an interstitial Success after 1 s gives the interstitial result, while two
        // NoFills give null.
        val firstResult = resultFlows.merge().firstOrNull {
            // Only accept Success events
            it is LoadEvent.Success
        }

        // If no success and both failed, prioritize the rewarded error
        // Wait for rewarded result since we prefer rewarded ads
        val result = firstResult ?: rewardedDeferred.await()

        // When no success arrived, both loads have finished, so rewardedDeferred.await() returns
        // at once. The caller then sees the rewarded error, never the interstitial one.
        when (result) {
            is LoadEvent.Success -> {
                GarsavanLogger.info(TAG, "Fallback strategy succeeded with ${result.garsavanAd.adFormat}")
            }
            is LoadEvent.NoFill -> {
                GarsavanLogger.warn(TAG, "Fallback strategy failed, both formats failed to load")
            }
        }

        return result
    }

    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        // Identical to showInterstitial except for the REWARD format, which is also what lets
        // handleShowEvents deliver onAdRewarded.
        val handler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.REWARD, handler, adUnitId, placementId, customData, callback)
    }

    /** Checks if a rewarded ad is ready to be shown.
     *
     * This method verifies that a rewarded ad has been loaded and is available
     * for display. It also checks ad capping rules before allowing the check.
     *
     * @return true if a rewarded ad is loaded and ready to show, false otherwise
     */
    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.REWARD
        val userGroup = getUserGroup()
        val isHoldout = isHoldout(userGroup)
        
        // Same initialization, capping and adapter sequence as isInterstitialReady, here for the
        // REWARD format.
        val errorMessage = checkAndHandleApplovinInitializationError(adFormatType, isHoldout)

        if (errorMessage != null) {
            return false
        }
        if (adRules.canShowAd(adFormatType, isHoldout).not()) {
            GarsavanLogger.info(TAG, "$adFormatType ad cannot be shown due to rate limiting")
            return false
        }
        // The unit ID reaches the adapter only for holdout users; trial users pass null.
        return fullscreenAdapter.isAdReady(adFormatType, adUnitId.takeIf { isHoldout })
    }

    /**
     * Forwards the caller's adUnitId unchanged under the REWARD format, with no initialization
     * check.
     */
    override fun setRewardedAdExtraParameter(
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        fullscreenAdapter.setAdExtraParameter(
            GarsavanAdFormatType.REWARD,
            adUnitId,
            key,
            value,
        )
    }

    /**
     * Same as setRewardedAdExtraParameter, but the value may be any object.
     */
    override fun setRewardedAdLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        fullscreenAdapter.setAdLocalExtraParameter(
            GarsavanAdFormatType.REWARD,
            adUnitId,
            key,
            value,
        )
    }

    private fun handleLoadEvent(
        loadEvent: LoadEvent,
        handler: Handler,
        callback: GarsavanAdsLoadCallback,
    ) {
        // Exactly one of the two callbacks is posted per load, and always through the handler
        // rather than from the coroutine, so it runs on whichever thread owns that handler.
        when (loadEvent) {
            is LoadEvent.Success -> {
                handler.post {
                    callback.onAdLoadSuccess(loadEvent.garsavanAd)
                }
            }
            is LoadEvent.NoFill -> {
                handler.post {
                    callback.onAdLoadFailed(loadEvent.garsavanAdError)
                }
            }
        }
    }

    /**
     * Shows a fullscreen ad (interstitial or rewarded) to the user.
     *
     * This method handles the ad show lifecycle including:
     * - Checking initialization state and ad capping rules
     * - Displaying the ad through AppLovin MAX
     * - Tracking show failures and events
     * - Posting callbacks through the given handler
     * - Stopping event collection once the ad is hidden or fails
     *
     * @param activity Activity context required for ad display
     * @param adFormatType INTER or REWARD
     * @param handler Handler for posting callbacks
     * @param callback Callback for user-visible ad show events
     */
    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        handler: Handler,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        // The group is captured once, and that same value is used for tracking and error fields on
        // every event of this show, including ones arriving much later.
        val userGroup = getUserGroup()
        val isHoldout = isHoldout(userGroup)
        // Step 1: Validation phase - check initialization
        val errorMessage = checkAndHandleApplovinInitializationError(
            adFormatType,
            isHoldout,
            trackAdShowFailed = eventRepository::trackAdShowFailed,
        )

        // This failure reaches the callback directly on the calling thread, with an empty
        // placeholder ad. It is recorded through trackAdShowFailed inside the check, not in
        // handleShowEvents.
        if (errorMessage != null) {
            // Early return with error to caller
            callback.onAdShowFailed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(
                    message = errorMessage,
                    holdoutAdUnitId = if (isHoldout) adUnitId else null,
                ),
            )
            return
        }
        // Step 2: Show phase - check ad capping and attempt to display the ad
        val showAdFlow = if (adRules.canShowAd(adFormatType, isHoldout)) {
            // The adapter gets the ad unit ID only for holdout users and null for trial users,
            // mirroring isAdReady.
            fullscreenAdapter.showAd(
                adFormatType = adFormatType,
                activity = activity,
                adUnitId = adUnitId.takeIf { isHoldout },
                placementId = placementId,
                customData = customData,
            )
        } else {
            // When capped, a one-event flow replaces the adapter flow, so the capped case goes
            // through the same Failed handling. It is tracked as a show failure, and the callback
            // receives an error with the message AdCapping is enabled.
            flowOf(
                ShowEvent.Failed(
                    GarsavanAdInternal.createEmptyGarsavanAd(),
                    "AdCapping is enabled",
                ),
            )
        }

        // Step 3: Event handling phase - process show events
        scope.launch {
            // Collection runs in its own launched coroutine, so showAd returns immediately.
            // handleShowEvents cancels that coroutine on Hidden or Failed, which ends collection
            // of the adapter flow.
            handleShowEvents(
                showFlow = showAdFlow,
                handler = handler,
                callback = callback,
                adFormatType = adFormatType,
                isHoldout = isHoldout,
            )
        }
    }

    /**
     * Handles events from the ad show flow.
     *
     * This method processes different ad show events (success, click, revenue, reward, hidden, failed)
     * and dispatches appropriate callbacks through the handler.
     */
    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
    ) {
        // Events are handled in arrival order. Tracking work is launched on scope, separate from
        // this collector, so it still runs after the collector cancels itself.
        showFlow.collect {
            when (it) {
                is ShowEvent.Success -> {
                    adRules.logAdShown(adFormatType)
                    // Post only user-visible callback
                    handler.post {
                        callback.onAdShowSuccess(it.garsavanAd)
                    }
                }
                is ShowEvent.Clicked -> {
                    // The ad is captured once, so the tracking coroutine and the posted callback
                    // use the same instance.
                    val garsavanAd = it.garsavanAd
                    scope.launch {
                        eventRepository.trackAdClicked(garsavanAd, isHoldout)
                    }
                    handler.post {
                        callback.onAdClicked(garsavanAd)
                    }
                }
                is ShowEvent.Revenue -> {
                    // Revenue is tracked with the format this show was started with, and the
                    // caller is told through onAdRevenuePaid.
                    scope.launch {
                        eventRepository.trackAdRevenue(it.garsavanAd, adFormatType, isHoldout)
                    }

                    handler.post {
                        callback.onAdRevenuePaid(it.garsavanAd)
                    }
                }
                is ShowEvent.Reward -> {
                    // Reward events are ignored unless this show was started with REWARD, so an
                    // interstitial show never triggers onAdRewarded.
                    if (adFormatType == GarsavanAdFormatType.REWARD) {
                        handler.post {
                            callback.onAdRewarded(it.garsavanAd)
                        }
                    }
                }
                is ShowEvent.Hidden -> {
                    val garsavanAd = it.garsavanAd
                    scope.launch {
                        eventRepository.trackAdHidden(garsavanAd, isHoldout)
                    }
                    
                    handler.post {
                        callback.onAdHidden(garsavanAd)
                    }
                    
                    // Cancelling the collector's own coroutine makes Hidden terminal: no later
                    // events are delivered. The tracking launch and posted callback above were
                    // scheduled outside this coroutine, so they still run.
                    coroutineContext.cancel()
                }
                is ShowEvent.Failed -> {
                    val garsavanAd = it.garsavanAd
                    scope.launch {
                        // The failure is tracked with its error text. In the callback, the holdout
                        // ad unit ID comes from garsavanAd.adUnitId rather than from the caller's
                        // argument.
                        eventRepository.trackAdShowFailed(garsavanAd, adFormatType, isHoldout, it.error)
                    }

                    handler.post {
                        callback.onAdShowFailed(
                            garsavanAd,
                            GarsavanAdError(
                                message = it.error,
                                holdoutAdUnitId = if (isHoldout) garsavanAd.adUnitId else null,
                            ),
                        )
                    }
                    // Failed ends the show in the same way as Hidden.
                    coroutineContext.cancel()
                }
            }
        }
    }

    /** Checks AppLovin initialization state and handles errors.

     * @param adFormatType The ad format being operated on
     * @param isHoldout Whether this is a holdout user group
     * @param trackSequentialCall Optional tracker for load calls rejected by the initialization check
     * @param trackAdShowFailed Optional tracker for show failed reports
     * @return Error message if Applovin is not initialized, null otherwise
     */
    private fun checkAndHandleApplovinInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (adFormat: String, error: String, isHoldout: Boolean, isInitialized: Boolean) -> Unit)? = null,
        trackAdShowFailed: (suspend (adFormat: String, error: String, isHoldout: Boolean, isInitialized: Boolean) -> Unit)? = null,
    ): String? {
        // Only a state of false yields an error; any other state returns null and lets the caller
        // proceed.
        return if (false == applovinInitializer.initializationState.value) {
            val error = "Applovin SDK is not initialized"
            // Each tracker is launched separately on scope, and the shown callers supply at most
            // one of them, so the null-safe invoke leaves the other launch doing nothing. Neither
            // delays the returned error.
            scope.launch {
                trackSequentialCall?.invoke(adFormatType.name, error, isHoldout, false)
            }
            scope.launch {
                trackAdShowFailed?.invoke(adFormatType.name, error, isHoldout, false)
            }
            // The same message goes to every caller: loads and shows put it into a GarsavanAdError,
            // and readiness checks treat any non-null value as not ready.
            error
        } else {
            null
        }
    }

}
