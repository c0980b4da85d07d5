package com.evtato.model

/**
 * Display style of the tuner readout: a needle (default) or a strobe.
 */
enum class TunerDisplayMode(val raw: String) {
    NEEDLE("needle"),
    STROBE("strobe"),
    ;

    companion object {
        /**
         * Null or unknown raw values fall back to NEEDLE.
         */
        fun fromRaw(raw: String?): TunerDisplayMode =
            entries.firstOrNull { it.raw == raw } ?: NEEDLE
    }
}
