/*
 * Holds the context, the AppLovin SDK, the mediation key and a current-activity provider behind
 * GarsavanApplovinFunctions, and adds no members of its own.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdk: AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val currentActivityProvider: () -> Activity?,
) : GarsavanApplovinFunctions
