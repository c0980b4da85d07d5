/*
 * Maps instrument symbol strings and tuning-entry kinds to Material icon vectors for the UI.
 */
package com.evtato.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.Circle as OutlinedCircle
import androidx.compose.material.icons.outlined.MusicNote as OutlinedMusicNote
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Matches exact symbol strings; any unrecognised or empty symbol falls back to the filled music
 * note, so a result is always returned.
 */
fun instrumentIcon(symbol: String): ImageVector = when (symbol) {
    "music.note" -> Icons.Filled.MusicNote
    "music.note.list" -> Icons.AutoMirrored.Filled.QueueMusic
    "guitars" -> Icons.Outlined.OutlinedMusicNote
    "pianokeys" -> Icons.Filled.Piano
    "tuningfork" -> Icons.Filled.Tune
    else -> Icons.Filled.MusicNote
}

/**
 * Exhaustive over every TuningEntryKind, so adding an enum constant stops this when from compiling
 * until it gets an icon.
 */
fun tuningEntryIcon(kind: TuningEntryKind): ImageVector = when (kind) {
    TuningEntryKind.STANDARD -> Icons.Filled.Circle
    TuningEntryKind.CURRENT -> Icons.Filled.PlayArrow
    TuningEntryKind.FAVORITE -> Icons.Filled.Star
    TuningEntryKind.RECENT -> Icons.Filled.Schedule
    TuningEntryKind.CUSTOM -> Icons.Filled.Person
    // The outlined circle keeps built-in entries apart from STANDARD's filled circle.
    TuningEntryKind.BUILTIN -> Icons.Outlined.OutlinedCircle
}
