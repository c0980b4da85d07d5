/*
 * Closed set of tuner lifecycle states; only Error carries data, a message.
 */
package com.evtato.tuner

sealed class TunerState {
    data object Idle : TunerState()
    data object Running : TunerState()
    data object PermissionDenied : TunerState()
    data object Interrupted : TunerState()
    data class Error(val message: String) : TunerState()
}
