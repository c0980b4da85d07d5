/*
 * Turns microphone audio into live tuner readings. AudioCapture hands chunks to handleChunk, which
 * queues them on a single worker thread. There feedRing packs them into a ring buffer, cuts
 * hop-sized frames, applies input gain and runs PitchEngine. Each frequency then passes through
 * harmonic correction, octave bias and a subharmonic guard before being posted to the main thread.
 * publishReading matches the note to a string or chromatic note, smooths the cents value, records
 * tuned strings and vibrates on entering tune. Settings setters persist their values;
 * detection-related ones stop capture, rebuild config and engine, then restart.
 */
package com.evtato.tuner

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.evtato.audio.AudioCapture
import com.evtato.audio.PitchEngine
import com.evtato.audio.PitchEngineConfig
import com.evtato.model.DetectionMode
import com.evtato.model.Instrument
import com.evtato.model.MicSensitivity
import com.evtato.model.MusicMath
import com.evtato.model.TunerDisplayMode
import com.evtato.model.Tuning
import com.evtato.model.TuningPreferences
import com.evtato.model.TuningString
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.log2

/**
 * Tuner controller.
 *
 * Owns the [AudioCapture] + [PitchEngine] lifecycle and runs pitch detection off
 * the UI thread; posts a [TunerReading] via Compose state. State is held in
 * `mutableStateOf` so Compose recomposes the UI when it changes.
 */
class Tuner(app: Application) : AndroidViewModel(app) {

    // ---------- Published state (mutableStateOf → Compose observes) ----------

    var reading by mutableStateOf(TunerReading.silent); private set
    /**
     * Takes the values Idle, Running, PermissionDenied and Error; isRunning and the start/stop
     * guards are all derived from it.
     */
    var state by mutableStateOf<TunerState>(TunerState.Idle); private set
    /**
     * Collects the ids of strings that have come within precision() cents; cleared on instrument
     * change, tuning change and stop, but not by pauseForReferenceTone.
     */
    var tunedStringIDs by mutableStateOf<Set<UUID>>(emptySet()); private set

    private var _instrument by mutableStateOf(Instrument.guitar)
    var instrument: Instrument
        get() = _instrument
        set(value) {
            _instrument = value
            // notifyCount is false so switching instrument never records its default tuning as a
            // user choice in TuningPreferences.
            setTuningInternal(value.defaultTuning, notifyCount = false)
            // Only NORMAL is upgraded, so another mode the user picked for Piano is kept; the
            // detectionMode setter itself runs applyConfigChange, so in this case the engine is
            // rebuilt twice.
            if (value.name == "Piano" && detectionMode == DetectionMode.NORMAL) {
                detectionMode = DetectionMode.ACCURATE
            }
            // History from the previous instrument would otherwise bias octave and voicing
            // decisions on the first frames of the new one.
            lastStableFrequency = 0f
            stableCount = 0
            voicedStartTime = 0.0
            lastVoicedTime = 0.0
            resetOctaveTracking()
            tunedStringIDs = emptySet()
            // The instrument supplies filters, minimum buffer, confidence override and smoothing
            // boost, so the engine must be rebuilt.
            applyConfigChange()
        }

    private var _tuning by mutableStateOf(Instrument.guitar.defaultTuning)
    var tuning: Tuning
        get() = _tuning
        set(value) = setTuningInternal(value, notifyCount = true)

    private fun setTuningInternal(value: Tuning, notifyCount: Boolean) {
        val previous = _tuning
        _tuning = value
        lastStableFrequency = 0f
        stableCount = 0
        voicedStartTime = 0.0
        lastVoicedTime = 0.0
        resetOctaveTracking()
        tunedStringIDs = emptySet()
        // Re-selecting the same tuning name or a tuning with no strings is not counted as a use.
        if (notifyCount && previous.name != value.name && value.strings.isNotEmpty()) {
            TuningPreferences.recordUse(instrument, value)
        }
    }

    private var _concertA by mutableStateOf(440.0)
    var concertA: Double
        get() = _concertA
        set(value) {
            _concertA = value
            // Mirrored into MusicMath's shared value; no engine rebuild is needed because concert
            // A only affects note mapping.
            MusicMath.concertA = value
            prefs.edit().putFloat(KEY_CONCERT_A, value.toFloat()).apply()
        }

    private var _detectionMode by mutableStateOf(DetectionMode.NORMAL)
    var detectionMode: DetectionMode
        get() = _detectionMode
        set(value) {
            _detectionMode = value
            // Stored as the raw string and read back with DetectionMode.fromRaw in init.
            prefs.edit().putString(KEY_MODE, value.raw).apply()
            applyConfigChange()
        }

