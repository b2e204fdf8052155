package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

object AndroidHandler {
    /** A handler on the calling thread's looper, or on the main one where the thread has none. */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
