/*
 * Pairs a refresh rate with a force-refresh flag in one kotlinx-serializable data class.
 */
package io.ellarix.json

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(val refreshRate: Int, val forceRefresh: Boolean)
