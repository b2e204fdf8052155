/*
 * Failed events are kept as one JSON array under PENDING_EVENTS and flushed together on each
 * background event, with one mutex around every change to that array.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts events to the backend. An event that cannot be sent, offline or on a failed post, is kept
 * in storage, and what is kept is sent when the app next goes to the background.
 */
class EventsApiClient(
    private val sdkScope: CoroutineScope,
    private val apiKey: String,
    private val baseEndpoint: String,
    private val timeProvider: TimeProvider,
    lifecycleObserver: ApplicationLifecycleObserver,
    private val storage: LocalStorage,
    private val connectivityMonitor: ConnectivityMonitor,
) {
    companion object {
        private const val TAG = "EventsApiClient"
        private const val PENDING_EVENTS = "pending_events"
    }

    /**
     * Held across the whole flush, post included, so an event that fails meanwhile is appended
     * only after the flushed array is cleared, not wiped with it.
     */
    private val storageLock = Mutex()

    init {
        lifecycleObserver.addBackgroundListener { sendPendingEvents() }
    }

    suspend fun send(event: JSONObject) {
        val events = JSONArray().put(event)
        if (!post(events)) {
            // The first post runs unlocked; only the storage read-append-write needs the lock,
            // since two failures at once could otherwise each overwrite the other's append.
            storageLock.withLock {
                val pending = JSONArray(storage.getString(PENDING_EVENTS) ?: "[]").put(event)
                storage.putString(PENDING_EVENTS, pending.toString())
            }
        }
    }

    private suspend fun sendPendingEvents() = storageLock.withLock {
        val pending = storage.getString(PENDING_EVENTS) ?: return@withLock
        // A failed flush leaves the array in place for the next background; a success removes the
        // key, so a later failure starts again from "[]".
        if (post(JSONArray(pending))) storage.putString(PENDING_EVENTS, null)
    }

    private suspend fun post(events: JSONArray): Boolean {
        // Offline counts as a failed post, so the event goes straight to storage without a
        // request.
        if (!connectivityMonitor.isConnected()) return false
        return try {
            httpPost("$baseEndpoint/events", apiKey, events.toString())
            true
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Events not sent, kept for later: $e")
            false
        }
    }
}
