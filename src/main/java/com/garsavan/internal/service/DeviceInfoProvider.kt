/*
 * Builds the device block attached to every event from OS build fields, the package name, the
 * session and the advertising id.
 */
package com.garsavan.internal.service

import android.content.Context
import android.os.Build
import org.json.JSONObject

class DeviceInfoProvider(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val gaidProvider: GaidProvider,
) {
    /**
     * Calling getSessionId also marks the session active, so each tracked event extends it.
     */
    suspend fun getDeviceInfo(): JSONObject = JSONObject()
        .put("platform", "android")
        .put("osVersion", Build.VERSION.RELEASE)
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("packageName", context.packageName)
        .put("sessionId", sessionManager.getSessionId())
        .put("advertisingId", gaidProvider.getGaid() ?: JSONObject.NULL)
}
