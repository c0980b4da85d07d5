/*
 * Builds the tuner's setup screen as a full-height modal bottom sheet whose controls read from the
 * shared Tuner and write the user's choices straight back to it: instrument, concert A pitch,
 * detection mode and mic sensitivity. Two pieces of local UI state, showWorld and showAllTunings,
 * only decide which lists are expanded and never reach the Tuner. Small private composables draw
 * section headers, expand toggles, concert A buttons and external links, so the sheet body is
 * mostly layout plus click handlers. Creating a custom tuning is not done here; that click is
 * handed to the caller through onAddCustom.
 */
package com.evtato.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtato.model.DetectionMode
import com.evtato.model.Instrument
import com.evtato.tuner.Tuner
import com.evtato.ui.theme.TunerColors

/**
 * File-level colour aliases read by the sheet and its helpers, so each composable uses the same
 * theme values without repeating the TunerColors lookups.
 */
private val cream = TunerColors.cream
private val amber = TunerColors.amber

// ─── Setup sheet ──────────────────────────────────────────────────────────
// Setup content (instrument, tuning, concert A, detection mode, sensitivity,
// about links) shown as a modal bottom sheet.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupSheet(
    tuner: Tuner,
    onDismiss: () -> Unit,
    onAddCustom: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height with no half-open
    // resting stop, which suits a long scrolling column of settings.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Held with remember rather than rememberSaveable, so it survives recomposition but only lasts
    // while this composable stays in composition.
    var showWorld by remember { mutableStateOf(false) }
    // Every instrument click resets this to false, so a tunings list expanded for one instrument
    // does not stay open after switching to another.
    var showAllTunings by remember { mutableStateOf(false) }
    // Captured during composition because the About click lambdas are not composable and cannot
    // read LocalContext themselves.
    val context = LocalContext.current

    // Swipe or scrim dismissal is only reported through onDismiss; whether the sheet then leaves
    // the screen is decided by the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = TunerColors.bgMid,
    ) {
        // The whole body scrolls inside the sheet, and the 40dp bottom padding keeps the last link
        // clear of the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 40.dp),
        ) {
            Text(
                "Setup",
                color = cream,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(vertical = 12.dp),
            )

            // ── Instrument ─────────────────────────────────────────────
            SetupSection(title = "Instrument")
            // Featured instruments are always listed. Selection is matched by id rather than
            // object identity, so an equal instrument held by the Tuner still shows as selected.
            Instrument.featured.forEach { inst ->
                SidebarRow(
                    icon = SetupSheetInstrumentIcon(inst, tuner),
                    title = inst.name,
                    selected = inst.id == tuner.instrument.id,
                    onClick = {
                        tuner.instrument = inst
                        showAllTunings = false
                    },
                )
            }
            // Null when the current instrument is a featured one; otherwise this is the current
            // instrument from the non-featured list.
            val nonFeaturedSelected = Instrument.nonFeatured.find { it.id == tuner.instrument.id }
            // Three cases: expanded shows every non-featured instrument with its region; collapsed
            // with a non-featured instrument selected pins just that one row so the choice stays
            // visible; collapsed with a featured instrument selected shows no extra rows.
            if (showWorld) {
                Instrument.nonFeatured.forEach { inst ->
                    SidebarRow(
                        icon = SetupSheetInstrumentIcon(inst, tuner),
                        title = inst.name,
                        subtitle = inst.region,
                        selected = inst.id == tuner.instrument.id,
                        onClick = {
                            tuner.instrument = inst
                            showAllTunings = false
                        },
                    )
                }
            } else if (nonFeaturedSelected != null) {
                // The pinned row is always marked selected, and its click does nothing because the
                // instrument is already chosen. Its icon comes from
                // SetupSheetCurrentInstrumentIcon rather than the per-instrument icon used in the
                // lists.
                SidebarRow(
                    icon = SetupSheetCurrentInstrumentIcon(nonFeaturedSelected),
                    title = nonFeaturedSelected.name,
                    subtitle = nonFeaturedSelected.region,
                    selected = true, // fixed, non-clickable
                    onClick = { },
                )
            }
            // The label text and the arrow direction both follow showWorld, so one row both
            // expands and collapses the world list.
            SetupToggle(
                icon = Icons.Filled.Public,
                label = if (showWorld) "Hide world instruments" else "Show world instruments",
                expanded = showWorld,
                onClick = { showWorld = !showWorld },
            )
            Spacer(Modifier.height(16.dp))

            // ── Tuning ─────────────────────────────────────────────────
            if (shouldShowTuningSection(tuner.instrument)) {
                // This whole tuning block appears only when shouldShowTuningSection accepts the
                // current instrument; otherwise the sheet goes straight from instruments to
                // Concert A.
                SetupSection(title = "Tuning")
                // featuredTunings receives both the instrument and the current tuning, and each
                // entry is drawn by TuningRow with the tuner so that row can handle its own
                // selection.
                featuredTunings(tuner.instrument, tuner.tuning).forEach { entry ->
                    TuningRow(tuner, entry)
                }
                SetupToggle(
                    icon = Icons.AutoMirrored.Filled.List,
                    label = if (showAllTunings) "Hide all tunings" else "Show all tunings",
                    expanded = showAllTunings,
                    onClick = { showAllTunings = !showAllTunings },
                )
                // The remaining tunings and the Add Custom Tuning row appear only while this list
                // is expanded, so adding a custom tuning is reachable only after expanding it.
                if (showAllTunings) {
                    allOtherTunings(tuner.instrument, tuner.tuning).forEach { entry ->
                        TuningRow(tuner, entry)
                    }
                    // The sheet does not create the tuning itself; a tap simply invokes the
                    // caller's onAddCustom.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onAddCustom)
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = null,
                            tint = amber,
                            modifier = Modifier.size(14.dp),
                        )
                        Text("Add Custom Tuning", color = amber, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // ── Concert A ──────────────────────────────────────────────
            SetupSection(title = "Concert A")
            // Concert A presets are laid out as a two-column grid. Each button gets weight(1f), so
            // both cells in a row share the width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A button lights only when tuner.concertA equals its value exactly as a Double;
                // for example, a concertA of 441.0 set elsewhere leaves all five buttons
                // unselected.
                ConcertAButton(tuner, 440.0, "440 Hz", "Standard", Modifier.weight(1f))
                ConcertAButton(tuner, 442.0, "442 Hz", "Orchestral", Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConcertAButton(tuner, 432.0, "432 Hz", "Alternative", Modifier.weight(1f))
                ConcertAButton(tuner, 430.0, "430 Hz", "Classical", Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConcertAButton(tuner, 415.0, "415 Hz", "Baroque", Modifier.weight(1f))
                // The fifth preset has no partner, so a weighted Spacer fills the second cell and
                // keeps the 415 Hz button at half width instead of stretching across the row.
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))

            // ── Detection Mode ─────────────────────────────────────────
            SetupSection(title = "Detection Mode")
            // One row is drawn per DetectionMode entry, in declaration order. A tap assigns that
            // mode to the tuner, and the check mark appears only on the row equal to
            // tuner.detectionMode.
            DetectionMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { tuner.detectionMode = mode }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) lets the text column take the remaining width, pushing the
                    // optional check icon to the right edge.
                    Column(Modifier.weight(1f)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                mode.displayName,
                                color = cream,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                mode.detail,
                                color = cream.copy(alpha = 0.5f),
                                fontSize = 12.sp,
                            )
                        }
                        // The description is capped at two lines so a long one cannot make a
                        // single mode row grow taller.
                        Text(
                            mode.description,
                            color = cream.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                            maxLines = 2,
                        )
                    }
                    if (mode == tuner.detectionMode) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            tint = amber,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // ── Sensitivity slider ─────────────────────────────────────
            SetupSection(title = "Sensitivity")
            // The slider starts from the tuner's current micSensitivity, and the tuner is updated
            // only when SensitivitySlider invokes onCommit.
            SensitivitySlider(
                value = tuner.micSensitivity,
                titleColor = cream.copy(alpha = 0.85f),
                tickColor = cream.copy(alpha = 0.4f),
                accentColor = amber,
                onCommit = { tuner.micSensitivity = it },
            )
            Spacer(Modifier.height(16.dp))

            // ── About / legal ──────────────────────────────────────────
            SetupSection(title = "About")
            // Each About link builds an ACTION_VIEW intent for a web address and starts it with
            // the context captured above, leaving it to the system to choose the app that opens
            // it.
            AboutLink(
                icon = Icons.Filled.Lock,
                label = "Privacy Policy",
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://pitchapp.example/privacy")),
                    )
                },
            )
            AboutLink(
                icon = Icons.Filled.Public,
                label = "Visit pitchapp.example",
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://pitchapp.example")),
                    )
                },
            )
        }
    }
}

