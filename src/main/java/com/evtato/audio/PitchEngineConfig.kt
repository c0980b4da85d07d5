/*
 * Settings passed unchanged to the native pitch engine at creation; the defaults use a hop of half
 * the buffer.
 */
package com.evtato.audio

data class PitchEngineConfig(
    val sampleRate: Float = 44100f,
    val bufferSize: Int = 2048,
    val hopSize: Int = 1024,
    val highPassHz: Float = 70f,
    val lowPassHz: Float = 1000f,
    val confidenceMin: Float = 0.85f,
    val silenceDb: Float = -50f,
    val pitchTolerance: Float = 0.15f,
    val medianWindow: Int = 5,
)
