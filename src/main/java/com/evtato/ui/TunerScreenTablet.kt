/*
 * Lays out the tuner for wide screens as a fixed-width scrolling settings sidebar, a thin divider
 * and a main column holding the note readout, meter, string selector and footer. Each control
 * reads its current value from the shared Tuner and handles a tap by assigning a Tuner property
 * such as instrument, tuning, concertA, detectionMode or micSensitivity, so highlighting follows
 * the Tuner rather than state kept here. The only local state is the pair of expand/collapse flags
 * in Sidebar, held with remember. Favorite stars go through TuningPreferences keyed by instrument
 * and tuning, and the custom-tuning entry hands off to the caller's onCustomEditor callback.
 */
package com.evtato.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtato.audio.ReferenceTone
import com.evtato.model.DetectionMode
import com.evtato.model.Instrument
import com.evtato.model.TuningPreferences
import com.evtato.model.TuningString
import com.evtato.tuner.Tuner
import com.evtato.ui.theme.TunerColors
import com.evtato.ui.theme.SerifFamily

/**
 * File-level shorthands for the two theme colors used for selected text, icons and accents
 * throughout the sidebar rows.
 */
private val cream = TunerColors.cream
private val amber = TunerColors.amber

/** Wide landscape layout: settings sidebar beside the tuner display. */
@Composable
fun TabletLayout(
    tuner: Tuner,
    referenceTone: ReferenceTone,
    onCustomEditor: () -> Unit,
    onToggleTone: (TuningString) -> Unit,
) {
    // systemBarsPadding keeps both panes clear of the status and navigation bars; Top alignment
    // stops the shorter pane from being centred against the taller one.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        verticalAlignment = Alignment.Top,
    ) {
        // The sidebar has a fixed 340 dp width, and the right column's weight(1f) takes whatever
        // width is left.
        Box(
            modifier = Modifier
                .width(340.dp)
                .fillMaxHeight()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Sidebar(tuner = tuner, onCustomEditor = onCustomEditor)
        }

        // A 1 dp full-height strip of faint white acts as the divider between the two panes.
        Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.10f)))

        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is the only weighted child in the column, so it absorbs all spare height and
            // pushes the display stack down against the bottom, with the footer's 32 dp bottom
            // padding as the final gap.
            Spacer(Modifier.weight(1f))
            NoteDisplay(
                reading = tuner.reading,
                precision = tuner.detectionMode.precision,
                noteSize = 220,
            )
            Spacer(Modifier.height(8.dp))
            TunerDisplay(tuner = tuner, height = 60)
            Spacer(Modifier.height(8.dp))
            // Capping the width at 600 dp keeps the string buttons from spreading across a very
            // wide screen; the 40 dp side padding applies inside that cap.
            Box(
                modifier = Modifier.widthIn(max = 600.dp).padding(horizontal = 40.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // An empty lambda is passed as the third argument, while string taps are forwarded
                // to the caller through onToggleTone.
                StringSelector(tuner, referenceTone, {}, onToggleTone)
            }
            Spacer(Modifier.height(32.dp))
            FooterControls(inputLevel = tuner.reading.inputLevel, modifier = Modifier.padding(bottom = 32.dp))
        }
    }
}

