/*
 * A log event as a serializable record with its source, level, thread, content and order.
 */
package io.ellarix.json

import analytics.EventSource
import analytics.LogLevel
import kotlinx.serialization.Serializable

/**
 * Input lacking thread or order decodes them as an empty string and 0.
 */
@Serializable
public data class RawEvent(
    val date: String,
    val type: EventSource,
    val level: LogLevel,
    val thread: String = "",
    val content: String,
    val order: Long = 0,
)