@Composable
private fun SetupSection(title: String) {
    // Section headers are uppercased in code, so callers pass normal-case titles; the wide letter
    // spacing and dim white set them apart from the cream item text.
    Text(
        title.uppercase(),
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

@Composable
private fun SetupToggle(
    icon: ImageVector,
    label: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the touch target. The label's weight(1f) pushes the arrow to the end, and
    // the arrow points up while expanded and down while collapsed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = amber, modifier = Modifier.size(16.dp))
        Text(label, color = amber, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.5f),
            modifier = Modifier.size(16.dp),
        )
    }
}

@Composable
private fun ConcertAButton(
    tuner: Tuner,
    freq: Double,
    freqLabel: String,
    label: String,
    modifier: Modifier,
) {
    // Selection is derived from the tuner on every recomposition rather than stored, so whichever
    // control changes concertA, this button reflects the new value.
    val selected = tuner.concertA == freq
    // A selected button gets an amber-tinted background and border; an unselected one gets a faint
    // white fill and no border.
    val bg = if (selected) amber.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f)
    // Modifier order matters here: clip comes before background and clickable so both the fill and
    // the ripple follow the rounded corners, and padding comes last so it sits inside the tap
    // area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(
                if (selected) Modifier.border(1.5.dp, amber, RoundedCornerShape(12.dp)) else Modifier,
            )
            .clickable { tuner.concertA = freq }
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the frequency text turns amber when selected; the caption below stays dim cream in
        // both states.
        Text(
            freqLabel,
            color = if (selected) amber else cream,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            label,
            color = cream.copy(alpha = 0.5f),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun AboutLink(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Laid out like SetupToggle, but with a trailing open-in-new icon. Because every icon has a
    // null contentDescription, the label text is the only accessible name.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = cream, modifier = Modifier.size(18.dp))
        Text(label, color = cream, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            tint = cream.copy(alpha = 0.5f),
            modifier = Modifier.size(14.dp),
        )
    }
}
