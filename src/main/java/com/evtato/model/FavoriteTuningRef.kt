package com.evtato.model

import kotlinx.serialization.Serializable

/**
 * A reference to a tuning, stored in favorites. [customId] is optional and defaults to null.
 */
@Serializable
data class FavoriteTuningRef(
    val instrumentName: String,
    val tuningName: String,
    val customId: String? = null,
)
