package com.evtato.ui

import androidx.compose.ui.graphics.Color
import com.evtato.model.Instrument
import com.evtato.model.Tuning
import com.evtato.model.TuningPreferences
import com.evtato.ui.theme.TunerColors

/** A category-tagged tuning entry for the library picker. */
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

/** The current tuning, the first "Standard" tuning, favorites and recents,
 *  deduped by name, in display order. */
fun featuredTunings(instrument: Instrument, current: Tuning): List<TuningEntry> {
    val out = mutableListOf<TuningEntry>()
    val seen = mutableSetOf<String>()
    fun add(t: Tuning, kind: TuningEntryKind) {
        // Dedup is by name only, so a later tuning sharing a name with an earlier one is dropped
        // even if its strings differ.
        if (t.name in seen) return
        seen.add(t.name)
        out.add(TuningEntry(t, kind))
    }
    /**
     * Adding in priority order means a tuning that is both current and a favorite keeps the
     * CURRENT kind.
     */
    add(current, TuningEntryKind.CURRENT)
    /**
     * Only the first built-in tuning whose name contains "Standard" is used; if none matches, no
     * STANDARD entry is added.
     */
    instrument.tunings.firstOrNull { it.name.contains("Standard") }
        ?.let { add(it, TuningEntryKind.STANDARD) }
    TuningPreferences.favoriteTunings(instrument).forEach { add(it, TuningEntryKind.FAVORITE) }
    TuningPreferences.recentTunings(instrument, current.name)
        .forEach { add(it, TuningEntryKind.RECENT) }
    return out
}

/** Every tuning not already in [featuredTunings]: the instrument's built-in
 *  tunings in order, followed by custom tunings. */
fun allOtherTunings(instrument: Instrument, current: Tuning): List<TuningEntry> {
    // Rebuilding the featured list here keeps the two sections disjoint by name, so no tuning
    // appears twice in the picker.
    val already = featuredTunings(instrument, current).map { it.tuning.name }.toSet()
    val out = mutableListOf<TuningEntry>()
    for (t in instrument.tunings) {
        if (t.name !in already) out.add(TuningEntry(t, TuningEntryKind.BUILTIN))
    }
    for (record in TuningPreferences.customs(instrument)) {
        val tuning = record.toTuning()
        // A custom tuning named like a built-in is still listed if it is not featured, since only
        // featured names are excluded.
        if (tuning.name !in already) out.add(TuningEntry(tuning, TuningEntryKind.CUSTOM))
    }
    return out
}

/** Whether the tunings section should render. Hidden when the instrument has
 *  at most one tuning and that tuning has no strings. */
fun shouldShowTuningSection(instrument: Instrument): Boolean =
    instrument.tunings.size > 1 || instrument.tunings.firstOrNull()?.strings?.isNotEmpty() == true