    private var _micSensitivity by mutableStateOf(MicSensitivity.NORMAL)
    /**
     * A continuous value that feeds confidenceMultiplier, silenceDb and inputGain; the gain is
     * re-read per chunk in feedRing.
     */
    var micSensitivity: Double
        get() = _micSensitivity
        set(value) {
            _micSensitivity = value
            prefs.edit().putFloat(KEY_SENS, value.toFloat()).apply()
            applyConfigChange()
        }

    private var _displayMode by mutableStateOf(TunerDisplayMode.NEEDLE)
    var displayMode: TunerDisplayMode
        get() = _displayMode
        set(value) {
            _displayMode = value
            // Display mode is presentation only, so it is persisted without touching the engine.
            prefs.edit().putString(KEY_DISPLAY, value.raw).apply()
        }

    fun toggleDisplayMode() {
        displayMode = if (displayMode == TunerDisplayMode.NEEDLE) {
            TunerDisplayMode.STROBE
        } else {
            TunerDisplayMode.NEEDLE
        }
    }

    // ---------- Engine ----------

    private val appContext: Context = app.applicationContext

    /**
     * One thread keeps chunks in arrival order.
     */
    private val processingExecutor = Executors.newSingleThreadExecutor()
    /**
     * Compose state is only written through this handler, never from the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var engine: PitchEngine? = null
    private var capture: AudioCapture? = null
    /**
     * applyConfigToInternal carries sampleRate over, so the device rate set in start survives
     * later config changes.
     */
    private var config = PitchEngineConfig()
    private var hopSize = 1024
    private var ringBuffer = FloatArray(0)
    private var ringWrite = 0
    private var ringFill = 0

    // Persistence
    private val prefs = appContext.getSharedPreferences("evtato.settings", Context.MODE_PRIVATE)

    /**
     * TuningPreferences is initialised before any setter or allTuningsForCurrentInstrument can
     * query it.
     */
    init {
        TuningPreferences.init(appContext)
        // Restore persisted values without re-triggering engine rebuilds (the
        // initial apply happens once at the bottom of init).
        val savedA = prefs.getFloat(KEY_CONCERT_A, 440f).toDouble()
        // A stored value of zero or below falls back to 440 Hz.
        val startA = if (savedA > 0) savedA else 440.0
        _concertA = startA
        MusicMath.concertA = startA
        _detectionMode = DetectionMode.fromRaw(prefs.getString(KEY_MODE, DetectionMode.NORMAL.raw))
        _micSensitivity = prefs.getFloat(KEY_SENS, MicSensitivity.NORMAL.toFloat()).toDouble()
        _displayMode = TunerDisplayMode.fromRaw(prefs.getString(KEY_DISPLAY, TunerDisplayMode.NEEDLE.raw))
        _instrument = Instrument.guitar
        _tuning = Instrument.guitar.defaultTuning
        // Only config and ring are prepared here; the engine is built lazily by start.
        applyConfigToInternal()
    }

    /**
     * Built-in tunings come first, followed by the user's custom ones converted with toTuning.
     */
    fun allTuningsForCurrentInstrument(): List<Tuning> {
        val list = instrument.tunings.toMutableList()
        TuningPreferences.customs(instrument).forEach { list += it.toTuning() }
        return list
    }

