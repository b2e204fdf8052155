/*
 * POST helper shared by the config and events clients; it runs on the IO dispatcher and turns any
 * non-2xx status into an exception.
 */
package com.garsavan.internal.backend

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TIMEOUT_MILLIS = 10_000

/** Posts a JSON body to the backend and returns the response body; throws unless it answers 2xx. */
internal suspend fun httpPost(url: String, apiKey: String, body: String): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-Api-Key", apiKey)
        connection.outputStream.use { it.write(body.toByteArray()) }
        // This exception is what EventsApiClient.post and ConfigApiClient's runCatching read as a
        // failed request.
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        // Runs on success and on any thrown error, timeouts included.
        connection.disconnect()
    }
}
