package io.ellarix.json

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class Ba(
    val session: NeSs,
    val lastEvents: List<RaEv>
)
