/*
 * Checks two tuner rules through the running app, using tones played into the shadow microphone.
 * An overtone of a string is read as that string, except on the chromatic instrument. Marks on
 * tuned strings stay until the tuning is replaced.
 */
package com.evtato.tuner

import com.evtato.AppTest
import com.evtato.model.Instrument
import org.junit.Assert.assertEquals
import org.junit.Test

class TunerRulesTest : AppTest() {
    @Test
    fun anOvertoneOfAStringIsReadAsThatStringButNotOnChromatic() {
        val tuner = launch()
        play(164.81, seconds = 3.0, amplitude = 0.1) // E3: no guitar string, twice the low E
        until { tuner.reading.voiced }
        // Both the string and the reported frequency become the low E's, half of what is played.
        assertEquals("E2", tuner.reading.nearestString?.name)
        assertEquals(82.41, tuner.reading.frequency, 0.05)

        // The tone keeps playing across the switch, and chromatic reads it at the pitch played.
        tuner.instrument = Instrument.chromatic
        until { tuner.reading.voiced }
        assertEquals("E3", tuner.reading.nearestString?.name)
        assertEquals(164.81, tuner.reading.frequency, 0.1)
    }

    @Test
    fun tunedStringsStayMarkedUntilTheTuningChanges() {
        val tuner = launch()
        play(110.0)
        // A string stays marked after its tone is replaced by the next one, so the count grows to
        // two.
        until { tuner.tunedStringIDs.size == 1 }
        play(146.83) // D3
        until { tuner.tunedStringIDs.size == 2 }
        assertEquals(listOf("A2", "D3"), tuner.tuning.strings.filter { it.id in tuner.tunedStringIDs }.map { it.name })
        // Replacing the tuning clears the marks at once, so no wait is needed.
        tuner.tuning = Instrument.guitar.tunings[3]
        assertEquals(emptySet<Any>(), tuner.tunedStringIDs)
    }
}
