/*
 * Builds a composable lambda for an instrument row icon; the tint is chosen each time the lambda
 * composes, by comparing ids with the tuner's instrument.
 */
package com.evtato.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evtato.model.Instrument
import com.evtato.tuner.Tuner
import com.evtato.ui.theme.TunerColors

/**
 * Cream is read from the theme once, when this file's top-level values initialise.
 */
private val cream = TunerColors.cream

// Instrument icon, tinted cream when it is the tuner's current instrument.
internal fun SetupSheetInstrumentIcon(
    inst: Instrument,
    tuner: Tuner,
): @Composable () -> Unit = {
    Icon(instrumentIcon(inst.symbol), null, Modifier.size(16.dp),
        tint = if (inst.id == tuner.instrument.id) cream else Color.White.copy(alpha = 0.6f))
}
