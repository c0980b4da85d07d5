/*
 * Serializable saved tuning; toTuning keeps only name and notes, parsing each through
 * TuningString.from and dropping id, instrument and timestamp.
 */
package com.evtato.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomTuningRecord(
    val id: String,
    val instrumentName: String,
    val name: String,
    val stringNotes: List<String>,
    val createdAt: Long,
) {
    fun toTuning(): Tuning = Tuning(name, stringNotes.map { TuningString.from(it) })
}
