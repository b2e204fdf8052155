/*
 * Wraps android.util.Log by level under a caller-given tag.
 */
package com.garsavan.internal.util

import android.util.Log

object GarsavanLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    /** With withStackTrace false, only the throwable's message is logged. */
    fun error(tag: String, message: String, throwable: Throwable? = null, withStackTrace: Boolean = true) {
        // With no throwable and no stack trace, the logged text ends in ": null".
        if (withStackTrace) Log.e(tag, message, throwable) else Log.e(tag, "$message: ${throwable?.message}")
    }
}
