/*
 * Renders the main tuner screen from the state held by a Tuner. It also manages a reference tone
 * and the setup and custom-tuning dialogs. TunerScreen owns the ReferenceTone and the dialog
 * flags, ties the tuner engine to the lifecycle (start and stop), and picks a phone or tablet
 * layout by width. Each child reads the tuner's current reading, precision, tuning and display
 * mode on every recomposition. Playing a tone pauses the microphone engine and remembers whether
 * it was running, so that it can be resumed once the tone stops. The private color helpers map
 * cents error against precision into three bands: green within precision, a middle color within
 * four times precision, and a warning color beyond that.
 */
package com.evtato.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evtato.audio.ReferenceTone
import com.evtato.model.MicSensitivity
import com.evtato.model.TunerDisplayMode
import com.evtato.model.Tuning
import com.evtato.model.TuningString
import com.evtato.tuner.Tuner
import com.evtato.tuner.TunerReading
import com.evtato.tuner.TunerState
import com.evtato.ui.theme.TunerColors
import com.evtato.ui.theme.SerifFamily
import kotlin.math.abs

private val cream = TunerColors.cream
private val amber = TunerColors.amber
private val green = TunerColors.green
private val rose  = TunerColors.rose

@Composable
fun TunerScreen(tuner: Tuner) {
    // Remembered so a single tone player survives recomposition. Every string cell compares its
    // frequency against this player.
    val refTone = remember { ReferenceTone() }
    // A tone still playing when the screen leaves composition is stopped and its track released.
    DisposableEffect(refTone) { onDispose { refTone.stop() } }
    // Records whether the engine was running when the first tone of a sequence started. Switching
    // from one string's tone to another keeps the original value, because it is only written while
    // no tone is playing.
    var wasRunningBeforeTone by remember { mutableStateOf(false) }
    var showSetup by remember { mutableStateOf(false) }
    var showCustomTuning by remember { mutableStateOf(false) }

    // Animates toward the band color over 400 ms instead of jumping. An unvoiced reading targets
    // Transparent, so the background glow fades out rather than vanishing.
    val glow by animateColorAsState(
        glowColor(tuner.reading, tuner.detectionMode.precision),
        tween(400), label = "glow"
    )

    // Lifecycle: pause engine when backgrounded
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer maps ON_START to tuner.start() and ON_STOP to tuner.stop(). A lifecycle
    // observer added to an owner that is already started receives the catch-up events, so the
    // engine also starts when the screen first appears.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START  -> tuner.start()
                Lifecycle.Event.ON_STOP   -> tuner.stop()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect's block must end in its disposal result, so the value this helper
        // returns serves as the cleanup for the observer added just above.
        TunerScreenDisposeEffect(lifecycleOwner, observer)
    }

    // Restore mic after reference tone stops externally
    LaunchedEffect(refTone.isPlaying) {
        // The effect reruns each time the key value changes. When a tone ends, the engine is
        // restarted only if it was running before the tone. Clearing the flag keeps a later stop
        // from resuming twice. handleToggleTone clears the flag itself when it stops the tone, so
        // this branch then does nothing.
        if (!refTone.isPlaying && wasRunningBeforeTone) {
            tuner.resumeAfterReferenceTone(true)
            wasRunningBeforeTone = false
        }
    }

    // Tapping the string whose tone is already playing stops it and restores the engine. Tapping
    // any other string starts or retunes the tone. Example: a tone plays at 110.0 Hz and the
    // 146.83 Hz string is tapped. isSame is false and the tone is still playing, so
    // pauseForReferenceTone is skipped, the saved flag stays as it was, and play switches the
    // pitch.
    fun handleToggleTone(string: TuningString) {
        val freq = string.frequency
        // Frequencies are Doubles, so equality is tested within 0.01 Hz rather than with ==.
        val isSame = refTone.isPlaying && abs(refTone.currentFrequency - freq) < 0.01
        if (isSame) {
            refTone.stop()
            // The saved flag is passed through, so an engine that was already stopped before the
            // tone stays stopped.
            tuner.resumeAfterReferenceTone(wasRunningBeforeTone)
            wasRunningBeforeTone = false
        } else {
            if (!refTone.isPlaying) wasRunningBeforeTone = tuner.pauseForReferenceTone()
            refTone.play(freq)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Background gradient
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(TunerColors.bgTop, TunerColors.bgMid, TunerColors.bgBottom)
                    )
                )
        )
        // Pitch-colored radial glow
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(glow.copy(alpha = 0.15f), Color.Transparent),
                        radius = 900f
                    )
                )
        )

        // Permission and error states replace the whole tuner UI. The error view's retry calls
        // start() again. Any other state shows the normal layout over the same backgrounds.
        when (val state = tuner.state) {
            is TunerState.PermissionDenied -> PermissionDeniedView()
            is TunerState.Error -> ErrorView(state.message) { tuner.start() }
            else -> {
                // Width in dp decides the layout. For example, 411 dp gives the phone layout and
                // 800 dp the tablet layout.
                val isTablet = LocalConfiguration.current.screenWidthDp >= 600
                if (isTablet) {
                    // The tablet layout opens the custom editor directly, while the phone layout
                    // goes through the setup sheet.
                    TabletLayout(tuner, refTone, onCustomEditor = { showCustomTuning = true }, onToggleTone = { handleToggleTone(it) })
                } else {
                    PhoneLayout(tuner, refTone, onSetup = { showSetup = true }, onToggleTone = { handleToggleTone(it) })
                }
            }
        }
    }

    // The dialogs are composed after the main Box, so they draw on top of it. Adding a custom
    // tuning from the sheet sets the editor flag without clearing showSetup, so both can be shown
    // at once.
    if (showSetup) {
        SetupSheet(tuner, onDismiss = { showSetup = false }, onAddCustom = { showCustomTuning = true })
    }
    if (showCustomTuning) {
        CustomTuningEditor(
            instrument = tuner.instrument,
            onDismiss = { showCustomTuning = false },
            onSave = { c: Tuning? -> c?.let { tuner.tuning = it } }
        )
    }
}

