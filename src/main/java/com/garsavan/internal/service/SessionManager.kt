package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import java.util.UUID

/** A session ends after SESSION_TIMEOUT_MILLIS without activity; its state is kept in storage. */
class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) {
    companion object {
        private const val SESSION_ID = "session_id"
        private const val LAST_ACTIVE = "session_last_active"
        const val SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L
    }

    /** The current session's id, starting a new session when the last one timed out. */
    @Synchronized
    fun getSessionId(): String {
        val now = timeProvider.currentTimeMillis()
        val lastActive = storage.getString(LAST_ACTIVE)?.toLongOrNull() ?: 0L
        val sessionId = storage.getString(SESSION_ID)?.takeIf { now - lastActive < SESSION_TIMEOUT_MILLIS }
            ?: UUID.randomUUID().toString().also { storage.putString(SESSION_ID, it) }
        storage.putString(LAST_ACTIVE, now.toString())
        return sessionId
    }
}
