package com.evtato.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * EvtaTo color tokens: a dark, instrument-first palette.
 */
object TunerColors {
    // ── Text / brand hues ──
    val cream = Color(red = 0.96f, green = 0.93f, blue = 0.86f) // primary display text
    val amber = Color(red = 0.85f, green = 0.66f, blue = 0.47f) // accent
    val green = Color(red = 0.50f, green = 0.85f, blue = 0.65f) // in-tune / success
    val rose = Color(red = 0.79f, green = 0.41f, blue = 0.41f)  // out-of-tune / destructive

    // ── Background gradient (deep navy → midnight → slate) ──
    val bgTop = Color(red = 0.04f, green = 0.06f, blue = 0.10f)
    /**
     * bgMid doubles as the surface color and as the text color drawn on amber.
     */
    val bgMid = Color(red = 0.06f, green = 0.08f, blue = 0.14f)
    val bgBottom = Color(red = 0.10f, green = 0.13f, blue = 0.20f)

    // ── Picker category badges ──
    val standardGreen = green                                   // Standard tuning badge
    val currentCream = cream                                    // Current tuning badge
    val favoriteAmber = amber                                   // Favorite star
}
