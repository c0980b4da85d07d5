/*
 * Sets up one Material 3 theme from a fixed dark color scheme and a small typography, so every
 * screen wrapped in EvtaToTheme gets the same palette and body text.
 */
package com.evtato.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val SerifFamily = FontFamily.Serif

/**
 * Maps TunerColors tokens onto Material roles; any role not set here keeps the darkColorScheme
 * default.
 */
private val DarkColors = darkColorScheme(
    primary = TunerColors.amber,
    onPrimary = TunerColors.bgMid,
    secondary = TunerColors.green,
    background = TunerColors.bgTop,
    onBackground = TunerColors.cream,
    surface = TunerColors.bgMid,
    onSurface = TunerColors.cream,
)

/**
 * Only bodyLarge is overridden; every other text style keeps the Material default.
 */
private val AppTypography = Typography(
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp),
)

/** EvtaTo's app theme, always dark. */
@Composable
fun EvtaToTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        typography = AppTypography,
        content = content,
    )
}
