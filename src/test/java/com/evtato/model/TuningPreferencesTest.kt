/*
 * Checks TuningPreferences, the stored favourites, recents and custom tunings kept per instrument,
 * and the picker lists that featuredTunings and allOtherTunings build from them. The preferences
 * are loaded from the test app before each test. A favourite is a reference by instrument name and
 * tuning name plus an optional custom id, so a custom tuning that shares a built-in's name is
 * tracked separately from it.
 */
package com.evtato.model

import com.evtato.AppTest
import com.evtato.ui.TuningEntryKind.BUILTIN
import com.evtato.ui.TuningEntryKind.CURRENT
import com.evtato.ui.TuningEntryKind.CUSTOM
import com.evtato.ui.TuningEntryKind.FAVORITE
import com.evtato.ui.TuningEntryKind.RECENT
import com.evtato.ui.TuningEntryKind.STANDARD
import com.evtato.ui.allOtherTunings
import com.evtato.ui.featuredTunings
import com.evtato.ui.shouldShowTuningSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TuningPreferencesTest : AppTest() {
    private val guitar = Instrument.guitar
    private fun tuning(name: String) = guitar.tunings.first { it.name == name }

    @Before
    fun load() = TuningPreferences.init(app)

    @Test
    fun aCustomNamedLikeABuiltInIsFavouritedApartFromIt() {
        // The built-in Drop D is favourited first; a custom with the same name but other notes
        // must not count as a favourite until it is toggled itself.
        TuningPreferences.toggleFavorite(guitar, tuning("Drop D"))
        TuningPreferences.addCustom(guitar, "Drop D", listOf("C2", "A2", "D3", "G3", "B3", "E4"))
        val custom = TuningPreferences.customs(guitar).single()
        assertFalse(TuningPreferences.isFavorite(guitar, custom.toTuning()))
        TuningPreferences.toggleFavorite(guitar, custom.toTuning())
        // Two references now exist: the built-in's with a null custom id, and the custom's.
        assertEquals(setOf(null, custom.id), TuningPreferences.favorites.map { it.customId }.toSet())

        // Deleting the custom also removes its favourite reference and leaves the built-in's.
        TuningPreferences.deleteCustom(custom.id)
        assertTrue(TuningPreferences.customs.isEmpty())
        assertEquals(listOf(FavoriteTuningRef("Guitar", "Drop D")), TuningPreferences.favorites.toList())
    }

    @Test
    fun recentsKeepTheNewestThreeOnceEachPerInstrument() {
        // Drop D is used twice, and a repeat moves it to the front instead of adding it again; the
        // list keeps the newest three, so Open G drops off. The violin use goes to its own list.
        for (name in listOf("Drop D", "Open G", "Drop D", "DADGAD", "Drop C")) TuningPreferences.recordUse(guitar, tuning(name))
        TuningPreferences.recordUse(Instrument.violin, Instrument.violin.tunings[1])
        assertEquals(listOf("Drop C", "DADGAD", "Drop D"), TuningPreferences.recents["Guitar"])
        // The excluded name, usually the current tuning, is left out of the result.
        assertEquals(listOf("DADGAD", "Drop D"), TuningPreferences.recentTunings(guitar, excluding = "Drop C").map { it.name })
    }

    @Test
    fun featuredTuningsComeOnceInOrderAndTheRestFollowWithCustomsLast() {
        TuningPreferences.toggleFavorite(guitar, tuning("Standard"))
        TuningPreferences.toggleFavorite(guitar, tuning("Open E"))
        TuningPreferences.recordUse(guitar, tuning("DADGAD"))
        TuningPreferences.recordUse(guitar, tuning("Drop C"))
        TuningPreferences.addCustom(guitar, "Mine", listOf("E2", "A2"))

        // Drop C is current and comes first as CURRENT, then Standard as STANDARD even though it
        // is also a favourite. Drop C is not listed again as a recent.
        val featured = featuredTunings(guitar, tuning("Drop C"))
        assertEquals(
            listOf("Drop C" to CURRENT, "Standard" to STANDARD, "Open E" to FAVORITE, "DADGAD" to RECENT),
            featured.map { it.tuning.name to it.kind },
        )
        val others = allOtherTunings(guitar, tuning("Drop C"))
        // The rest are the built-ins not featured, in the instrument's order, followed by the
        // custom Mine, which is the only CUSTOM entry.
        assertEquals(guitar.tunings.map { it.name } - featured.map { it.tuning.name }.toSet() + "Mine", others.map { it.tuning.name })
        assertEquals(List(others.size - 1) { BUILTIN } + CUSTOM, others.map { it.kind })

        // The ukulele shows a tuning section and the piano does not.
        assertTrue(shouldShowTuningSection(Instrument.ukulele))
        assertFalse(shouldShowTuningSection(Instrument.piano))
    }
}
