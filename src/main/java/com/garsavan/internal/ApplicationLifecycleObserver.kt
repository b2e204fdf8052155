package com.garsavan.internal

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tells its listeners, on the scope, each time the app goes to the background. */
class ApplicationLifecycleObserver(
    private val scope: CoroutineScope,
    lifecycle: Lifecycle,
) : LifecycleEventObserver {
    private val backgroundListeners = CopyOnWriteArrayList<suspend () -> Unit>()

    init {
        // A lifecycle takes observers on the main thread only.
        Handler(Looper.getMainLooper()).post { lifecycle.addObserver(this) }
    }

    fun addBackgroundListener(listener: suspend () -> Unit) {
        backgroundListeners += listener
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP) {
            scope.launch { backgroundListeners.forEach { it() } }
        }
    }
}
