/*
 * Sends JSON POST requests to the configured environment URL through the shared HTTP client, to
 * connect a session, report SDK errors and upload raw events. Every request adds the session
 * headers, so updateSession must run first or the request throws before it is sent. Each call logs
 * the path before sending, then logs the status and elapsed time after the reply. The companion
 * helpers read the stored session or session id with a non-null assertion, so they throw until a
 * session is set.
 */
package network

import io.ellarix.json.AppConfig
import io.ellarix.json.ErrorReport
import io.ellarix.json.NewSession
import io.ellarix.json.RawEvent
import io.ellarix.json.RawEventJsonArray
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.core.time.Timer

internal class ApiClient internal constructor() : BaseApiClient() {

    internal companion object {
        internal suspend fun connectWithSession(apiClient: ApiClient): Pair<HttpStatusCode, AppConfig?> =
            apiClient.connect(apiClient.session!!)

        internal suspend fun sendEvents(apiClient: ApiClient, events: List<RawEvent>): Pair<HttpStatusCode, Int?> =
            apiClient.sendRawEvents(events, apiClient.sessionId!!)
    }

    /**
     * Returns the status with the decoded config only for a 2xx status; any other status gives
     * null and the body is not read.
     */
    suspend fun connect(session: NewSession?): Pair<HttpStatusCode, AppConfig?> {
        val path = "/connect"
        logger.logDebug("$clientTag -> $path")
        val timer = Timer.start()
        val response = httpClient.post(environment + path) {
            addSessionHeaders(this)
            contentType(ContentType.Application.Json)
            setBody(session)
        }
        timer.stop()
        logger.logDebug("$clientTag <- $path - [${response.status}] in ${timer.getTimeInMillis()} ms")

        val status = response.status
        return if (!status.isSuccess())
            status to null
        else
            status to response.body<AppConfig?>()
    }

    /**
     * Also sends the error-key header, so appInfo must be set; the status is only logged, not
     * returned.
     */
    suspend fun reportSdkError(logs: List<String>, error: String) {
        val path = "/sdk-error"
        logger.logDebug("$clientTag -> $path")
        val timer = Timer.start()
        val response = httpClient.post(environment + path) {
            addSessionHeaders(this)
            addAppHeaders(this)
            contentType(ContentType.Application.Json)
            setBody(ErrorReport(appInfo!!.appKey, logs, error))
        }
        timer.stop()
        logger.logDebug("$clientTag <- $path - [${response.status}] in ${timer.getTimeInMillis()} ms")
    }

    suspend fun sendRawEvents(events: List<RawEvent>, sessionId: String): Pair<HttpStatusCode, Int?> {
        // The session id goes into the path as well as into the session header.
        val path = "/raw-event/$sessionId"
        logger.logDebug("$clientTag -> $path")
        val timer = Timer.start()
        val response = httpClient.post(environment + path) {
            addSessionHeaders(this)
            contentType(ContentType.Application.Json)
            setBody(RawEventJsonArray(events.toTypedArray()))
        }
        timer.stop()
        logger.logDebug("$clientTag <- $path - [${response.status}] in ${timer.getTimeInMillis()} ms")

        val status = response.status

        // on 429, the delay the server asks for
        val timeout = if (status == HttpStatusCode.TooManyRequests)
            // A missing header gives null; a value that is not a whole number makes toInt throw.
            response.headers["Retry-After"]?.toInt()
        else
            null

        // For any status other than 429 the second value is null, so 200 gives (200, null).
        return status to timeout
    }
}
