/*
 * Small injectable sources of the clock and of random UUID strings, so tests can control time and
 * ids.
 */
package com.garsavan.internal.service

import java.util.UUID

interface TimeProvider {
    fun currentTimeMillis(): Long
}

class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}

class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}

/** Tells test users apart. */
class TestUserChecker
