/*
 * Drives the setup sheet through MainActivity as a user would. Each test taps rows, then checks
 * the Tuner view model, the on-screen text and TuningPreferences. Every test starts from a fresh
 * launch and opens the sheet with openSetup. Tests that check persistence call restart, which
 * empties the in-memory preferences so only stored values come back. Pitch checks send a tone
 * through Microphone with play and poll with until, because readings arrive asynchronously.
 */
package com.evtato

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.evtato.model.DetectionMode
import com.evtato.model.Instrument
import com.evtato.model.TuningPreferences
import kotlin.math.abs
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SetupJobsTest : AppTest() {
    @Test
    fun choosingPianoResetsTheTuningRaisesTheModeAndNamesNotesChromatically() {
        val tuner = launch()
        openSetup()
        tap("Piano")
        assertEquals("Piano", tuner.instrument.name)
        assertEquals("All 88 Keys", tuner.tuning.name)
        assertEquals(DetectionMode.ACCURATE, tuner.detectionMode)
        play(277.18) // C#4, which no guitar string is near
        // Polling is needed because the reading changes only after the app has processed the tone.
        until { tuner.reading.voiced && tuner.reading.noteName == "C#" }
    }

    @Test
    fun worldInstrumentsAreShownOnRequest() {
        val tuner = launch()
        openSetup()
        // The world instrument catalogue starts collapsed, so Oud is absent before the toggle is
        // tapped.
        compose.onNodeWithText("Oud").assertDoesNotExist()
        tap("Show world instruments")
        tap("Oud")
        assertEquals("Oud", tuner.instrument.name)
        assertEquals("Arabic Standard", tuner.tuning.name)
    }

    @Test
    fun chosenTuningsBecomeCurrentAndTheLastThreeRecent() {
        val tuner = launch()
        openSetup()
        tap("Show all tunings")
        // Four taps, in order. The recents list keeps only the three latest, newest first, so Drop
        // D falls out.
        for (name in listOf("Drop D", "Open G", "DADGAD", "Drop C")) tap(name)
        assertEquals("Drop C", tuner.tuning.name)
        assertEquals(listOf("Drop C", "DADGAD", "Open G"), TuningPreferences.recents["Guitar"])
        compose.onNodeWithText("DROP C").assertExists()
    }

    @Test
    fun theStarFavouritesATuningThatStaysListedAfterARestart() {
        launch()
        openSetup()
        tap("Show all tunings")
        // This matches the clickable node whose parent carries the Open E text, which is the star
        // inside that row. The star toggles the favourite without selecting the tuning; the
        // assertion reaches Open E as guitar tuning index 9.
        compose.onNode(hasClickAction() and hasParent(hasText("Open E"))).performScrollTo().performClick()
        assertTrue(TuningPreferences.isFavorite(Instrument.guitar, Instrument.guitar.tunings[9]))

        // Restart empties the in-memory favourites, so the star must be reloaded from storage.
        restart()
        openSetup()
        // Favourites are featured: listed without "Show all tunings".
        compose.onNodeWithText("Open E").performScrollTo().assertIsDisplayed()
        assertTrue(TuningPreferences.isFavorite(Instrument.guitar, Instrument.guitar.tunings[9]))
    }

    @Test
    fun concertAMovesNotesAndCentsAndIsRemembered() {
        val tuner = launch()
        openSetup()
        tap("442 Hz")
        compose.onNodeWithText("A = 442").assertExists()
        play(110.0) // 7.85 cents under A2 when A4 is 442 Hz
        until { tuner.reading.voiced && tuner.reading.noteName == "A" }
        // With A4 at 442, A2 is 442 / 4 = 110.5 Hz, and 1200 · log2(110 / 110.5) ≈ −7.85 cents.
        // The 0.3 margin allows for detection error.
        assertTrue(tuner.reading.cents.toString(), abs(tuner.reading.cents + 7.85) < 0.3)

        // A delta of 0.0 requires the exact chip value to survive the restart.
        assertEquals(442.0, restart().concertA, 0.0)
        compose.onNodeWithText("A = 442").assertExists()
    }

    @Test
    fun proModeNarrowsTheInTuneBandAndIsRemembered() {
        val tuner = launch()
        play(110.0 * 2.0.pow(0.8 / 1200), seconds = 8.0) // A2, 0.8 cents sharp
        // In the default mode, the 0.8 cent sharp string first counts as tuned.
        until { tuner.reading.nearestString?.id in tuner.tunedStringIDs }
        openSetup()
        tap("Pro")
        assertEquals(DetectionMode.PRO, tuner.detectionMode)
        until { tuner.reading.voiced }
        // After switching to Pro, the same tone reads between 0.5 and 1.1 cents but is no longer
        // counted as tuned, which shows the narrower band.
        assertTrue(tuner.reading.cents in 0.5..1.1)
        assertFalse(tuner.reading.nearestString?.id in tuner.tunedStringIDs)

        assertEquals(DetectionMode.PRO, restart().detectionMode)
    }

    @Test
    fun maximumSensitivityHearsAQuietNoteAndIsRemembered() {
        val tuner = launch()
        play(110.0, seconds = 6.0, amplitude = 0.0002)
        Thread.sleep(1000)
        compose.waitForIdle()
        // At amplitude 0.0002 the tone must stay unvoiced at the default sensitivity after a
        // second of listening.
        assertFalse(tuner.reading.voiced)
        openSetup()
        // The sensitivity slider is found by its SetProgress action and moved to 1f, its top end.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        assertEquals(1.0, tuner.micSensitivity, 1e-6)
        compose.onAllNodesWithText("Max").assertCountEquals(2) // the value and the scale's end
        compose.onNodeWithText("Max +16 dB").assertExists()
        until { tuner.reading.voiced && tuner.reading.noteName == "A" }

        assertEquals(1.0, restart().micSensitivity, 1e-6)
        compose.onNodeWithText("Max +16 dB").assertExists()
    }

    @Test
    fun aboutLinksOpenTheirPages() {
        launch()
        openSetup()
        for ((label, url) in listOf("Privacy Policy" to "https://pitchapp.example/privacy", "Visit pitchapp.example" to "https://pitchapp.example")) {
            tap(label)
            // nextStartedActivity consumes the next recorded start, so each loop pass checks the
            // intent from its own tap.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun aNamedCustomTuningIsSavedMadeCurrentAndListedAfterARestart() {
        val tuner = launch()
        openSetup()
        tap("Show all tunings")
        tap("Add Custom Tuning")
        tap("Save")
        // Saving with a blank name must store nothing and leave the editor open.
        assertTrue("a blank name is refused", TuningPreferences.customs.isEmpty())
        compose.onNode(hasSetTextAction()).performTextInput("Low Fourths")
        // According to the expected list, two Lower taps take the first string from E2 to D2, and
        // + Add String appends A4 above E4, giving seven strings.
        repeat(2) { compose.onAllNodesWithContentDescription("Lower")[0].performClick() }
        tap("+ Add String")
        tap("Save")
        assertEquals("Low Fourths", tuner.tuning.name)
        assertEquals(listOf("D2", "A2", "D3", "G3", "B3", "E4", "A4"), tuner.tuning.strings.map { it.name })
        assertEquals(listOf("Low Fourths"), TuningPreferences.customs(Instrument.guitar).map { it.name })
        // The editor closes on a successful save, so its title text disappears.
        compose.onNodeWithText("Custom Tuning").assertDoesNotExist()

        val restarted = restart()
        // The custom tuning must come back from storage after restart has wiped the in-memory
        // list.
        assertTrue(restarted.allTuningsForCurrentInstrument().any { it.name == "Low Fourths" })
        openSetup()
        tap("Show all tunings")
        compose.onNodeWithText("Low Fourths").assertExists()
    }

    @Test
    fun theEditorKeepsOneToTwelveStringsAndCancelChangesNothing() {
        val tuner = launch()
        openSetup()
        tap("Show all tunings")
        tap("Add Custom Tuning")
        // From six strings, eight adds would make 14, but the count stops at 12. Each string has
        // one Lower button, so those buttons give the string count.
        repeat(8) { tap("+ Add String") }
        compose.onAllNodesWithContentDescription("Lower").assertCountEquals(12)
        // Twelve removals leave one string, which is the lower bound.
        repeat(12) { tap("− Remove Last") }
        compose.onAllNodesWithContentDescription("Lower").assertCountEquals(1)
        tap("Reset to Standard")
        compose.onAllNodesWithContentDescription("Lower").assertCountEquals(6)
        compose.onNode(hasSetTextAction()).performTextInput("Not kept")
        // Cancel must discard both the typed name and the string changes, so the tuning stays
        // Standard and nothing is saved.
        tap("Cancel")
        compose.onNodeWithText("Custom Tuning").assertDoesNotExist()
        assertEquals("Standard", tuner.tuning.name)
        assertTrue(TuningPreferences.customs.isEmpty())
    }
}
