/*
 * Bundles a NewSession and a list of RawEvent values into one kotlinx-serializable record.
 */
package io.ellarix.json

import kotlinx.serialization.Serializable

@Serializable
data class Backup(
    val session: NewSession,
    val lastEvents: List<RawEvent>
)
