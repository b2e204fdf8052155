package com.garsavan.internal.backend

import org.json.JSONObject

class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
) {
    /** Sends the request's fields and returns the config JSON, or the failure. */
    suspend fun fetchConfig(request: JSONObject): Result<JSONObject> = runCatching {
        JSONObject(httpPost("$baseEndpoint/config", apiKey, request.put("appId", appId).toString()))
    }
}
