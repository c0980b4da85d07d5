/*
 * Builds a composable lambda drawing the instrument's icon at 16 dp in cream.
 */
package com.evtato.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtato.model.Instrument
import com.evtato.ui.theme.TunerColors

private val cream = TunerColors.cream

/**
 * The caller composes the returned lambda later; the icon has no content description.
 */
internal fun SetupSheetCurrentInstrumentIcon(
    currentWorld: Instrument,
): @Composable () -> Unit = {
    Icon(instrumentIcon(currentWorld.symbol), null, Modifier.size(16.dp), tint = cream)
}