@Composable
private fun Sidebar(tuner: Tuner, onCustomEditor: () -> Unit) {
    // Both flags live only while Sidebar stays in composition and start collapsed; neither is
    // stored in the Tuner.
    var showWorldInstruments by remember { mutableStateOf(false) }
    var showAllTunings by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "evtato",
            color = Color.White,
            fontFamily = SerifFamily,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Light,
            fontSize = 28.sp,
            modifier = Modifier.padding(bottom = 32.dp),
        )

        SectionLabel("INSTRUMENT")

        // A row counts as selected by comparing instrument ids, and picking an instrument also
        // collapses the full tuning list, since that list belongs to the previous instrument.
        for (instrument in Instrument.featured) {
            SidebarRow(
                icon = {
                    Icon(
                        instrumentIcon(instrument.symbol),
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = if (instrument.id == tuner.instrument.id) cream else Color.White.copy(alpha = 0.6f),
                    )
                },
                title = instrument.name,
                subtitle = null,
                selected = instrument.id == tuner.instrument.id,
                onClick = { tuner.instrument = instrument; showAllTunings = false },
            )
        }

        // A world instrument stays visible (highlighted) even with the catalogue collapsed.
        val selectedWorld = Instrument.nonFeatured.firstOrNull { it.id == tuner.instrument.id }
        // When expanded, the selected world instrument is already part of the full list and is
        // highlighted there, so the else branch adds it only while collapsed; for a featured
        // selection selectedWorld is null and no world row is drawn.
        if (showWorldInstruments) {
            for (instrument in Instrument.nonFeatured) {
                WorldInstrumentRow(tuner = tuner, instrument = instrument, onSelect = { showAllTunings = false })
            }
        } else if (selectedWorld != null) {
            WorldInstrumentRow(tuner = tuner, instrument = selectedWorld, onSelect = { showAllTunings = false })
        }

        ToggleRow(
            icon = Icons.Filled.Public,
            label = if (showWorldInstruments) "Hide world instruments" else "Show world instruments",
            expanded = showWorldInstruments,
            onClick = { showWorldInstruments = !showWorldInstruments },
        )

        Spacer(Modifier.height(24.dp))

        // The whole tuning section, with its label, toggle and trailing spacer, appears only when
        // shouldShowTuningSection returns true for the current instrument.
        if (shouldShowTuningSection(tuner.instrument)) {
            SectionLabel("TUNING")
            for (entry in featuredTunings(tuner.instrument, tuner.tuning)) {
                TuningRow(tuner = tuner, entry = entry)
            }
            ToggleRow(
                icon = Icons.AutoMirrored.Filled.List,
                label = if (showAllTunings) "Hide all tunings" else "Show all tunings",
                expanded = showAllTunings,
                onClick = { showAllTunings = !showAllTunings },
            )
            // The remaining tunings and the Add Custom Tuning entry are shown only while the list
            // is expanded, so the entry to onCustomEditor is reachable only from this state.
            if (showAllTunings) {
                for (entry in allOtherTunings(tuner.instrument, tuner.tuning)) {
                    TuningRow(tuner = tuner, entry = entry)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onCustomEditor)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(14.dp), tint = amber)
                    Text("Add Custom Tuning", color = amber, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }

        SectionLabel("CONCERT A")
        // Five presets are split three and two; the trailing weighted Spacer fills the third slot
        // so the lower chips keep the same one-third width as those above.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ConcertAChip(tuner, 440.0, Modifier.weight(1f))
            ConcertAChip(tuner, 442.0, Modifier.weight(1f))
            ConcertAChip(tuner, 432.0, Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ConcertAChip(tuner, 430.0, Modifier.weight(1f))
            ConcertAChip(tuner, 415.0, Modifier.weight(1f))
            Spacer(Modifier.weight(1f))
        }

        Spacer(Modifier.height(24.dp))
        SectionLabel("DETECTION MODE")
        // One row per DetectionMode entry, in declaration order, with the mode's detail text as
        // the subtitle.
        for (mode in DetectionMode.entries) {
            SidebarRow(
                icon = null,
                title = mode.displayName,
                subtitle = mode.detail,
                selected = mode == tuner.detectionMode,
                onClick = { tuner.detectionMode = mode },
            )
        }

        Spacer(Modifier.height(24.dp))
        SectionLabel("SENSITIVITY")
        // The slider gets the current sensitivity, and its onCommit callback writes the new value
        // back to the Tuner.
        SensitivitySlider(
            value = tuner.micSensitivity,
            titleColor = cream.copy(alpha = 0.85f),
            tickColor = cream.copy(alpha = 0.4f),
            accentColor = amber,
            onCommit = { tuner.micSensitivity = it },
        )

        Spacer(Modifier.height(24.dp))
        Text("AUDIO PROCESSED ON-DEVICE", fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp, color = amber.copy(alpha = 0.8f))
        Text("Nothing recorded · Nothing transmitted", fontSize = 11.sp, color = Color.White.copy(alpha = 0.4f))
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SectionLabel(label: String) {
    Text(
        label,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.5.sp,
        color = Color.White.copy(alpha = 0.4f),
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * The modifier order matters: clip comes before background so the selected tint has rounded
 * corners, and clickable comes before padding so the whole padded row is the tap target and its
 * ripple stays inside the clip.
 */
@Composable
fun SidebarRow(icon: (@Composable () -> Unit)?, title: String, subtitle: String? = null, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color.White.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed 18 dp slot lines titles up across rows whatever the icon's own size; with a
        // null icon the slot is left out and the title starts at the row padding.
        if (icon != null) Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) { icon() }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                title,
                color = if (selected) cream else Color.White.copy(alpha = 0.78f),
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
            if (subtitle != null) {
                Text(subtitle, fontSize = 11.sp, color = Color.White.copy(alpha = 0.4f), maxLines = 1)
            }
        }
        // A trailing check is the second marker of selection, alongside the tinted background and
        // the cream semibold title.
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(13.dp), tint = amber)
    }
}

