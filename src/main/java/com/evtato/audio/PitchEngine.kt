package com.evtato.audio

/** Kotlin wrapper around the native pitch engine. */
class PitchEngine(config: PitchEngineConfig) {
    /**
     * A zero handle means native creation failed; every call then becomes a no-op.
     */
    private var handle: Long = nativeCreate(
        config.sampleRate, config.bufferSize, config.hopSize,
        config.highPassHz, config.lowPassHz, config.confidenceMin,
        config.silenceDb, config.pitchTolerance, config.medianWindow
    )
    val hopSize: Int = config.hopSize

    val isValid: Boolean get() = handle != 0L

    /** samples: FloatArray with at least `length` valid frames. */
    @Synchronized
    fun process(samples: FloatArray, length: Int): PitchResult {
        if (handle == 0L) return PitchResult(0f, 0f, false)
        val out = nativeProcess(handle, samples, length)
        // Native output is [frequency, confidence, voiced flag], with the flag treated as true at
        // 0.5 or above.
        return PitchResult(out[0], out[1], out[2] >= 0.5f)
    }

    @Synchronized
    fun reset() { if (handle != 0L) nativeReset(handle) }

    /**
     * Safe to call twice because the handle is cleared after destroying. Synchronized with process,
     * which the Tuner runs on its processing thread, so the engine is never freed mid-frame.
     */
    @Synchronized
    fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    private external fun nativeCreate(
        sampleRate: Float, bufferSize: Int, hopSize: Int,
        highPassHz: Float, lowPassHz: Float, confidenceMin: Float,
        silenceDb: Float, pitchTolerance: Float, medianWindow: Int
    ): Long

    private external fun nativeDestroy(handle: Long)
    private external fun nativeProcess(handle: Long, samples: FloatArray, length: Int): FloatArray
    private external fun nativeReset(handle: Long)

    companion object {
        // Loads the native library once, when the class's companion is first initialised, before
        // any external call.
        init { System.loadLibrary("evtato") }
    }
}
