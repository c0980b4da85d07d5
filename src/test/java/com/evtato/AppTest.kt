package com.evtato

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evtato.model.TuningPreferences
import com.evtato.stubs.Microphone
import com.evtato.tuner.Tuner
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the app as its users run it: MainActivity in Robolectric, the microphone stand-in listening. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun newProcess() {
        // The factory keeps the first Application it was given; each test's new one stands for a
        // new process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        forgetTuningPreferences()
        Microphone.play(ShortArray(0))
        Microphone.available = true
    }

    @After
    fun closeApp() {
        // Work posted to the main thread runs before Robolectric clears it for the next test;
        // Compose's snapshot notifications would otherwise be lost for every later test.
        shadowOf(Looper.getMainLooper()).idle()
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(grant: Boolean = true): Tuner {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        return tuner
    }

    val tuner: Tuner
        get() {
            lateinit var tuner: Tuner
            scenario.onActivity { tuner = ViewModelProvider(it)[Tuner::class.java] }
            return tuner
        }

    /** Closes the app and launches it again in a new process; only what it stored stays. */
    fun restart(): Tuner {
        scenario.close()
        forgetTuningPreferences()
        return launch()
    }

    fun play(hz: Double, seconds: Double = 1.5, amplitude: Double = 0.3) = Microphone.play(tone(hz, seconds, amplitude).pcm())

    /** Lets the app run, its main looper too, until the condition holds. */
    fun until(timeoutMs: Long = 6000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${tuner.reading}" }
            Thread.sleep(20)
        }
    }

    fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun openSetup() = compose.onNodeWithText(tuner.instrument.name).performClick()

    // TuningPreferences is a process-wide object that loads once; a new process starts it empty.
    private fun forgetTuningPreferences() {
        val type = TuningPreferences::class.java
        type.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        for ((name, empty) in listOf("favorites" to emptySet<Any>(), "recents" to emptyMap<Any, Any>(), "customs" to emptyList<Any>())) {
            @Suppress("UNCHECKED_CAST")
            (type.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null) as MutableState<Any>).value = empty
        }
    }
}
