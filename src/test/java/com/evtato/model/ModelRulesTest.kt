/*
 * Unit checks of the model's pure rules, with no app launch. They cover pitch-name parsing and
 * naming in MusicMath, cents and frequencies against the settable concertA, MicSensitivity's
 * mapping of a slider value to detection settings, and how stored mode strings map back to modes.
 */
package com.evtato.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelRulesTest {
    @Test
    fun pitchNamesParseWithSharpsFlatsAndSignedOctavesOnly() {
        // With A4 at 69, A2 is 45 and Bb2 one semitone above it.
        assertEquals(46, MusicMath.midiNote("Bb2"))
        assertEquals(MusicMath.midiNote("C#4"), MusicMath.midiNote("Db4"))
        // Octave -1 starts at MIDI 0, so C-1 is 0 and B-1 is 11.
        assertEquals(0, MusicMath.midiNote("C-1"))
        // A lowercase letter, a space, H, a missing octave and trailing text must each give null.
        for (bad in listOf("c4", "C 4", "H4", "C", "C4-1")) assertNull(bad, MusicMath.midiNote(bad))
        assertEquals("C#4", MusicMath.noteName(61))
        assertEquals("B-1", MusicMath.noteName(11))
    }

    @Test
    fun centsAndFrequenciesFollowConcertA() {
        assertEquals(1200.0, MusicMath.cents(880.0, 440.0), 1e-9)
        // A zero frequency is pinned to 0 cents and to MIDI note -1.
        assertEquals(0.0, MusicMath.cents(0.0, 440.0), 0.0)
        assertEquals(-1.0, MusicMath.midiNote(0.0), 0.0)
        // concertA is shared global state, so finally restores 440 even when an assertion fails.
        try {
            MusicMath.concertA = 442.0
            assertEquals(442.0, MusicMath.frequency("A4")!!, 1e-9)
            // At 442, A2 is two octaves down: 442 / 4 = 110.5.
            assertEquals(110.5, TuningString.from("A2").frequency, 1e-9)
            assertEquals(69.0, MusicMath.midiNote(442.0), 1e-9)
        } finally {
            MusicMath.concertA = 440.0
        }
        // MIDI 40 is 29 semitones below A4: 440 × 2^(-29/12) ≈ 82.4069.
        assertEquals(82.4069, MusicMath.frequency(40), 1e-4)
    }

    @Test
    fun micSensitivityPassesItsAnchorsAndClamps() {
        // 0.5 is the Normal anchor, 0 and 1 are the ends, and 2.0 and -1.0 must clamp to those
        // ends.
        for ((v, confidence, silence) in listOf(Triple(0.0, 1.6f, -42f), Triple(0.5, 1.0f, -50f), Triple(1.0, 0.3f, -66f), Triple(2.0, 0.3f, -66f), Triple(-1.0, 1.6f, -42f))) {
            assertEquals(confidence, MicSensitivity.confidenceMultiplier(v), 1e-6f)
            assertEquals(silence, MicSensitivity.silenceDb(v), 1e-6f)
        }
        assertEquals(10f, MicSensitivity.inputGain(0.5), 1e-4f)
        assertEquals(50.12f, MicSensitivity.inputGain(1.0), 0.01f)
        // The offsets match the silence thresholds above: -50 - (-66) = 16 at 1.0 and -50 - (-42)
        // = -8 at 0.0.
        assertEquals(16, MicSensitivity.offsetDbFromNormal(1.0))
        assertEquals(-8, MicSensitivity.offsetDbFromNormal(0.0))
        assertEquals(0, MicSensitivity.offsetDbFromNormal(0.5))
    }

    @Test
    fun micSensitivityLabelsCoverTheRangeAndBeyond() {
        // Each adjacent pair straddles a label boundary, such as 0.09 to 0.1 for Min to Low;
        // values outside 0 to 1 take the end labels.
        val labels = listOf(-0.5, 0.09, 0.1, 0.44, 0.45, 0.55, 0.56, 0.89, 0.9, 1.5).map(MicSensitivity::label)
        assertEquals(listOf("Min", "Min", "Low", "Low", "Normal", "Normal", "High", "High", "Max", "Max"), labels)
    }

    @Test
    fun storedModesComeBackAndUnknownOnesFallBack() {
        // Matching is case-sensitive; unknown text and null fall back to NORMAL or NEEDLE.
        assertEquals(DetectionMode.PRO, DetectionMode.fromRaw("pro"))
        assertEquals(DetectionMode.NORMAL, DetectionMode.fromRaw("Pro"))
        assertEquals(DetectionMode.NORMAL, DetectionMode.fromRaw(null))
        assertEquals(TunerDisplayMode.STROBE, TunerDisplayMode.fromRaw("strobe"))
        assertEquals(TunerDisplayMode.NEEDLE, TunerDisplayMode.fromRaw("dial"))
        assertEquals(TunerDisplayMode.NEEDLE, TunerDisplayMode.fromRaw(null))
    }
}
