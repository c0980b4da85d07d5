/*
 * Defines three pitch-detection presets. Each preset bundles UI text with analysis parameters, and
 * each property picks its value with a when on the preset. fromRaw maps a persisted string back to
 * a preset.
 */
package com.evtato.model

enum class DetectionMode(val raw: String) {
    NORMAL("normal"),
    ACCURATE("accurate"),
    PRO("pro");

    val displayName: String
        get() = when (this) {
            NORMAL -> "Normal"
            ACCURATE -> "Accurate"
            PRO -> "Pro"
        }

    val description: String
        get() = when (this) {
            NORMAL -> "Fast response. Reliable across all instruments."
            ACCURATE -> "Wider analysis window. Better for serious string tuning."
            PRO -> "Maximum precision. Best for piano, double bass, and reference tuning."
        }

    val detail: String
        get() = when (this) {
            NORMAL -> "~186 ms · ±1 cent"
            ACCURATE -> "~372 ms · ±0.5 cent"
            PRO -> "~743 ms · sub-cent"
        }

    /**
     * The detail timings equal bufferSize divided by 44100 Hz: 8192 gives about 186 ms, 16384
     * about 372 ms, and 32768 about 743 ms.
     */
    val bufferSize: Int
        get() = when (this) {
            NORMAL -> 8192
            ACCURATE -> 16384
            PRO -> 32768
        }

    /**
     * Relative to bufferSize, NORMAL hops a quarter window (75% overlap), while ACCURATE and PRO
     * both hop an eighth (87.5% overlap).
     */
    val hopSize: Int
        get() = when (this) {
            NORMAL -> 2048
            ACCURATE -> 2048
            PRO -> 4096
        }

    val medianWindow: Int
        get() = when (this) {
            NORMAL -> 9
            ACCURATE -> 11
            PRO -> 13
        }

    val confidenceMin: Float
        get() = when (this) {
            NORMAL -> 0.40f
            ACCURATE -> 0.42f
            PRO -> 0.45f
        }

    val precision: Double
        get() = when (this) {
            NORMAL -> 1.0
            ACCURATE -> 0.7
            PRO -> 0.5
        }

    companion object {
        /**
         * Null or an unrecognised string falls back to NORMAL, so changing a raw value resets any
         * saved choice that used it.
         */
        fun fromRaw(raw: String?): DetectionMode = entries.firstOrNull { it.raw == raw } ?: NORMAL
    }
}
