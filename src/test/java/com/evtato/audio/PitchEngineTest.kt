/*
 * Tests PitchEngine on its own, outside the app, on synthetic tones from tone(), on silence and on
 * noise. feed mimics the tuner: it passes 2048-sample hops into an engine built for an 8192-sample
 * window and keeps only the last result. The tests cover accuracy within a cent, the first voiced
 * frame after silence, the silence threshold, noise rejection, reset, and configurations the
 * engine must refuse.
 */
package com.evtato.audio

import com.evtato.tone
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PitchEngineTest {
    // Guitar in Normal mode, as the Tuner builds it.
    private val guitar = PitchEngineConfig(44100f, 8192, 2048, 50f, 700f, 0.17f, -50f, 0.14f, 9)

    /** Hands the samples over one hop at a time, as the Tuner does, and returns the last result. */
    private fun PitchEngine.feed(samples: FloatArray): PitchResult {
        // Starts as the unvoiced zero result, which is returned as is when fewer than 2048 samples
        // are given.
        var result = PitchResult(0f, 0f, false)
        // Only whole hops are passed: for 0.6 s (26460 samples) the starts run from 0 to 22528,
        // which makes 12 hops, and the last 1884 samples are dropped.
        for (at in 0..samples.size - 2048 step 2048) result = process(samples.copyOfRange(at, at + 2048), 2048)
        return result
    }

    @Test
    fun reportsTonesWithHarmonicsWithinOneCent() {
        for (hz in listOf(82.41, 110.0, 440.0)) {
            val result = PitchEngine(guitar).feed(tone(hz, 0.6))
            assertTrue(result.voiced)
            assertTrue("$hz Hz read as ${result.frequency}", abs(1200 * log2(result.frequency / hz)) < 1.0)
            assertTrue(result.confidence > 0.9f)
        }
    }

    @Test
    fun aNoteStartingAfterSilenceIsReadAccuratelyFromItsFirstVoicedFrame() {
        // The second config has a four-times longer window and a wider median, and the first
        // voiced reading must be just as accurate with it.
        for (config in listOf(guitar, guitar.copy(bufferSize = 32768, medianWindow = 13))) {
            val engine = PitchEngine(config)
            engine.feed(FloatArray(20480))
            // 0.8 cents sharp of A2 is about 110.0508 Hz, so the first voiced reading must land
            // between 0.6 and 1.0 cents above 110 Hz.
            val hz = 110.0 * 2.0.pow(0.8 / 1200)
            val first = tone(hz, 1.0).toList().chunked(2048).map { engine.process(it.toFloatArray(), 2048) }.first { it.voiced }
            assertTrue("${first.frequency}", abs(1200 * log2(first.frequency / hz)) < 0.2)
        }
    }

    @Test
    fun windowsQuieterThanTheSilenceThresholdAreUnvoiced() {
        // All-zero input must give exactly the zero result, not just an unvoiced one.
        assertEquals(PitchResult(0f, 0f, false), PitchEngine(guitar).feed(FloatArray(8192)))
        // About -57 dBFS against a -50 dB threshold, then the same tone at -42 dB.
        assertFalse(PitchEngine(guitar).feed(tone(110.0, 0.6, 0.002)).voiced)
        assertTrue(PitchEngine(guitar.copy(silenceDb = -66f)).feed(tone(110.0, 0.6, 0.002)).voiced)
    }

    @Test
    fun noiseHasLowConfidenceAndIsUnvoiced() {
        val random = Random(7)
        // Uniform noise in [-0.3, 0.3) from a fixed seed, so every run sees the same eight hops.
        val noise = FloatArray(16384) { random.nextFloat() * 0.6f - 0.3f }
        val result = PitchEngine(guitar.copy(confidenceMin = 0.85f)).feed(noise)
        assertTrue(result.confidence < 0.85f)
        assertFalse(result.voiced)
    }

    @Test
    fun resetForgetsTheWindow() {
        val engine = PitchEngine(guitar)
        assertTrue(engine.feed(tone(110.0, 0.6)).voiced)
        engine.reset()
        // Without the reset, three quarters of the window would still hold the tone.
        assertFalse(engine.feed(FloatArray(2048)).voiced)
        // After the reset, a 220 Hz tone must be read within a hertz, with nothing left of the
        // earlier 110 Hz.
        assertTrue(engine.feed(tone(220.0, 0.6)).frequency in 219f..221f)
    }

    @Test
    fun aConfigItCannotHonourGivesAnInvalidEngine() {
        // Each config here must yield isValid false, and process on an invalid engine must return
        // the zero result for any input.
        for (config in listOf(
            guitar.copy(highPassHz = 800f),          // band upside down
            guitar.copy(lowPassHz = 30000f),         // above Nyquist
            guitar.copy(bufferSize = 1024, hopSize = 512), // a 50 Hz period does not fit twice
            guitar.copy(hopSize = 0),
        )) {
            val engine = PitchEngine(config)
            assertFalse(config.toString(), engine.isValid)
            assertEquals(PitchResult(0f, 0f, false), engine.process(tone(110.0, 0.1), 2048))
        }
    }
}
