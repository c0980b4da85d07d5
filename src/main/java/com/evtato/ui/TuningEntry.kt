package com.evtato.ui

import androidx.compose.ui.graphics.Color
import com.evtato.model.Tuning
import com.evtato.ui.theme.TunerColors

data class TuningEntry(
    val tuning: Tuning,
    val kind: TuningEntryKind,
) {
    /**
     * CUSTOM shares amber with FAVORITE; RECENT and BUILTIN are translucent white, BUILTIN dimmer
     * at 0.35 alpha.
     */
    val iconColor: Color
        get() = when (kind) {
            TuningEntryKind.STANDARD -> TunerColors.standardGreen
            TuningEntryKind.CURRENT -> TunerColors.currentCream
            TuningEntryKind.FAVORITE -> TunerColors.favoriteAmber
            TuningEntryKind.RECENT -> Color.White.copy(alpha = 0.55f)
            TuningEntryKind.CUSTOM -> TunerColors.favoriteAmber
            TuningEntryKind.BUILTIN -> Color.White.copy(alpha = 0.35f)
        }
}
