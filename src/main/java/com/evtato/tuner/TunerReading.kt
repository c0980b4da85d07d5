/*
 * Holds one tuner measurement as an immutable value; the companion supplies a fixed unvoiced
 * reading with zeros and no nearest string.
 */
package com.evtato.tuner

import com.evtato.model.TuningString

data class TunerReading(
    val frequency: Double,
    val nearestString: TuningString?,
    val cents: Double,
    val noteName: String,
    val voiced: Boolean,
    val inputLevel: Float,
) {
    companion object {
        val silent = TunerReading(
            frequency = 0.0,
            nearestString = null,
            cents = 0.0,
            noteName = "—",
            voiced = false,
            inputLevel = 0f,
        )
    }
}
