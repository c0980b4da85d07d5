/*
 * Models a named tuning as an ordered list of strings, and gives each instance a fresh random id
 * when it is constructed.
 */
package com.evtato.model

import java.util.UUID

class Tuning(
    val name: String,
    val strings: List<TuningString>,
) {
    val id: UUID = UUID.randomUUID()
    val displayName: String get() = name

    // Equality and hashing ignore the generated id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tuning) return false
        return name == other.name && strings == other.strings
    }

    /**
     * Uses the same two fields as equals, so tunings with equal content hash alike even though
     * their ids differ.
     */
    override fun hashCode(): Int = name.hashCode() * 31 + strings.hashCode()
}
