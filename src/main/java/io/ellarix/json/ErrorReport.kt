/*
 * Serializable error payload holding an app key, log lines and an error message, both defaulting
 * to empty, plus a key-encoding helper.
 */
package io.ellarix.json

import io.ktor.util.encodeBase64
import kotlinx.serialization.Serializable

@Serializable
data class ErrorReport(
    val appKey: String,
    val logs: List<String> = listOf(),
    val error: String = ""
) {
    companion object {
        // Base64 of "<appKey>_<sdkVersion>"
        fun encodeAppKey(appKey: String, sdkVersion: String) =
            (appKey + "_" + sdkVersion).encodeBase64()
    }
}
