/*
 * Draws the tuner's display widgets with Compose: a needle gauge, a strobe band, an input level
 * meter and a sensitivity slider. The needle and strobe take the same inputs (cents offset, voiced
 * flag, tolerance) and use the same colour rule: green inside the tolerance, amber inside four
 * times the tolerance, rose beyond that, and faded cream when there is no voice. The strobe's
 * motion comes from a frame loop that adds to a pixel offset held in state, and its Canvas redraws
 * from that offset. The slider keeps its own local value while dragging and only hands it to the
 * caller when the drag ends.
 */
package com.evtato.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtato.model.MicSensitivity
import com.evtato.ui.theme.TunerColors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private val cream = TunerColors.cream
private val amber = TunerColors.amber
private val green = TunerColors.green
private val rose = TunerColors.rose

// ───────────────────────────── Needle ─────────────────────────────

@Composable
fun NeedleView(cents: Double, voiced: Boolean, tolerance: Double, modifier: Modifier = Modifier) {
    // Clamps the offset to ±50 cents and scales it to -1..1, so 75 cents becomes 1.0 and -25
    // becomes -0.5; the spring then moves the needle toward that value instead of jumping to it.
    val clamped = max(-50.0, min(50.0, cents)) / 50.0
    val animated by animateFloatAsState(
        targetValue = clamped.toFloat(),
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 380f),
        label = "needle",
    )
    val targetGlow = if (voiced) 1.0f else 0.3f
    val animatedGlow by animateFloatAsState(targetGlow, tween(200), label = "needleOpacity")

    // The colour is chosen from the raw, unclamped cents. With tolerance 5, an offset of 3 is
    // green, 12 is amber and 25 is rose.
    val accent = when {
        !voiced -> cream.copy(alpha = 0.3f)
        abs(cents) < tolerance -> green
        abs(cents) < tolerance * 4 -> amber
        else -> rose
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val w = size.width
            val h = size.height
            val centerX = w / 2f

            // For a gauge, draw the band of "in-tune" cents around the center
            val band = w * (tolerance / 50.0)
            // The gauge covers 100 cents across the full width, so a band of ±tolerance is
            // w·tolerance/50 wide. For example, w=300 and tolerance 5 give a 30 px band centred on
            // the middle.
            drawRect(
                color = green.copy(alpha = 0.06f),
                topLeft = Offset(centerX - (band / 2).toFloat(), h * 0.225f),
                size = androidx.compose.ui.geometry.Size(band.toFloat(), h * 0.55f),
            )

            // Ticks
            for (i in 0..10) {
                // Eleven ticks spread from 0 to w, one every 10 cents.
                val x = (i.toFloat() / 10f) * w
                // Index 5 matches the first branch, so the middle tick is the longest and the
                // 0,5,10 branch only lengthens the two end ticks.
                val length = when (i) {
                    5 -> h * 0.30f
                    0, 5, 10 -> h * 0.18f
                    else -> h * 0.10f
                }
                val width = if (i == 5) 1.5f else 1f
                drawRect(
                    color = cream.copy(alpha = if (i == 5) 0.5f else 0.15f),
                    topLeft = Offset(x - width / 2f, (h - length) / 2f),
                    size = androidx.compose.ui.geometry.Size(width, length),
                )
            }

            // Needle
            val nx = centerX + animated * (centerX - 24f)
            val length = h * 0.62f
            // The needle sits at centerX + animated·(centerX−24), so full deflection stops 24 px
            // short of the edge (w=300 gives 276). Its alpha is the accent's own alpha multiplied
            // by the animated glow, so an unvoiced needle fades further.
            drawRoundRect(
                color = accent.copy(alpha = accent.alpha * animatedGlow),
                topLeft = Offset(nx - 2f, (h - length) / 2f),
                size = androidx.compose.ui.geometry.Size(4f, length),
                cornerRadius = CornerRadius(2f, 2f),
            )
        }
        // These labels sit under the ends and centre of the canvas, matching the ±50 cent clamp
        // above.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("♭ 50", color = cream.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text("0", color = cream.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text("50 ♯", color = cream.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// ───────────────────────────── Strobe ─────────────────────────────