// ---------------------------------------------------------------------------
// Phone layout
// ---------------------------------------------------------------------------
@Composable
private fun PhoneLayout(
    tuner: Tuner,
    refTone: ReferenceTone,
    onSetup: () -> Unit,
    onToggleTone: (TuningString) -> Unit,
) {
    // The three weighted spacers split the leftover height equally around the note display and the
    // strobe or needle view. This keeps the header at the top and the string selector and meter at
    // the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar: instrument picker and sensitivity badge
        CompactHeader(tuner, onSetup)

        Spacer(Modifier.weight(1f))

        // Note + Hz + cents
        NoteDisplay(tuner.reading, tuner.detectionMode.precision, noteSize = 140)

        Spacer(Modifier.weight(1f))

        // 140dp tall, default 24dp side padding
        TunerDisplay(tuner, height = 140)

        Spacer(Modifier.weight(1f))

        // String selector + footer
        StringSelector(tuner, refTone, onSetup, onToggleTone, modifier = Modifier.padding(bottom = 20.dp))
        // Uses the same 20 dp bottom padding as the selector, so the meter has room above the
        // system bar inset.
        FooterControls(tuner.reading.inputLevel, modifier = Modifier.padding(bottom = 20.dp))
    }
}

// ---------------------------------------------------------------------------
// Tuner display (strobe/needle) — used in phone layout
// ---------------------------------------------------------------------------
@Composable
fun TunerDisplay(tuner: Tuner, height: Int, sidePadding: Int = 24) {
    // Tapping anywhere in the box toggles between strobe and needle. Both views get the same
    // cents, voiced flag and precision as their tolerance.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .padding(horizontal = sidePadding.dp)
            .clickable { tuner.toggleDisplayMode() }
    ) {
        // Any mode other than STROBE falls through to the needle view.
        if (tuner.displayMode == TunerDisplayMode.STROBE) {
            StrobeView(
                cents = tuner.reading.cents,
                voiced = tuner.reading.voiced,
                tolerance = tuner.detectionMode.precision,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            NeedleView(
                cents = tuner.reading.cents,
                voiced = tuner.reading.voiced,
                tolerance = tuner.detectionMode.precision,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Compact header (phone) — instrument picker + inline sensitivity badge
// ---------------------------------------------------------------------------
@Composable
private fun CompactHeader(tuner: Tuner, onSetup: () -> Unit) {
    // The weighted spacer pushes the concert-A text and the sensitivity badge to the right edge,
    // and the instrument badge stays on the left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Instrument picker (profile badge)
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable(onClick = onSetup)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon is chosen from the instrument's symbol, and both the badge and the arrow
            // open the same setup callback.
            val icon = instrumentIcon(tuner.instrument.symbol)
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = cream)
            Text(
                text = tuner.instrument.name,
                color = cream,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = cream.copy(0.6f)
            )
        }

        Spacer(Modifier.weight(1f))

        // Concert A indicator (only shown when not at default 440)
        if (tuner.concertA != 440.0) {
            // toInt() truncates, so a concert A of 442.5 is shown as "A = 442".
            Text(
                text = "A = ${tuner.concertA.toInt()}",
                modifier = Modifier.padding(end = 10.dp),
                color = amber,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Sensitivity badge — tappable, opens setup
        SensitivityBadge(tuner, onSetup)
    }
}

@Composable
private fun SensitivityBadge(tuner: Tuner, onSetup: () -> Unit) {
    // Builds the badge text from the sensitivity label plus its dB offset from normal. An offset
    // of 0 adds nothing, +6 gives " +6 dB", and -6 gives " -6 dB" because the negative number
    // carries its own minus sign.
    val label = MicSensitivity.label(tuner.micSensitivity)
    val offsetDb = MicSensitivity.offsetDbFromNormal(tuner.micSensitivity)
    val offsetStr = when {
        offsetDb == 0 -> ""
        offsetDb > 0  -> " +${offsetDb} dB"
        else          -> " ${offsetDb} dB"
    }
    // Only boosted sensitivity is highlighted in amber. Normal and reduced settings share the dim
    // cream color.
    val color = if (offsetDb > 0) amber else cream.copy(0.6f)

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onSetup)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(Icons.Filled.GraphicEq, contentDescription = null, modifier = Modifier.size(12.dp), tint = color)
        Text(
            text = "$label$offsetStr",
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ---------------------------------------------------------------------------
// Note display
// ---------------------------------------------------------------------------
@Composable
fun NoteDisplay(reading: TunerReading, precision: Double, noteSize: Int) {
    // The note name scales with noteSize. For example, 140 gives 119 sp.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Large note name at 0.85× note size
        Text(
            text = reading.noteName,
            color = displayColor(reading, precision),
            fontSize = (noteSize * 0.85).sp,
            fontWeight = FontWeight.Light,
            fontFamily = SerifFamily,
        )

        // The fixed 22 dp height keeps the layout below from jumping when the Hz and cents texts
        // appear or disappear with voicing.
        Row(
            modifier = Modifier.height(22.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (reading.voiced) {
                Text(
                    text = "%.2f Hz".format(reading.frequency),
                    color = cream.copy(0.5f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Cents only shown when voiced and at least 0.1 cent off
            if (reading.voiced && abs(reading.cents) >= 0.1) {
                // centsColor does not check voiced itself. It is safe to call only because this
                // branch already requires a voiced reading.
                Text(
                    text = centsText(reading.cents, precision),
                    color = centsColor(reading, precision),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// String selector
// ---------------------------------------------------------------------------
@Composable
fun StringSelector(
    tuner: Tuner,
    referenceTone: ReferenceTone,
    onSetup: () -> Unit,
    onToggleTone: (TuningString) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = tuner.tuning.strings
    // With no strings, the selector renders nothing at all, including the tuning name row.
    if (strings.isEmpty()) return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tuning name row (tappable to open setup)
        Row(
            modifier = Modifier.clickable(onClick = onSetup),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = tuner.tuning.displayName.uppercase(),
                color = cream.copy(0.55f),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.2.sp,
            )
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = cream.copy(0.4f)
            )
        }

        // Scrolling strip for more than 8 cells, equal-width row for fewer
        if (strings.size > 8) {
            // Cells have a fixed 60 dp width so that a long tuning scrolls sideways. In the else
            // branch, each cell gets weight 1, so six strings each take a sixth of the width minus
            // the spacing.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .height(58.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (string in strings) {
                    StringCell(tuner, referenceTone, string, onToggleTone, modifier = Modifier.width(60.dp))
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (string in strings) {
                    StringCell(tuner, referenceTone, string, onToggleTone, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun StringCell(
    tuner: Tuner,
    refTone: ReferenceTone,
    string: TuningString,
    onToggle: (TuningString) -> Unit,
    modifier: Modifier = Modifier,
) {
    val reading = tuner.reading
    val precision = tuner.detectionMode.precision
    // A string counts as nearest only while the reading is voiced, so highlights clear as soon as
    // the sound stops.
    val isNearest = reading.nearestString?.id == string.id && reading.voiced
    // Any string within 0.01 Hz of the playing tone is marked as playing, so two strings tuned to
    // the same pitch light up together.
    val isPlaying = refTone.isPlaying && abs(refTone.currentFrequency - string.frequency) < 0.01
    val isTuned = string.id in tuner.tunedStringIDs
    // "In tune" needs both the nearest match and a cents error below precision. A tuned string
    // that is not currently sounding does not qualify.
    val inTune = isNearest && abs(reading.cents) < precision

    // The text and background colors share a priority order: playing tone first, then the
    // currently sounding string, then strings already marked tuned.
    val textColor = when {
        isPlaying -> amber
        isNearest -> cream
        isTuned   -> green.copy(0.85f)
        else      -> cream.copy(0.45f)
    }
    val bgColor = when {
        isPlaying -> amber.copy(0.18f)
        isNearest -> Color.White.copy(0.12f)
        isTuned   -> green.copy(0.10f)
        else      -> Color.White.copy(0.04f)
    }
    // The border priority differs from the fill. A nearest string that is not yet in tune gets no
    // border, and the green border appears only once it is within precision.
    val borderColor = when {
        isPlaying -> amber.copy(0.60f)
        inTune    -> green.copy(0.70f)
        isTuned   -> green.copy(0.35f)
        else      -> Color.Transparent
    }

    val cellShape = RoundedCornerShape(8.dp)
    // The border is added only when one of the three states applies, so plain cells carry no
    // border modifier.
    val borderMod = if (isPlaying || inTune || isTuned)
        Modifier.border(1.dp, borderColor, cellShape) else Modifier

    // Clipping comes before the background and the click modifier, so both the fill and the ripple
    // follow the rounded shape. Padding comes after clickable, so the padded area is tappable too.
    Column(
        modifier = modifier
            .clip(cellShape)
            .background(bgColor)
            .then(borderMod)
            .clickable { onToggle(string) }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Note name
        Text(
            text = string.displayName,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // Fixed slot — played (dots), tuned (checkmark), or empty (for even height)
        Box(modifier = Modifier.height(4.dp), contentAlignment = Alignment.Center) {
            // A playing tone shows three dots instead of the check, even on a string already
            // marked tuned. With neither state, the slot stays empty but keeps its height.
            when {
                isPlaying -> Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(3) {
                        Box(modifier = Modifier.size(3.dp).clip(CircleShape).background(amber))
                    }
                }
                isTuned -> Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(8.dp),
                    tint = green
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Footer controls — level meter only
// ---------------------------------------------------------------------------
@Composable
fun FooterControls(inputLevel: Float, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The input level goes straight to a fixed 100 by 4 dp meter, centered in the row.
        LevelMeter(inputLevel, modifier = Modifier.width(100.dp).height(4.dp))
    }
}

// ---------------------------------------------------------------------------
// Color helpers
// ---------------------------------------------------------------------------
private fun displayColor(reading: TunerReading, precision: Double) = when {
    // The note name stays readable while unvoiced but is dimmed to 40%. The bands match glowColor
    // and centsColor, but here the middle band is plain cream instead of amber.
    !reading.voiced -> cream.copy(0.4f)
    abs(reading.cents) < precision     -> green
    abs(reading.cents) < precision * 4 -> cream
    else                               -> cream.copy(0.85f)
}

/**
 * Example with a precision of 2 cents: an error of 1.5 gives green, 5 gives amber because it is
 * under 8, and 12 gives rose.
 */
private fun glowColor(reading: TunerReading, precision: Double) = when {
    !reading.voiced -> Color.Transparent
    abs(reading.cents) < precision     -> green
    abs(reading.cents) < precision * 4 -> amber
    else                               -> rose
}

/**
 * This omits the voiced check that the other two helpers have, so callers must handle unvoiced
 * readings first.
 */
private fun centsColor(reading: TunerReading, precision: Double) = when {
    abs(reading.cents) < precision     -> green
    abs(reading.cents) < precision * 4 -> amber
    else                               -> rose.copy(0.85f)
}

/**
 * Zero counts as positive and prints "+0.0¢". Negative values use the minus character with the
 * absolute value, so -3.46 becomes "−3.5¢".
 */
private fun centsText(cents: Double, precision: Double): String {
    val sign = if (cents >= 0) "+" else "−"
    return "$sign%.1f¢".format(abs(cents))
}