    // ---------- Lifecycle ----------

    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // An Error state is not auto-restarted by a later grant; only PermissionDenied or Idle
            // are.
            if (state is TunerState.PermissionDenied || state is TunerState.Idle) start()
        } else {
            state = TunerState.PermissionDenied
        }
    }

    fun isRunning(): Boolean = state is TunerState.Running

    fun start() {
        if (isRunning()) return
        if (!hasMicPermission()) {
            state = TunerState.PermissionDenied
            return
        }
        rebuildEngineIfNeeded()
        // A failed build has already set TunerState.Error.
        if (engine == null) return

        // onChunk runs on the capture thread and hands off immediately; errors are posted so state
        // is changed on the main thread.
        val cap = AudioCapture(
            preferredSampleRate = config.sampleRate.toInt(),
            chunkSize = hopSize,
            onChunk = { samples, level -> handleChunk(samples, level) },
            onError = { msg -> mainHandler.post { state = TunerState.Error(msg) } },
        )
        capture = cap
        cap.start()

        // Sync engine sample rate to the actual device rate.
        if (cap.sampleRate.toFloat() != config.sampleRate) {
            // The rate is read after cap.start(); for example, a preferred 48000 with a device at
            // 44100 rebuilds the engine at 44100, while buffer and hop sizes stay the same.
            config = config.copy(sampleRate = cap.sampleRate.toFloat())
            rebuildEngineIfNeeded(force = true)
            // An engine that is invalid at the real rate leaves the Error state and no capture.
            if (engine == null) { cap.stop(); capture = null; return }
        }
        state = TunerState.Running
    }

    /**
     * Repeated stop calls are no-ops once idle with no capture.
     */
    fun stop() {
        if (!isRunning() && capture == null) return
        capture?.stop()
        capture = null
        // The engine is kept, so the next start reuses it because rebuildEngineIfNeeded without
        // force builds only when it is null.
        engine?.reset()
        state = TunerState.Idle
        reading = TunerReading.silent
        // Clearing this lets the first in-tune reading after restart vibrate again.
        wasInTune = false
        lastVoicedTime = 0.0
        resetOctaveTracking()
        tunedStringIDs = emptySet()
    }

    fun toggle() = if (isRunning()) stop() else start()

    /** Pause capture for a reference tone; returns whether we were running. */
    fun pauseForReferenceTone(): Boolean {
        // Unlike stop, this keeps the engine state, tunedStringIDs and wasInTune, so tuning
        // progress survives the reference tone.
        val wasRunning = isRunning()
        if (wasRunning) {
            capture?.stop(); capture = null
            state = TunerState.Idle
            reading = TunerReading.silent
            lastVoicedTime = 0.0
            resetOctaveTracking()
        }
        return wasRunning
    }

    fun resumeAfterReferenceTone(wasRunning: Boolean) {
        if (wasRunning) start()
    }

    override fun onCleared() {
        super.onCleared()
        stop()
        // The engine is closed only here and when rebuildEngineIfNeeded replaces it.
        engine?.close(); engine = null
        // shutdownNow drops chunks still queued for feedRing.
        processingExecutor.shutdownNow()
    }

    // ---------- Detection config / engine ----------

    private fun applyConfigToInternal() {
        // The detection mode gives the defaults; the instrument may then raise the buffer,
        // override confidence or add smoothing.
        var buffer = detectionMode.bufferSize
        var hop = detectionMode.hopSize
        val smoothing = detectionMode.medianWindow
        val confidence = detectionMode.confidenceMin

        // Example: a mode buffer of 2048 and an instrument minimum of 4096 give buffer 4096 and
        // hop min(hop, 2048), keeping at least two hops per buffer.
        if (instrument.minBufferSize > 0 && buffer < instrument.minBufferSize) {
            buffer = instrument.minBufferSize
            hop = minOf(hop, buffer / 2)
        }
        val conf = if (instrument.confidenceMinOverride > 0f) instrument.confidenceMinOverride else confidence
        val med = if (instrument.medianSmoothingBoost > 0) smoothing + instrument.medianSmoothingBoost else smoothing
        // Example: confidence 0.5 with multiplier 2.0 gives 1.0, clamped to 0.9.
        val conf2 = (conf * MicSensitivity.confidenceMultiplier(micSensitivity))
            .coerceIn(0.1f, 0.9f)
        val silence = MicSensitivity.silenceDb(micSensitivity)

        config = PitchEngineConfig(
            sampleRate = config.sampleRate,
            bufferSize = buffer,
            hopSize = hop,
            highPassHz = instrument.highPassHz,
            lowPassHz = instrument.lowPassHz,
            confidenceMin = conf2,
            silenceDb = silence,
            pitchTolerance = instrument.pitchTolerance,
            medianWindow = med,
        )
        // The ring holds four hops; replacing it discards any buffered audio, which is why
        // applyConfigChange stops capture first. Chunks already queued may still be fed, so the
        // swap holds the same lock as feedRing.
        synchronized(this) {
            hopSize = hop
            // Example: hop 1024 gives a 4096-sample ring.
            ringBuffer = FloatArray(hop * 4)
            ringWrite = 0
            ringFill = 0
        }
    }

    /**
     * Capture is created with chunkSize = hopSize, so it must be stopped and restarted for a new
     * hop to reach it.
     */
    private fun applyConfigChange() {
        val wasRunning = isRunning()
        if (wasRunning) stop()
        applyConfigToInternal()
        // On failure the engine stays null and the state is Error; the following start retries the
        // build because the engine is null.
        rebuildEngineIfNeeded(force = true)
        if (wasRunning) start()
    }

    private fun rebuildEngineIfNeeded(force: Boolean = false) {
        if (engine == null || force) {
            engine?.close()
            engine = null
            val e = PitchEngine(config)
            // An invalid engine is closed and not kept, leaving engine null for start to detect.
            if (!e.isValid) {
                e.close()
                state = TunerState.Error("Couldn't initialize pitch detection.")
                return
            }
            engine = e
        }
    }

    // ---------- Audio → pitch ----------

    /** Called on the capture thread with a fresh chunk. */
    private fun handleChunk(samples: FloatArray, level: Float) {
        // Chunks are processed in arrival order on this single-thread executor; feedRing holds the
        // Tuner's lock so the ring is never replaced mid-chunk. Results go back to the main thread
        // through mainHandler.
        processingExecutor.execute { feedRing(samples, level) }
    }

    /**
     * Same monitor as the synchronized block in applyConfigToInternal, so ring, ringWrite and
     * ringFill change together.
     */
    @Synchronized
    private fun feedRing(samples: FloatArray, level: Float) {
        val cap = ringBuffer.size
        // Skips input until a ring has been allocated.
        if (cap == 0) return
        for (v in samples) {
            ringBuffer[ringWrite] = v
            ringWrite = (ringWrite + 1) % cap
            // ringFill saturates at capacity, so when input outpaces processing the oldest samples
            // are overwritten.
            if (ringFill < cap) ringFill++
        }
        // Samples are still buffered while no engine exists; they are consumed once one is
        // present.
        val eng = engine ?: return
        val gain = MicSensitivity.inputGain(micSensitivity).toFloat()

        // Drains every complete hop; leftover samples wait for the next chunk.
        while (ringFill >= hopSize) {
            val chunk = FloatArray(hopSize)
            // Finds the oldest unread sample. Example: cap 4096, ringWrite 100, ringFill 1124
            // gives read (100 − 1124 + 4096) % 4096 = 3072, which leaves 100 after one 1024 hop.
            val read = (ringWrite - ringFill + cap) % cap
            for (i in 0 until hopSize) {
                // Gain is applied before clamping, so high sensitivity can clip peaks to ±1.
                chunk[i] = (ringBuffer[(read + i) % cap] * gain).coerceIn(-1f, 1f)
            }
            ringFill -= hopSize

            val result = eng.process(chunk, hopSize)
            // Order matters: the harmonic fold runs first, then octave bias, then the subharmonic
            // guard on the result.
            val corrected = applyOctaveBias(applyHarmonicCorrection(result.frequency))
            val freq = applySubharmonicGuard(corrected, result.voiced)

            // Startup grace window
            val voiced = result.voiced
            val now = nowSeconds()
            // Records the onset of a voiced run; any unvoiced frame clears it.
            if (voiced && voicedStartTime == 0.0) voicedStartTime = now
            if (!voiced) voicedStartTime = 0.0
            // Example: onset at 10.00 s; a frame at 10.05 s is inside the 0.12 s grace and shown
            // unvoiced, while one at 10.15 s is shown.
            val inWindow = voicedStartTime > 0 && (now - voicedStartTime) < startupGrace
            val displayVoiced = voiced && !inWindow

            val finalFreq = freq.toDouble()
            // Values are captured into the lambda, so later frames cannot change them before
            // publishing.
            mainHandler.post { publishReading(finalFreq, displayVoiced, level) }
        }
    }

    // ---------- Heuristics ----------

    private fun applyHarmonicCorrection(rawFrequency: Float): Float {
        if (rawFrequency <= 0f) return rawFrequency
        // Every note is a valid target in chromatic mode, so no folding is done.
        if (instrument.name == "Chromatic") return rawFrequency
        val freqs = tuning.strings.map { it.frequency.toFloat() }
        if (freqs.isEmpty()) return rawFrequency
        // Already near a target? leave it.
        for (tf in freqs) {
            // Within 45 cents of any string target, the frame is trusted as-is.
            if (abs(1200 * log2(rawFrequency / tf)) < 45f) return rawFrequency
        }
        // Tries the fundamental under the 2nd, 3rd and 4th harmonics. Example: with one 110 Hz
        // target and raw 330 Hz, /2 is 702 cents off and /3 is 0, so 110 Hz is returned.
        val ratios = floatArrayOf(2f, 3f, 4f)
        var best = rawFrequency
        var bestDist = Float.MAX_VALUE
        for (ratio in ratios) {
            val candidate = rawFrequency / ratio
            for (tf in freqs) {
                val d = abs(1200 * log2(candidate / tf))
                if (d < bestDist) {
                    bestDist = d
                    best = candidate
                }
            }
        }
        // Folding is accepted only within 60 cents of a target; otherwise the raw value stands.
        return if (bestDist <= 60f) best else rawFrequency
    }

    private fun applyOctaveBias(rawFrequency: Float): Float {
        // Only a negative bias does anything here; zero or positive returns the input.
        if (instrument.octaveBias == 0f || rawFrequency <= 0f) return rawFrequency
        if (instrument.octaveBias < 0f) {
            // The first positive frame seeds the reference.
            if (lastStableFrequency <= 0f) {
                lastStableFrequency = rawFrequency
                return rawFrequency
            }
            val ratio = rawFrequency / lastStableFrequency
            // After at least 3 stable frames, a jump to about double (1.92–2.08×) is halved; for
            // example stable 100 Hz then 200 Hz returns 100. Returning early keeps the reference
            // unchanged.
            if (ratio > 1.92 && ratio < 2.08 && stableCount >= 3) return rawFrequency / 2f
            // Within 5% counts as stable, capped at 10; any other move restarts the count.
            if (abs(ratio - 1f) < 0.05) stableCount = minOf(stableCount + 1, 10) else stableCount = 0
            lastStableFrequency = rawFrequency
        }
        return rawFrequency
    }

    private fun applySubharmonicGuard(f: Float, voiced: Boolean): Float {
        // Active only on voiced frames for instruments without octave bias and outside chromatic
        // mode; unvoiced frames clear the reference.
        if (f <= 0f || !voiced || instrument.octaveBias != 0f || instrument.name == "Chromatic") {
            if (!voiced) resetOctaveTracking()
            return f
        }
        val ref = octaveRefFreq
        // Needs 3 confirming frames before rejecting anything.
        if (ref <= 0f || octaveRefCount < 3) {
            updateOctaveRef(f)
            return f
        }
        val ratio = ref / f
        for (s in floatArrayOf(2f, 3f, 4f)) {
            // Tolerance scales with the ratio: 1.9–2.1 for 2, 2.85–3.15 for 3, 3.8–4.2 for 4.
            if (abs(ratio - s) < s * 0.05) {
                // Holds the reference for up to 8 consecutive drops; the 9th accepts the lower
                // pitch as real.
                subharmonicRejectCount++
                return if (subharmonicRejectCount <= 8) ref else { updateOctaveRef(f); f }
            }
        }
        updateOctaveRef(f)
        return f
    }

    private fun updateOctaveRef(f: Float) {
        // In tune means within 45 cents of any string.
        val inTune = tuning.strings.any { abs(1200 * log2(f / it.frequency.toFloat())) < 45f }
        // A frame within 5% of the reference strengthens it; a jump onto a string target starts at
        // 3, arming the guard immediately; any other jump starts at 1.
        if (octaveRefFreq > 0f && abs(f / octaveRefFreq - 1) < 0.05) {
            octaveRefCount = minOf(octaveRefCount + 1, 10)
        } else if (inTune) {
            octaveRefCount = 3
        } else {
            octaveRefCount = 1
        }
        octaveRefFreq = f
        // Any accepted frame ends the rejection run.
        subharmonicRejectCount = 0
    }

    private fun resetOctaveTracking() {
        octaveRefFreq = 0f
        octaveRefCount = 0
        subharmonicRejectCount = 0
    }

    /**
     * Runs on the main thread through mainHandler.
     */
    private fun publishReading(frequency: Double, voiced: Boolean, level: Float) {
        val now = nowSeconds()
        if (!voiced || frequency <= 0) {
            // For 0.6 s after the last voiced frame the previous note stays displayed; only the
            // input level updates.
            val hasRecentVoice = lastVoicedTime > 0 && (now - lastVoicedTime) < releaseHold
            val stickyVoiced = hasRecentVoice && reading.nearestString != null
            reading = (if (stickyVoiced) reading else TunerReading.silent).copy(voiced = stickyVoiced, inputLevel = level)
            if (!stickyVoiced) wasInTune = false
            return
        }
        lastVoicedTime = now

        // Chromatic and Piano map to the nearest equal-tempered note rather than to tuning
        // strings.
        val nearest = if (instrument.name == "Chromatic" || instrument.name == "Piano") {
            nearestChromaticString(frequency)
        } else {
            nearestStringInTuning(frequency)
        }
        // Without a match the cents value is 0 and the label is a dash.
        val rawCents = nearest?.let { MusicMath.cents(frequency, it.frequency) } ?: 0.0
        val label = nearest?.displayName ?: "—"

        // Deadband: with precision 2, any |cents| under 1 shows as 0.
        val internalLooseCents = precision() * 0.5
        val cents0 = if (abs(rawCents) < internalLooseCents) 0.0 else rawCents
        val stickyThreshold = precision() * 1.5
        val sameString = reading.nearestString?.id == nearest?.id
        // Hysteresis: with precision 2 the threshold is 3, so on the same string a move from 0 to
        // 2.5 keeps showing 0.
        val stickyCents =
            if (reading.voiced && sameString && abs(cents0 - reading.cents) < stickyThreshold) reading.cents else cents0

        reading = TunerReading(
            frequency = frequency,
            nearestString = nearest,
            cents = stickyCents,
            noteName = label,
            voiced = true,
            inputLevel = level,
        )

        // Uses the smoothed cents, so the deadband and stickiness also decide whether a string
        // counts as tuned.
        if (nearest != null && abs(stickyCents) < precision()) {
            tunedStringIDs = tunedStringIDs + nearest.id
        }
        triggerHapticIfNewlyInTune(stickyCents)
    }

    private fun triggerHapticIfNewlyInTune(cents: Double) {
        // Fires only on the transition into tune, at most once per 800 ms.
        val inTune = abs(cents) < precision()
        if (inTune && !wasInTune) {
            val now = System.currentTimeMillis()
            if (now - lastHapticTime > 800) {
                vibrate()
                lastHapticTime = now
            }
        }
        wasInTune = inTune
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 0.7 × 255 = 178.5, truncated to amplitude 178.
            val amp = (0.7f * 255).toInt().coerceIn(1, 255)
            // A short 18 ms tick.
            v.vibrate(VibrationEffect.createOneShot(18, amp))
        } else {
            v.vibrate(18)
        }
    }

    private fun precision(): Double = detectionMode.precision

    private fun nearestStringInTuning(hz: Double): TuningString? {
        // A tuning with no strings falls back to chromatic matching.
        if (tuning.strings.isEmpty()) return nearestChromaticString(hz)
        var best: TuningString? = null
        var bestC = Double.MAX_VALUE
        for (s in tuning.strings) {
            val c = abs(MusicMath.cents(hz, s.frequency))
            if (c < bestC) {
                bestC = c
                best = s
            }
        }
        return best
    }

    private fun nearestChromaticString(hz: Double): TuningString {
        // Rounds to the nearest MIDI note; the base name stops at the first digit, so a name like
        // "A4" gives "A".
        val midi = Math.round(MusicMath.midiNote(hz)).toInt()
        val name = MusicMath.noteName(midi)
        val base = name.takeWhile { !it.isDigit() }
        return TuningString(name, base)
    }

    /**
     * Octave-bias history: last accepted frequency and how many consecutive frames stayed within
     * 5% of it, capped at 10.
     */
    private var lastStableFrequency: Float = 0f
    private var stableCount = 0
    /**
     * Onset and last voiced times in nowSeconds units; 0.0 means unset.
     */
    private var voicedStartTime = 0.0
    private var lastVoicedTime = 0.0
    /**
     * Subharmonic-guard reference, its confirmation count (capped at 10) and the current run of
     * rejected frames.
     */
    private var octaveRefFreq: Float = 0f
    private var octaveRefCount = 0
    private var subharmonicRejectCount = 0
    /**
     * Wall-clock milliseconds of the last vibration, used for the 800 ms limit.
     */
    private var lastHapticTime = 0L
    private var wasInTune = false

    /**
     * Both values are in seconds.
     */
    private val startupGrace = 0.12
    private val releaseHold = 0.6

    /**
     * nanoTime is monotonic, so the intervals are unaffected by clock changes.
     */
    private fun nowSeconds(): Double = System.nanoTime() / 1_000_000_000.0

    /**
     * On API 31 and later the default vibrator comes from VibratorManager; older versions use the
     * deprecated service.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * SharedPreferences keys; renaming one loses the stored value for existing installs.
     */
    companion object {
        private const val KEY_CONCERT_A = "concertA"
        private const val KEY_MODE = "detectionMode"
        private const val KEY_SENS = "micSensitivityValue"
        private const val KEY_DISPLAY = "tunerDisplayMode"
    }
}
