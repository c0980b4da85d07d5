/*
 * Drives the whole app through launch(), the Microphone and Speaker shadows and Robolectric's
 * shadows of permissions, the vibrator and the main looper. Each test then checks both the screen
 * texts and the tuner's state. The tests cover starting, a refused microphone, reading a played
 * note, switching the display, playing a string's reference tone, and two ways of failing to
 * start. Microphone.play only queues samples, which are then read at real-time pace, so results
 * that depend on them are awaited with until rather than read at once.
 */
package com.evtato

import android.Manifest
import android.content.pm.PackageManager
import android.os.VibratorManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.evtato.audio.PitchEngine
import com.evtato.audio.PitchEngineConfig
import com.evtato.model.Instrument
import com.evtato.model.TunerDisplayMode
import com.evtato.model.Tuning
import com.evtato.stubs.Microphone
import com.evtato.stubs.Speaker
import com.evtato.stubs.screen
import com.evtato.tuner.TunerState
import java.time.Duration
import kotlin.math.pow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TunerJobsTest : AppTest() {
    @Test
    fun startsOnTheGuitarScreenWithTheTunerRunning() {
        val tuner = launch()
        // screen() returns texts in tree order, so this also fixes the layout order: instrument,
        // mode, the no-note mark, the needle's scale labels, the tuning name and the six strings.
        assertEquals(
            listOf("Guitar", "Normal", "—", "♭ 50", "0", "50 ♯", "STANDARD", "E", "A", "D", "G", "B", "E"),
            compose.screen(),
        )
        assertEquals(TunerState.Running, tuner.state)
        assertEquals("evtato", app.getString(R.string.app_name))
    }

    @Test
    fun refusedMicrophoneShowsThePermissionScreenAndALaterGrantStartsTheTuner() {
        val tuner = launch(grant = false)
        // lateinit, because the request can only be read inside the onActivity callback.
        lateinit var request: org.robolectric.shadows.ShadowActivity.PermissionsRequest
        scenario.onActivity { request = shadowOf(it).lastRequestedPermission }
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        scenario.onActivity {
            // Answers the request with a denial through the activity's own callback, as the system
            // dialog would.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.onNodeWithText("Microphone access needed").assertIsDisplayed()
        assertEquals(TunerState.PermissionDenied, tuner.state)

        compose.onNodeWithText("Open Settings").performClick()
        // nextStartedActivity takes the intent recorded by the shadow application, which must open
        // the app-details settings page for this package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.evtato", settings.dataString)

        // Granting in the shadow before calling onPermissionResult(true) mirrors a user who grants
        // access later from Settings and returns.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tuner.onPermissionResult(true)
        compose.onNodeWithText("Guitar").assertIsDisplayed()
        assertEquals(TunerState.Running, tuner.state)
    }

    @Test
    fun aPlayedNoteShowsNameHzCentsStringTickAndLevelThenSilenceShowsNone() {
        val tuner = launch()
        // A2 five cents sharp, then in tune, then silence.
        Microphone.play(tone(110.0 * 2.0.pow(5 / 1200.0), 1.0).pcm() + tone(110.0, 1.5).pcm())
        // The first second is 110 × 2^(5/1200) ≈ 110.32 Hz, so once the reading is over four cents
        // sharp, the Hz text must match 110.3x and the cents text +4.x or +5.x.
        until { tuner.reading.voiced && tuner.reading.cents > 4 }
        val sharp = compose.screen()
        // While a note shows, the note name, Hz and cents are the third, fourth and fifth texts.
        assertEquals("A", sharp[2])
        assertTrue(sharp[3], sharp[3].matches(Regex("""110\.3\d Hz""")))
        assertTrue(sharp[4], sharp[4].matches(Regex("""\+[45]\.\d¢""")))
        assertEquals("A2", tuner.reading.nearestString?.name)
        assertTrue(tuner.reading.inputLevel > 0.1f)

        // The following 1.5 s at exactly 110 Hz should mark A2 as tuned, and marking it should
        // leave one 18 ms vibration on the shadow vibrator.
        until { tuner.reading.nearestString?.id in tuner.tunedStringIDs }
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertEquals(18L, shadowOf(vibrator).milliseconds)

        // After 2.5 s the shadow microphone returns zeros, so the reading must fall back to
        // unvoiced and show the no-note mark.
        until { !tuner.reading.voiced && tuner.reading.noteName == "—" }
        assertEquals("—", compose.screen()[2])

        // Stopping the activity to CREATED must idle the tuner, and resuming it must start the
        // tuner again.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(TunerState.Idle, tuner.state)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(TunerState.Running, tuner.state)
    }

    @Test
    fun tappingTheDisplaySwitchesToTheStrobeAndTheChoiceIsRemembered() {
        val tuner = launch()
        // The strobe drifts on every frame, so frames are handed out one at a time from here on.
        compose.mainClock.autoAdvance = false
        // Tapping the needle's scale label switches to the strobe; that label is only gone once
        // the next frame is drawn.
        compose.onNodeWithText("♭ 50").performClick()
        assertEquals(TunerDisplayMode.STROBE, tuner.displayMode)
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("♭ 50").assertDoesNotExist()
        scenario.close()
        compose.mainClock.advanceTimeByFrame() // the closed screen's strobe stops drifting
        // A fresh launch must restore the strobe choice saved by the previous activity.
        val restarted = launch()
        assertEquals(TunerDisplayMode.STROBE, restarted.displayMode)
        // Back to the needle, so that no strobe is left drifting when the app closes.
        restarted.toggleDisplayMode()
        compose.mainClock.advanceTimeByFrame()
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun tappingAStringPlaysItsNoteAndPausesTheMicUntilTappedAgainOrEightSecondsPass() {
        val tuner = launch()
        compose.onNodeWithText("A").performClick()
        // Tapping a string pauses listening while its tone plays.
        assertEquals(TunerState.Idle, tuner.state)
        // One 8192-sample hop fills the whole window, and the slice from 44100 to 52292 is exactly
        // 8192 samples taken one second into the track, so a single process call reads it.
        val engine = PitchEngine(PitchEngineConfig(bufferSize = 8192, hopSize = 8192))
        val heard = engine.process(Speaker.sounding!!.copyOfRange(44100, 52292), 8192)
        assertEquals(110f, heard.frequency, 0.05f)

        // A second tap on the same string releases the track, which clears sounding, and resumes
        // listening at once.
        compose.onNodeWithText("A").performClick()
        assertNull(Speaker.sounding)
        assertEquals(TunerState.Running, tuner.state)

        compose.onNodeWithText("A").performClick()
        assertEquals(TunerState.Idle, tuner.state)
        compose.waitForIdle() // the screen shows the tone playing before eight seconds pass
        // Advances the main looper's fake clock past the eight-second limit; listening resumes
        // asynchronously, so it is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertNull(Speaker.sounding)
        until { tuner.state == TunerState.Running }

        compose.onNodeWithText("A").performClick()
        // Closing the screen while a tone plays must still release the track.
        scenario.close() // the screen goes while the tone plays
        assertNull(Speaker.sounding)
    }

    @Test
    fun aMicrophoneThatCannotStartShowsTheErrorScreenAndTryAgainStartsTheTuner() {
        // With available false, the shadow's native_start returns ERROR; the failure shows up
        // after launch returns, so the Error state is awaited.
        Microphone.available = false
        val tuner = launch()
        until { tuner.state is TunerState.Error }
        compose.onNodeWithText("Something went wrong").assertIsDisplayed()
        compose.onNodeWithText("Couldn't start the microphone.").assertIsDisplayed()

        Microphone.available = true
        compose.onNodeWithText("Try Again").performClick()
        // Try Again restarts synchronously, so the state is checked without waiting.
        assertEquals(TunerState.Running, tuner.state)
        compose.onNodeWithText("Guitar").assertIsDisplayed()
    }

    @Test
    fun aPitchEngineThatCannotBeCreatedShowsTheErrorScreen() {
        val tuner = launch()
        // A high-pass above the low-pass is an upside-down band, which PitchEngine reports as
        // invalid; setting this instrument must put the tuner into Error with this message at
        // once.
        tuner.instrument = Instrument("Upside down", "guitars", listOf(Tuning("Any", emptyList())), highPassHz = 900f, lowPassHz = 100f)
        assertEquals(TunerState.Error("Couldn't initialize pitch detection."), tuner.state)
        compose.onNodeWithText("Couldn't initialize pitch detection.").assertIsDisplayed()
    }
}
