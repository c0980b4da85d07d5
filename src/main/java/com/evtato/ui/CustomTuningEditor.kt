package com.evtato.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtato.model.Instrument
import com.evtato.model.MusicMath
import com.evtato.model.Tuning
import com.evtato.model.TuningPreferences
import com.evtato.model.TuningString
import com.evtato.ui.theme.TunerColors
import com.evtato.ui.theme.SerifFamily

/**
 * Both colours are read once into file-level values and shared by the editor and its string rows.
 */
private val cream = TunerColors.cream
private val amber = TunerColors.amber

/** Bottom sheet for building a custom tuning: raise or lower each string, add or
 *  remove strings, and save the result under a name. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomTuningEditor(
    instrument: Instrument,
    onDismiss: () -> Unit,
    onSave: (Tuning?) -> Unit,
) {
    // With partial expansion skipped, the sheet opens straight to full height, so the scrolling
    // column below gets the whole height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Holds the raw typed text; it is trimmed only when checking whether Save is enabled and when
    // saving, so spaces typed around the name never reach storage.
    val name = remember { mutableStateOf("") }
    // Each entry is one string's MIDI note, from lowest to highest. Because remember has no key,
    // the list is seeded from the instrument only on first composition; later changes to it come
    // only from the buttons below.
    val midis = remember {
        mutableStateListOf<Int>().apply { addAll(seedMidi(instrument)) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = TunerColors.bgMid,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 40.dp),
        ) {
            // Top bar
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Cancel calls onSave with null before dismissing, so the caller is told in both
                // cases that the sheet closed, with no tuning on cancel.
                Text(
                    "Cancel",
                    modifier = Modifier.clickable { onSave(null); onDismiss() },
                    color = amber, fontSize = 15.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "Custom Tuning", color = cream, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // A name that is empty or only whitespace disables Save and dims its label to 0.4
                // alpha.
                val saveEnabled = name.value.trim().isNotEmpty()
                Text(
                    "Save",
                    modifier = Modifier.clickable(enabled = saveEnabled) {
                        // The current notes are converted back to names once, and that same list
                        // is both persisted and used to build the returned Tuning, so the two
                        // always match.
                        val names = midis.map(MusicMath::noteName)
                        val trimmed = name.value.trim()
                        // Persisting happens before onSave and onDismiss, so the custom tuning is
                        // already stored when the caller reacts to it.
                        TuningPreferences.addCustom(instrument, trimmed, names)
                        onSave(Tuning(trimmed, names.map { TuningString.from(it) }))
                        onDismiss()
                    },
                    color = if (saveEnabled) amber else amber.copy(alpha = 0.4f),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Tuning name") },
                placeholder = { Text("My tuning") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = cream, unfocusedTextColor = cream,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = amber, unfocusedIndicatorColor = cream.copy(alpha = 0.3f),
                    cursorColor = amber,
                    focusedLabelColor = amber,
                ),
            )

            Spacer(Modifier.height(16.dp))

            Text(
                "STRINGS (LOW → HIGH)",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp,
            )

            Spacer(Modifier.height(8.dp))

            // Reading the snapshot list here makes any change to it recompose the rows. Each
            // handler reads midis[i] when it is clicked, not the captured midi, and clamps to the
            // MIDI range 0 to 127, so a click at either end does nothing.
            midis.forEachIndexed { i, midi ->
                StringRow(
                    index = i, midi = midi,
                    onLower = { if (midis[i] > 0) midis[i] = midis[i] - 1 },
                    onRaise = { if (midis[i] < 127) midis[i] = midis[i] + 1 },
                )
            }

            Spacer(Modifier.height(16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Adding is allowed only while there are fewer than 12 strings; the same test dims
                // the label once the cap is reached.
                Text(
                    "+ Add String",
                    modifier = Modifier.clickable(enabled = midis.size < 12) {
                        // A new string goes five semitones above the current top string. For
                        // example, a last note of 64 adds 69. The 60 fallback only applies if the
                        // list is empty, which the one-string minimum on Remove Last prevents.
                        val next = (midis.lastOrNull() ?: 60) + 5
                        midis.add(next)
                    },
                    color = if (midis.size < 12) amber else amber.copy(alpha = 0.4f), fontSize = 14.sp,
                )
                // At least one string must remain, so removal is disabled and dimmed at size 1.
                Text(
                    "− Remove Last",
                    modifier = Modifier.clickable(enabled = midis.size > 1) { midis.removeAt(midis.lastIndex) },
                    color = if (midis.size > 1) TunerColors.rose
                    else TunerColors.rose.copy(alpha = 0.4f),
                    fontSize = 14.sp,
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(
                "Reset to Standard",
                modifier = Modifier.clickable {
                    // Clearing and re-adding in place keeps the same state list that the rows and
                    // handlers read, rather than replacing it; the name field is left as typed.
                    midis.clear()
                    midis.addAll(seedMidi(instrument))
                },
                color = cream.copy(alpha = 0.6f), fontSize = 14.sp,
            )
        }
    }
}

/**
 * Builds the starting notes from the instrument's default tuning, falling back to a fixed
 * six-string list when that tuning has no strings.
 */
private fun seedMidi(instrument: Instrument): List<Int> {
    val strings = instrument.defaultTuning.strings
    val names = if (strings.isEmpty()) {
        listOf("E2", "A2", "D3", "G3", "B3", "E4")
    } else {
        strings.map { it.name }
    }
    // Any name that midiNote cannot parse becomes 60, so the returned list always has one entry
    // per name and contains no nulls.
    return names.map { MusicMath.midiNote(it) ?: 60 }
}

@Composable
private fun StringRow(index: Int, midi: Int, onLower: () -> Unit, onRaise: () -> Unit) {
    // Split the composed name into letter + octave digits so the octave is shown
    // small next to the note letter.
    val composed = MusicMath.noteName(midi)
    // The split point is the first digit or minus sign, so a sign stays with the octave. If
    // composed were "A2", note is "A" and octave is "2".
    val firstDigit = composed.indexOfFirst { it.isDigit() || it == '-' }
    // With no digit or sign, the whole string is shown as the note and the octave text is empty.
    val note = if (firstDigit < 0) composed else composed.substring(0, firstDigit)
    val octave = if (firstDigit < 0) "" else composed.substring(firstDigit)
    // The frequency is derived from the MIDI number itself, not from the displayed name, and is
    // shown to two decimal places.
    val freq = MusicMath.frequency(midi)

    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The row number is 1-based for display, while index is the 0-based list position used by
        // the caller's handlers.
        Text(
            "${index + 1}", modifier = Modifier.size(22.dp),
            color = cream.copy(alpha = 0.5f), fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom) {
                // The note and octave share a bottom-aligned row, so the smaller, dimmer octave
                // sits on the baseline next to the note letter.
                Text(note, color = cream, fontSize = 22.sp, fontWeight = FontWeight.Medium, fontFamily = SerifFamily)
                Text(octave, color = cream.copy(alpha = 0.6f), fontSize = 13.sp, fontFamily = SerifFamily)
            }
            Text(
                "%.2f Hz".format(freq), color = cream.copy(alpha = 0.5f),
                fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
        }
        // Lower and Raise only forward clicks; the range check and the list change happen in the
        // caller's lambdas.
        Icon(
            Icons.Filled.RemoveCircle, contentDescription = "Lower",
            modifier = Modifier.size(26.dp).clickable(onClick = onLower), tint = amber,
        )
        Icon(
            Icons.Filled.AddCircle, contentDescription = "Raise",
            modifier = Modifier.size(26.dp).clickable(onClick = onRaise), tint = amber,
        )
    }
}
