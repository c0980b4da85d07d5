/*
 * Keeps the user's favorite tunings, recent tuning names per instrument and custom tunings as
 * Compose state, and writes each one to SharedPreferences as JSON. init must run before any method
 * that saves, because the save helpers read the lateinit prefs. Every change replaces the whole
 * collection and then saves it with apply, which writes in the background. Favorites point at a
 * tuning by instrument name, tuning name and an optional custom id, and lookups match them against
 * customs and the instrument's built-in tunings.
 */
package com.evtato.model

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.UUID

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Favorites, recents, and custom tunings — persisted to SharedPreferences. */
object TuningPreferences {
    private const val PREFS = "evtato.prefs"
    private const val KEY_FAVORITES = "tuning.favorites"
    private const val KEY_RECENTS = "tuning.recents"
    private const val KEY_CUSTOMS = "tuning.customs"
    /**
     * recordUse cuts each instrument's list down to this many names.
     */
    private const val MAX_RECENTS = 3

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults also
     * writes properties that hold their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    var favorites: Set<FavoriteTuningRef> by mutableStateOf(emptySet())
        private set
    var recents: Map<String, List<String>> by mutableStateOf(emptyMap())
        private set
    var customs: List<CustomTuningRecord> by mutableStateOf(emptyList())
        private set

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Later calls return here, so load runs once and cannot overwrite state that was changed
        // in memory.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        load()
    }

    // Unreadable stored values are ignored and the current state is kept.
    private fun load() {
        prefs.getString(KEY_FAVORITES, null)?.let {
            runCatching { favorites = json.decodeFromString<List<FavoriteTuningRef>>(it).toSet() }
        }

        prefs.getString(KEY_RECENTS, null)?.let {
            runCatching { recents = json.decodeFromString<Map<String, List<String>>>(it) }
        }

        prefs.getString(KEY_CUSTOMS, null)?.let {
            runCatching { customs = json.decodeFromString<List<CustomTuningRecord>>(it) }
        }
    }

    private fun saveFavorites() {
        // The set is stored as a JSON list, and load turns it back into a set.
        prefs.edit().putString(KEY_FAVORITES, json.encodeToString(favorites.toList())).apply()
    }

    private fun saveRecents() {
        prefs.edit().putString(KEY_RECENTS, json.encodeToString(recents)).apply()
    }

    private fun saveCustoms() {
        prefs.edit().putString(KEY_CUSTOMS, json.encodeToString(customs)).apply()
    }

    // --- Favorites ---

    fun isFavorite(instrument: Instrument, tuning: Tuning): Boolean {
        val ref = makeRef(instrument, tuning)
        return favorites.contains(ref)
    }

    fun toggleFavorite(instrument: Instrument, tuning: Tuning) {
        val ref = makeRef(instrument, tuning)
        // The set is reassigned rather than changed in place, so the new value reaches the
        // mutableStateOf state.
        favorites = if (favorites.contains(ref)) favorites - ref else favorites + ref
        saveFavorites()
    }

    /**
     * A ref whose custom id matches a saved custom becomes that custom. Otherwise the built-in
     * tuning with the same name is used, and refs that match neither are dropped.
     */
    fun favoriteTunings(instrument: Instrument): List<Tuning> {
        return favorites
            .filter { it.instrumentName == instrument.name }
            .mapNotNull { ref ->
                customs.find { it.id == ref.customId }?.toTuning()
                    ?: instrument.tunings.find { it.name == ref.tuningName }
            }
    }

    // --- Recents ---

    fun recordUse(instrument: Instrument, tuning: Tuning) {
        val key = instrument.name
        // Example: with recents [A, B, C], using B gives [B, A, C]. Using D then gives [D, B, A,
        // C], which is cut to [D, B, A].
        val names = (recents[key] ?: emptyList()).toMutableList()
        names.removeAll { it == tuning.name }
        names.add(0, tuning.name)
        if (names.size > MAX_RECENTS) names.subList(MAX_RECENTS, names.size).clear()
        recents = recents + (key to names)
        saveRecents()
    }

    fun recentTunings(instrument: Instrument, excluding: String? = null): List<Tuning> {
        val names = recents[instrument.name] ?: emptyList()
        // Built-in tunings are checked first, so a custom with the same name as a built-in shows
        // up as the built-in. Names that match nothing are skipped.
        return names.filter { it != excluding }.mapNotNull { name ->
            instrument.tunings.find { it.name == name }
                ?: customs.find { it.instrumentName == instrument.name && it.name == name }?.toTuning()
        }
    }

    // --- Customs ---

    fun customs(instrument: Instrument): List<CustomTuningRecord> =
        customs.filter { it.instrumentName == instrument.name }.sortedByDescending { it.createdAt }

    /** Save a new custom tuning. */
    fun addCustom(instrument: Instrument, name: String, stringNotes: List<String>) {
        // The random id keeps customs with the same name apart as separate records.
        val record = CustomTuningRecord(
            id = UUID.randomUUID().toString(),
            instrumentName = instrument.name,
            name = name,
            stringNotes = stringNotes,
            createdAt = System.currentTimeMillis(),
        )
        customs = customs + record
        saveCustoms()
    }

    fun deleteCustom(id: String) {
        // Favorites that point at the deleted custom are removed as well, so none are left
        // pointing at a missing record.
        favorites = favorites.filter { it.customId != id }.toSet()
        customs = customs.filter { it.id != id }
        saveFavorites()
        saveCustoms()
    }

    // --- Internal ---

    private fun makeRef(instrument: Instrument, tuning: Tuning): FavoriteTuningRef {
        // A custom whose instrument and name match a tuning that is not built in puts its id into
        // the ref, so favorites of a custom and a same-named built-in stay distinct.
        val customId = if (tuning in instrument.tunings) null else customs.find { it.instrumentName == instrument.name && it.name == tuning.name }?.id
        return FavoriteTuningRef(instrument.name, tuning.name, customId)
    }
}
