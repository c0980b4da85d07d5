package com.evtato

import kotlin.math.PI
import kotlin.math.sin

/** A tone with two overtones, as a plucked or bowed string gives, at 44100 Hz. */
fun tone(hz: Double, seconds: Double, amplitude: Double = 0.3): FloatArray =
    FloatArray((44100 * seconds).toInt()) { i ->
        val t = i / 44100.0
        (amplitude * (sin(2 * PI * hz * t) + 0.5 * sin(4 * PI * hz * t) + 0.25 * sin(6 * PI * hz * t)) / 1.75).toFloat()
    }

/** 16-bit samples, as a microphone hands them over. */
fun FloatArray.pcm(): ShortArray = ShortArray(size) { (this[it] * 32767).toInt().toShort() }
