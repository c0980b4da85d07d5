/*
 * The start: launches com.evtato.MainActivity in Robolectric, which stands in for the phone, with
 * RECORD_AUDIO granted and the Microphone stand-in playing the WAV file named by -Dwav. It lets
 * the app run for the file's length and a second more, the main looper kept running, and prints
 * the texts of the screen each time they change. Run through Robolectric's runner by the README's
 * start command; it is not one of the tests.
 */
package com.evtato.stubs

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evtato.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val wav = File(System.getProperty("wav") ?: error("name the WAV file with -Dwav=<file>"))
        val samples = Microphone.readWav(wav)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            var shown = ""
            fun show() {
                compose.waitForIdle()
                val screen = compose.screen().joinToString(" | ")
                if (screen != shown) println(screen)
                shown = screen
            }
            show()
            // The file plays once the app shows, as a player would start once it is open.
            Microphone.play(samples)
            val end = System.currentTimeMillis() + samples.size * 1000L / Microphone.SAMPLE_RATE + 1000
            while (System.currentTimeMillis() < end) {
                show()
                Thread.sleep(20)
            }
        }
    }
}

/** The texts that the screen shows, in their order. */
fun ComposeTestRule.screen(): List<String> = texts(onRoot(useUnmergedTree = true).fetchSemanticsNode())

private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
