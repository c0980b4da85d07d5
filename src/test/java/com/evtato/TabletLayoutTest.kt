/*
 * Checks that a 1280 by 800 dp screen shows the settings sidebar beside the tuner, and that its
 * controls change the tuner returned by launch(). First every sidebar heading and value is
 * asserted present. Then the test taps controls in a fixed order and reads the tuner's instrument,
 * tuning, concert A and detection mode back after each tap. The order matters: the tuning tapped
 * is listed for the instrument chosen just before it.
 */
package com.evtato

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import com.evtato.model.DetectionMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w1280dp-h800dp")
class TabletLayoutTest : AppTest() {
    @Test
    fun theSidebarCarriesTheSettingsBesideTheTuner() {
        val tuner = launch()
        for (text in listOf("evtato", "INSTRUMENT", "TUNING", "CONCERT A", "DETECTION MODE", "SENSITIVITY", "—", "♭ 50", "STANDARD")) {
            compose.onNodeWithText(text).assertExists()
        }
        // The sensitivity control is found by its SetProgress action, as a slider exposes it,
        // rather than by text; assertExists fails unless exactly one such node matches.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).assertExists()
        tap("Show world instruments")
        tap("Balalaika")
        assertEquals("Balalaika", tuner.instrument.name)
        tap("Violin")
        assertEquals("Violin", tuner.instrument.name)
        tap("Show all tunings")
        tap("Cross Tuning (AEAE)")
        assertEquals("Cross Tuning (AEAE)", tuner.tuning.name)
        tap("442")
        assertEquals(442.0, tuner.concertA, 0.0)
        tap("Accurate")
        assertEquals(DetectionMode.ACCURATE, tuner.detectionMode)
        tap("Add Custom Tuning")
        compose.onNodeWithText("Custom Tuning").assertExists()
    }
}