/**
 * Sets the Tuner's instrument itself and then calls onSelect, which Sidebar uses to collapse the
 * tuning list, so the caller does not repeat the assignment.
 */
@Composable
private fun WorldInstrumentRow(tuner: Tuner, instrument: Instrument, onSelect: () -> Unit) {
    val selected = instrument.id == tuner.instrument.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color.White.copy(alpha = 0.06f) else Color.Transparent)
            .clickable { tuner.instrument = instrument; onSelect() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(instrumentIcon(instrument.symbol), null, modifier = Modifier.size(14.dp), tint = if (selected) amber else cream.copy(alpha = 0.6f))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(instrument.name, color = if (selected) cream else cream.copy(alpha = 0.78f), fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            // The region line appears only when the instrument has a non-null region; otherwise
            // the row shows the name alone.
            instrument.region?.let { Text(it, color = cream.copy(alpha = 0.4f), fontSize = 10.sp) }
        }
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(12.dp), tint = amber)
    }
}

/**
 * The arrow points up while expanded and down while collapsed; the label text is chosen by the
 * caller to match.
 */
@Composable
private fun ToggleRow(icon: ImageVector, label: String, expanded: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, modifier = Modifier.size(13.dp), tint = amber)
        Text(label, color = amber, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, modifier = Modifier.size(14.dp), tint = amber)
    }
}

/**
 * Selection is decided by tuning id, while the favorite flag is queried from TuningPreferences for
 * this instrument and tuning on each composition.
 */
@Composable
fun TuningRow(tuner: Tuner, entry: TuningEntry) {
    val selected = entry.tuning.id == tuner.tuning.id
    val favorite = TuningPreferences.isFavorite(tuner.instrument, entry.tuning)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color.White.copy(alpha = 0.08f) else Color.Transparent)
            .clickable { tuner.tuning = entry.tuning }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(tuningEntryIcon(entry.kind), null, modifier = Modifier.size(13.dp), tint = entry.iconColor)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = entry.tuning.displayName,
                color = if (selected) cream else Color.White.copy(alpha = 0.78f),
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
            // The subtitle joins the string names with a middle dot, so a three-string tuning
            // reads as its three names separated by " · "; a tuning with no strings shows the
            // title alone.
            if (entry.tuning.strings.isNotEmpty()) {
                Text(
                    text = entry.tuning.strings.joinToString(" · ") { it.displayName },
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
        // The star has its own clickable nested inside the row's, so a tap on it goes to the star
        // and toggles the favorite rather than selecting the tuning.
        Icon(
            if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
            null,
            modifier = Modifier.size(14.dp).clickable { TuningPreferences.toggleFavorite(tuner.instrument, entry.tuning) },
            tint = if (favorite) amber else Color.White.copy(alpha = 0.25f),
        )
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(13.dp), tint = amber)
    }
}

/**
 * Selected means concertA exactly equals this chip's value; because each chip assigns its own
 * literal, tapping 442 sets 442.0 and only that chip matches, while a value set elsewhere, such as
 * 441.0, leaves no chip highlighted.
 */
@Composable
fun ConcertAChip(tuner: Tuner, hz: Double, modifier: Modifier = Modifier) {
    val selected = tuner.concertA == hz
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) amber.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.04f))
            .then(if (selected) Modifier.border(1.5.dp, amber, RoundedCornerShape(10.dp)) else Modifier)
            .clickable { tuner.concertA = hz }
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // toInt truncates, so 440.0 displays as "440"; every preset here is a whole number, so
        // nothing is lost.
        Text(hz.toInt().toString(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = if (selected) amber else Color.White.copy(alpha = 0.7f))
        // copy replaces alpha rather than multiplying it, so the unit label ends at 0.7 alpha in
        // both states, with only the hue switching between amber and white.
        Text("Hz", fontSize = 9.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp, color = (if (selected) amber else Color.White.copy(alpha = 0.7f)).copy(alpha = 0.7f))
    }
}
