/*
 * Serializable batch of raw events tagged with a session ID, with equality and hashing based on
 * the array's contents.
 */
package io.ellarix.json

import kotlinx.serialization.Serializable

@Serializable
class RawEventJsonArray(val array: Array<RawEvent>, var sessionId: String = "") {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RawEventJsonArray

        // Arrays compare by reference by default, so contentEquals lets two batches holding equal
        // events match.
        if (!array.contentEquals(other.array)) return false
        if (sessionId != other.sessionId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = array.contentHashCode()
        result = 31 * result + sessionId.hashCode()
        return result
    }

    override fun toString(): String {
        // Shows only the event count, not the events themselves.
        return "RawEventJsonArray(array=${array.size}, sessionId='$sessionId')"
    }
}
