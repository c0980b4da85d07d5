package com.evtato.model

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Mic sensitivity helpers.
 *
 * Sensitivity values are clamped to 0..1; 0.5 selects Normal. Higher values lower the
 * silence threshold and raise the input gain.
 */
object MicSensitivity {
    /**
     * Silence threshold and confidence both pass through their middle anchor values at this point.
     */
    const val NORMAL = 0.5

    fun confidenceMultiplier(v: Double): Float {
        val x = v.coerceIn(0.0, 1.0)
        // 0 gives 1.6, 0.5 gives 1.0, 1 gives 0.3.
        return if (x <= 0.5) lerp(1.6f, 1.0f, x / 0.5) else lerp(1.0f, 0.3f, (x - 0.5) / 0.5)
    }

    fun silenceDb(v: Double): Float {
        val x = v.coerceIn(0.0, 1.0)
        // 0 gives -42 dB, 0.5 gives -50 dB, 1 gives -66 dB.
        return if (x <= 0.5) lerp(-42f, -50f, x / 0.5) else lerp(-50f, -66f, (x - 0.5) / 0.5)
    }

    /** Signed displayed-dB delta from Normal; lower threshold (more sensitive) is positive. */
    fun offsetDbFromNormal(v: Double): Int =
        (silenceDb(NORMAL) - silenceDb(v)).roundToInt()

    fun inputGain(v: Double): Float {
        val x = v.coerceIn(0.0, 1.0)
        // The gain runs from 6 to 34 dB, about 2.0x to 50x, and is 10x at Normal.
        return 10.0.pow((6.0 + 28.0 * x) / 20.0).toFloat()
    }

    /**
     * Unclamped input: negatives read Min and values above 1 read Max.
     */
    fun label(v: Double): String = when {
        v < 0.10 -> "Min"
        v < 0.45 -> "Low"
        v <= 0.55 -> "Normal"
        v < 0.90 -> "High"
        else -> "Max"
    }

    private fun lerp(a: Float, b: Float, t: Double): Float = a + (b - a) * t.toFloat()
}
