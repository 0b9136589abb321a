package io.ellarix.json

import io.ellarix.event.EventLevel
import io.ellarix.event.EventType
import kotlinx.serialization.Serializable

/**
 * thread and order may be absent when decoding; their defaults fill in.
 */
@Serializable
public data class RaEv(
    val date: String,
    val type: EventType,
    val level: EventLevel,
    val thread: String = "",
    val content: String,
    val order: Long = 0,
)