@Composable
fun StrobeView(cents: Double, voiced: Boolean, tolerance: Double, modifier: Modifier = Modifier) {
    val inTune = voiced && abs(cents) < tolerance
    val stripeWidth = 26f

    // Drift speed in px/sec. Flat → left, sharp → right. When in-tune, freeze.
    fun driftSpeed(): Double {
        // Speed is 0 when unvoiced or in tune. Otherwise it is 8 + 3·min(|cents|,50) px/s, with
        // the sign taken from the cents. For example, -10 cents gives -38 px/s and 60 cents is
        // capped at 158 px/s.
        if (!voiced || inTune) return 0.0
        val m = min(abs(cents), 50.0) * 3.0
        val sign = if (cents < 0) -1 else 1
        // positive offset == rightward
        return sign * (8.0 + m)
    }

    // The offset lives in snapshot state and the Canvas reads it while drawing, so each update
    // triggers a redraw. The value remembered in lastMs survives restarts of the effect.
    val driftPx = remember { mutableFloatStateOf(0f) }
    var lastMs by remember { mutableLongStateOf(0L) }
    // The effect restarts whenever voiced, inTune or cents changes, so driftSpeed always reads the
    // current reading. A lastMs of 0 marks the very first frame, which has no earlier frame to
    // measure dt from and is skipped.
    LaunchedEffect(voiced, inTune, cents) {
        while (true) {
            withFrameMillis { frameMs ->
                if (lastMs != 0L) {
                    val dt = (frameMs - lastMs) / 1000.0
                    val delta = (driftSpeed() * dt).toFloat()
                    var next = driftPx.floatValue + delta
                    val modulus = stripeWidth * 2f
                    // Wraps the offset into [0, 2·stripeWidth) and also handles negative values.
                    // With modulus 52, -5 % 52 is -5, adding 52 gives 47, and the final % 52 keeps
                    // 47.
                    next = ((next % modulus) + modulus) % modulus
                    driftPx.floatValue = next
                }
                lastMs = frameMs
            }
        }
    }

    val stripeAccent = when {
        !voiced -> cream.copy(alpha = 0.18f)
        inTune -> green
        abs(cents) < tolerance * 4 -> amber
        else -> rose
    }
    // An in-tune reading also brightens the outline and doubles its stroke width.
    val frameColor = if (inTune) green.copy(alpha = 0.6f) else cream.copy(alpha = 0.12f)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Drawing starts one full stripe period left of zero, so for any offset in [0,52) the
            // left edge is still covered. Because the pattern repeats every 52 px, wrapping the
            // offset causes no visible jump.
            var x = -stripeWidth * 2f + driftPx.floatValue
            var i = 0
            while (x < w + stripeWidth) {
                // Only even slots are filled, so painted stripes and gaps alternate, each
                // stripeWidth wide.
                if (i % 2 == 0) {
                    drawRect(
                        color = stripeAccent.copy(alpha = if (voiced) 0.9f else 0.5f),
                        topLeft = Offset(x, 0f),
                        size = androidx.compose.ui.geometry.Size(stripeWidth, h),
                    )
                }
                x += stripeWidth
                i++
            }
            // Center cream line
            drawRect(
                color = cream.copy(alpha = 0.5f),
                topLeft = Offset(w / 2f - 0.75f, 0f),
                size = androidx.compose.ui.geometry.Size(1.5f, h),
            )
            // Frame outline
            drawRoundRect(
                color = frameColor,
                cornerRadius = CornerRadius(12f, 12f),
                style = Stroke(width = if (inTune) 2f else 1f),
            )
        }
    }
}

// ───────────────────────────── Level Meter ─────────────────────────────

@Composable
fun LevelMeter(level: Float, modifier: Modifier = Modifier) {
    // The short 50 ms tween smooths level jumps without lagging behind. The fill fraction is
    // clamped to 0..1, so out-of-range levels neither overflow nor draw a negative width.
    val animated by animateFloatAsState(targetValue = level, animationSpec = tween(50), label = "level")
    Canvas(modifier = modifier) {
        val h = size.height
        // A corner radius of half the height makes both the track and the fill pill-shaped.
        drawRoundRect(color = Color.White.copy(alpha = 0.08f), cornerRadius = CornerRadius(h / 2, h / 2))
        drawRoundRect(
            color = cream.copy(alpha = 0.45f),
            size = androidx.compose.ui.geometry.Size(size.width * animated.coerceIn(0f, 1f), h),
            cornerRadius = CornerRadius(h / 2, h / 2),
        )
    }
}

// ───────────────────────────── Sensitivity Slider ─────────────────────────────

@Composable
fun SensitivitySlider(
    value: Double,
    titleColor: Color,
    tickColor: Color,
    accentColor: Color,
    onCommit: (Double) -> Unit,
) {
    // The remember has no key, so after the first composition a new value from the caller does not
    // reset v.
    var v by remember { mutableFloatStateOf(value.toFloat()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Sensitivity", color = titleColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(
                MicSensitivity.label(v.toDouble()),
                color = accentColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Slider(
            value = v,
            onValueChange = { v = it },
            valueRange = 0f..1f,
            onValueChangeFinished = { onCommit(v.toDouble()) },
            colors = SliderDefaults.colors(
                thumbColor = accentColor,
                activeTrackColor = accentColor,
            ),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // These three labels are spaced evenly under the 0..1 track.
            Text("Low", color = tickColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            Text("Normal", color = tickColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            Text("Max", color = tickColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
        }
    }
}
