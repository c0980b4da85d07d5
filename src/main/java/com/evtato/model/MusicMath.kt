package com.evtato.model

import kotlin.math.log2
import kotlin.math.pow

/**
 * Music math helpers. Notes are displayed with sharps (C, C#, D, …).
 */
object MusicMath {
    /** Runtime concert-A reference (Hz). Shared global. */
    @Volatile
    var concertA: Double = 440.0

    /** Sharp-based note names. Indexed by midi % 12 (0 = C). */
    private val noteNamesSharp = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    /** Fractional MIDI note number (A4 = 69) for a frequency relative to the current reference. */
    fun midiNote(forFrequency: Double): Double {
        // -1 marks a non-positive frequency, so callers must check for it.
        if (forFrequency <= 0) return -1.0
        return 69.0 + 12.0 * log2(forFrequency / concertA)
    }

    /** Frequency for an integer MIDI note relative to the current reference. */
    fun frequency(forMidiNote: Int): Double =
        concertA * 2.0.pow((forMidiNote - 69) / 12.0)

    /** Frequency for a scientific pitch name like "A4" relative to the current reference, or null. */
    fun frequency(forScientificPitch: String): Double? {
        val midi = midiNote(forScientificPitch) ?: return null
        return frequency(midi.toInt())
    }

    /**
     * Parse a scientific pitch name (e.g. "C4", "F#3", "Bb2") to a MIDI note number (C4 = 60),
     * or null if malformed. Accepts sharps, flats, and naturals; a "-" before the first digit
     * is taken as the sign of the octave. Enharmonics map to the same number (C# == Db == 61).
     */
    fun midiNote(fromScientificPitch: String): Int? {
        val letters = StringBuilder()
        val digits = StringBuilder()
        var sawDigit = false
        for (c in fromScientificPitch) {
            // A "-" after a digit is added to the letters, which makes the name unmatched and
            // returns null.
            if (c.isDigit() || (c == '-' && !sawDigit)) {
                sawDigit = true
                digits.append(c)
            } else {
                letters.append(c)
            }
        }
        val name = letters.toString()
        if (name.isEmpty()) return null
        val octave = digits.toString().toIntOrNull() ?: return null
        // Matching is case-sensitive and exact, so "c4" or "C 4" returns null.
        val pc = when (name) {
            "C" -> 0
            "C#", "Db" -> 1
            "D" -> 2
            "D#", "Eb" -> 3
            "E" -> 4
            "F" -> 5
            "F#", "Gb" -> 6
            "G" -> 7
            "G#", "Ab" -> 8
            "A" -> 9
            "A#", "Bb" -> 10
            "B" -> 11
            else -> return null
        }
        // "Bb2" gives 3 * 12 + 10 = 46, and "C-1" gives 0.
        return (octave + 1) * 12 + pc
    }

    /** Sharp-based scientific note name, e.g. "C#4". */
    fun noteName(forMidiNote: Int): String {
        // Wraps negative remainders into 0..11, so -1 gives index 11.
        val idx = ((forMidiNote % 12) + 12) % 12
        val octave = Math.floorDiv(forMidiNote, 12) - 1
        return "${noteNamesSharp[idx]}$octave"
    }

    /** Cents difference from one frequency to another. Returns 0 on bad input. */
    fun cents(from: Double, to: Double): Double {
        if (from <= 0 || to <= 0) return 0.0
        // Positive when from is above to: 880 against 440 gives +1200. A result of 0 can also mean
        // bad input.
        return 1200.0 * log2(from / to)
    }
}
