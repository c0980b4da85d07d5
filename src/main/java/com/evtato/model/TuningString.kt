/*
 * Holds a note name in scientific pitch notation together with a display label. Each instance gets
 * a random id, but equality and hashing use only the two names. The frequency is worked out on
 * each access, or 0.0 when MusicMath returns null.
 */
package com.evtato.model

import java.util.UUID

class TuningString(
    val name: String,
    val displayName: String,
) {
    val id: UUID = UUID.randomUUID()
    val frequency: Double get() = MusicMath.frequency(name) ?: 0.0

    // Equality ignores the random id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TuningString) return false
        return name == other.name && displayName == other.displayName
    }

    override fun hashCode(): Int = name.hashCode() * 31 + displayName.hashCode()

    companion object {
        fun from(scientificName: String, displayName: String? = null): TuningString {
            // Keeps the characters before the first digit, so "E2" becomes "E" and "C#4" becomes
            // "C#".
            val display = displayName ?: scientificName.takeWhile { !it.isDigit() }
            return TuningString(name = scientificName, displayName = display)
        }
    }
}
