package io.ellarix.json

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys, so renaming one changes the serialized format.
 */
@Serializable
data class ApCo(val refreshRate: Int, val forceRefresh: Boolean)
