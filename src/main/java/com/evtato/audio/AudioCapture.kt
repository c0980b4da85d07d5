/*
 * Records 16-bit mono microphone audio on its own maximum-priority thread and passes each chunk to
 * onChunk on that thread, as floats in [-1, 1) with its peak magnitude clamped to [0, 1]. start
 * tries input sources in order and keeps the first that really records. It then disables gain,
 * noise and echo processing and launches the read loop. stop ends the loop and releases the
 * recorder and the effects. Failures are reported through onError instead of being thrown.
 */
package com.evtato.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import kotlin.math.abs

/** Mic capture via AudioRecord → callback of (floatChunk, peakAmp01). */
class AudioCapture(
    private val preferredSampleRate: Int = 44100,
    private val chunkSize: Int = 2048,
    private val onChunk: (FloatArray, Float) -> Unit,
    private val onError: (String) -> Unit = {},
) {
    private var record: AudioRecord? = null
    // Volatile because start and stop write it on the caller's thread while readLoop polls it on
    // the capture thread.
    @Volatile private var running = false
    private var thread: Thread? = null
    private val effects = mutableListOf<AudioEffect>()
    // Takes the rate the recorder reports, which can differ from preferredSampleRate.
    var sampleRate: Int = preferredSampleRate
        private set

    fun start() {
        // A repeated start is ignored, so at most one recorder and thread exist.
        if (running) return
        val minBuf = AudioRecord.getMinBufferSize(preferredSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { onError("No compatible microphone configuration found."); return }
        // Size in bytes: with the default chunkSize, 2048 × 8 = 16384 bytes, which is 8192 samples
        // or four chunks, unless the platform minimum is larger.
        val bufSize = maxOf(minBuf, chunkSize * 8)
        var rec: AudioRecord? = null
        for (src in candidateSources()) {
            val r = try {
                AudioRecord(src, preferredSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            } catch (e: Exception) { Log.w(TAG, "AudioRecord source $src failed: ${e.message}"); null } ?: continue
            // A source is kept only if it both initializes and enters the recording state;
            // otherwise it is released before the next one is tried.
            if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); continue }
            r.startRecording()
            if (r.recordingState == AudioRecord.RECORDSTATE_RECORDING) { rec = r; break }
            r.release()
        }
        if (rec == null) { onError("Couldn't start the microphone."); return }
        disableAudioProcessing(rec.audioSessionId)
        // Set only after success, so a failed start leaves running false and can be retried.
        record = rec; sampleRate = rec.sampleRate; running = true
        thread = Thread({ readLoop(rec) }, "evtato-capture").apply { priority = Thread.MAX_PRIORITY }.also { it.start() }
    }

    // Each effect is disabled independently and failures are ignored, since any of them can be
    // absent or refuse creation. The effects are kept, and released by stop.
    private fun disableAudioProcessing(sessionId: Int) {
        try { if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(sessionId)?.also { effects += it }?.enabled = false } catch (_: Exception) {}
        try { if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(sessionId)?.also { effects += it }?.enabled = false } catch (_: Exception) {}
        try { if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(sessionId)?.also { effects += it }?.enabled = false } catch (_: Exception) {}
    }

    // Order of preference is unprocessed, voice recognition, then plain mic; distinct removes
    // repeated constants.
    private fun candidateSources(): List<Int> {
        val out = mutableListOf<Int>()
        out += MediaRecorder.AudioSource.UNPROCESSED
        out += MediaRecorder.AudioSource.VOICE_RECOGNITION
        out += MediaRecorder.AudioSource.MIC
        return out.distinct()
    }

    private fun readLoop(rec: AudioRecord) {
        val buf = ShortArray(chunkSize)
        while (running) {
            // A read can return fewer than chunkSize samples, so each callback array is sized to
            // n; a negative n is an error code and ends the loop.
            val n = rec.read(buf, 0, chunkSize)
            if (n > 0) {
                val f = FloatArray(n); var peak = 0f
                // Dividing by 32768 maps -32768..32767 to -1.0..about 0.99997; for example, 16384
                // becomes 0.5.
                for (i in 0 until n) { f[i] = buf[i] / 32768f; val a = abs(f[i]); if (a > peak) peak = a }
                onChunk(f, peak.coerceIn(0f, 1f))
            } else if (n < 0) break
        }
    }

    fun stop() {
        running = false
        // Waits at most 200 ms for the loop to see running is false.
        thread?.let { try { it.join(200) } catch (_: InterruptedException) {} }
        thread = null
        // Exceptions from stop are swallowed so release still runs.
        record?.let { r -> try { if (r.recordingState == AudioRecord.RECORDSTATE_RECORDING) r.stop() } catch (_: Exception) {}; r.release() }
        record = null
        effects.forEach { it.release() }; effects.clear()
    }

    companion object { private const val TAG = "AudioCapture" }
}
