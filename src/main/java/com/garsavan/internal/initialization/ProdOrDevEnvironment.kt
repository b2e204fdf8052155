package com.garsavan.internal.initialization

/**
 * The backend's base endpoint for an app. The system property garsavan.endpoint, when set,
 * points it at another host (such as a backend on this machine).
 */
enum class ProdOrDevEnvironment(private val host: String) {
    PROD("https://api.garsavan.com");

    fun provide(appId: String): String = "${System.getProperty("garsavan.endpoint") ?: host}/v1/apps/$appId"
}
