/*
 * Synthesises a three-second harmonic tone into a float buffer, loads it into a static AudioTrack
 * and loops it until stopped, exposing isPlaying and currentFrequency as Compose state. play
 * always tears down the previous track through stop before building a new one, then schedules a
 * main-thread runnable that calls stop after maxDurationMs. stop is the single teardown path: it
 * cancels that runnable, releases the track and resets both state fields, so toggle, auto-stop and
 * replacement all leave the same state.
 */
package com.evtato.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.PI
import kotlin.math.sin

/**
 * A reference-tone generator that loops a steady note so the user can
 * compare it against a string. Only one tone plays at a time.
 *
 * Audio is synthesised as an additive-sine tone (fundamental + low
 * harmonics with gentle fade in/out to avoid clicks) and played via a
 * static [AudioTrack] which supports sample-accurate looping.
 */
class ReferenceTone {

    /**
     * Backed by mutableStateOf, so composables reading it recompose when play or stop change it.
     */
    var isPlaying by mutableStateOf(false)
        private set
    var currentFrequency by mutableStateOf(0.0)
        private set

    private var track: AudioTrack? = null
    /**
     * Used both for the AudioFormat and for turning seconds into sample counts in makeToneBuffer;
     * if the two differed, the pitch would shift.
     */
    private val sampleRate = 44100
    /**
     * 8 000 ms is about 2.67 passes of the three-second loop before auto-stop.
     */
    private val maxDurationMs = 8_000L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var autoStop: Runnable? = null

    /** Play [frequency] as a steady tone, replacing any existing one. */
    fun play(frequency: Double) {
        // Non-positive frequencies return before stop(), so a tone that is already playing keeps
        // going.
        if (frequency <= 0) return
        stop()

        val buffer = makeToneBuffer(frequency = frequency, durationSeconds = 3.0)

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // The buffer size is four bytes per float sample: 132 300 samples × 4 = 529 200 bytes,
        // because static mode holds the whole clip at once.
        val t = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer.size * 4)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // Data is written before setLoopPoints, whose end is given in frames; mono float has one
        // frame per sample, so buffer.size spans the clip.
        t.write(buffer, 0, buffer.size, AudioTrack.WRITE_BLOCKING)
        // Loop the whole buffer until stopped — -1 = loop forever.
        t.setLoopPoints(0, buffer.size, -1)
        t.setVolume(0.7f)
        track = t
        t.play()
        currentFrequency = frequency
        isPlaying = true

        // Safety: auto-stop after maxDurationMs so a forgotten tone doesn't run forever.
        val runnable = Runnable { stop() }
        autoStop = runnable
        mainHandler.postDelayed(runnable, maxDurationMs)
    }

    /** Stop playback immediately. */
    fun stop() {
        // Cancelling first keeps an earlier play's timer from stopping a newer tone.
        autoStop?.let { mainHandler.removeCallbacks(it) }
        autoStop = null
        track?.let { t ->
            try { t.pause(); t.flush(); t.stop() } catch (_: Exception) {}
            // release sits outside the try, so the native track is freed even when pause, flush or
            // stop throws.
            t.release()
        }
        track = null
        isPlaying = false
        currentFrequency = 0.0
    }

    /** Toggle: if already playing this exact frequency, stop; otherwise (re)play. */
    fun toggle(frequency: Double) {
        // A match within 0.01 Hz absorbs floating-point differences between the stored and the
        // requested frequency.
        if (isPlaying && Math.abs(currentFrequency - frequency) < 0.01) {
            stop()
        } else {
            play(frequency)
        }
    }

    private fun makeToneBuffer(frequency: Double, durationSeconds: Double): FloatArray {
        // A rich harmonic tone — fade in/out so looping is click-free.
        val totalSamples = (sampleRate * durationSeconds).toInt()
        val samples = FloatArray(totalSamples)
        // The gains sum to 0.87, so the summed peak stays below full scale 1.0 even before the 0.7
        // track volume.
        val harmonics = listOf(
            1.0 to 0.5f, 2.0 to 0.18f, 3.0 to 0.1f, 4.0 to 0.06f, 5.0 to 0.03f
        )
        // At 44100 Hz this gives 132 300 total samples and 1 323 fade samples (30 ms) at each end.
        val fadeSamples = (sampleRate * 0.03).toInt()
        for (i in 0 until totalSamples) {
            val t = i.toDouble() / sampleRate
            var sample = 0f
            for ((ratio, gain) in harmonics) {
                // Phase comes from absolute time rather than an accumulated value, so no rounding
                // drift builds up across the buffer.
                val angle = 2.0 * PI * frequency * ratio * t
                sample += gain * sin(angle).toFloat()
            }
            val envelope = when {
                i < fadeSamples -> i.toFloat() / fadeSamples
                // For example, i = 661 gives about 0.5 on the rise, and the last sample gives
                // 1/1323, so each loop pass starts and ends near silence.
                i > totalSamples - fadeSamples -> (totalSamples - i).toFloat() / fadeSamples
                else -> 1f
            }
            samples[i] = sample * envelope
        }
        return samples
    }
}
