/*
 * Unregisters a lifecycle observer when its DisposableEffect leaves composition.
 */
package com.evtato.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TunerScreenDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Needs the same observer instance that was added, or that observer keeps receiving
        // events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
