package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable handle that removes [observer] from [gateLifecycle]'s lifecycle
 * when the effect is disposed.
 */
private class LifecycleObserverRemover(
    private val gateLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing an observer that is not registered, or was already removed, does nothing on a
     * Lifecycle.
     */
    override fun dispose() {
        gateLifecycle.lifecycle.removeObserver(observer)
    }
}
