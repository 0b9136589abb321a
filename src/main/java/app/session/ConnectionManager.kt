/*
 * Connects a client session through an event engine, then publishes analytics events while the
 * session counts as active and carries unsent events from one session to the next. connect runs on
 * the engine's coroutine scope: it checks a stored forbidden marker, connects, records the status
 * in SessionStatusHolder, and then takes either the success path (applyConnection) or the failure
 * path (handleConnectionFailure). The logging methods read that shared status. saveOnError stores
 * the engine's buffered events under the current session id, and sendPendingData replays them
 * after a later successful connection.
 */
package app.session

import analytics.EventSource
import analytics.LogLevel
import network.ApiClient
import io.ellarix.json.AppConfig
import io.ellarix.json.RawEvent
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import logging.CloudLogger
import logging2.SdkLogger
import org.koin.mp.KoinPlatformTools
import org.threeten.bp.Instant
import session.ForbiddenStateManager

/**
 * The [ConnectionManager] coordinates the client connection logic.
 */
class ConnectionManager internal constructor(
    private val logger: SdkLogger,
    private val core: EventEngine,
    private val client: ApiClient,
    private val sessionManager: SessionStatusHolder,
    private val orderIdManager: SequenceCounter,
    private val localDataManager: ForbiddenStateManager,
    private var refreshRate: Long?
) {

    fun getCore(): EventEngine = core

    fun setRefreshRate(rate: Long?) {
        refreshRate = rate
    }

    /** Apply the connection response and configure the refresh rate. */
    suspend fun applyConnection(co: AppConfig) {
        // Example: server rate 30 and set rate 10 gives 10, but gives 30 if forceRefresh is true.
        val serverRate = co.refreshRate.toLong()
        val cachedRate = refreshRate
        // A rate set through setRefreshRate overrides co.refreshRate unless co.forceRefresh is true.
        // With no such rate, co.refreshRate is always used.
        val effectiveRate = if (co.forceRefresh || cachedRate == null) serverRate else cachedRate

        logger.logDebug("refresh_rate=$effectiveRate")
        sessionManager.setRefreshRate(effectiveRate)
        logger.logInfo("Client Connection is Successful!")
        core.startTimer(effectiveRate)
        // Pending data is replayed only after the timer has started, inside the same coroutine.
        sendPendingData()
    }

    /** Handle connection failure. */
    fun handleConnectionFailure(code: HttpStatusCode) {
        // Only a 403 persists the forbidden marker, which makes the next connect shut down without
        // calling the server.
        if (code == HttpStatusCode.Forbidden) {
            localDataManager.markForbidden()
        }
        logger.logWarning("Couldn't connect - Shutdown client ...")
        core.shutdown()
    }

    /** Initiates the client connection. */
    fun connect() {
        core.launch {
            if (localDataManager.isForbidden()) {
                logger.logWarning("[403]: Client needs to wait until ${localDataManager.getForbiddenDate()}")
                core.shutdown()
                return@launch
            }
            val (code, co) = ApiClient.connectWithSession(client)
            // The status is recorded before branching, so after a failed connect isSessionActive
            // turns false and the log methods stop publishing.
            sessionManager.updateSessionStatus(code)
            if (code.isSuccess() && co != null) {
                applyConnection(co)
            } else {
                handleConnectionFailure(code)
            }
        }
    }

    /** Installs a custom Koin logger for analytics. */
    fun installKoinLogger() {
        core.launch {
            // Polls every 50 ms until a Koin context has been started.
            while (KoinPlatformTools.defaultContext().getOrNull() == null) {
                logger.logDebug("Checking Koin Logger ...")
                delay(50)
            }
            val context = KoinPlatformTools.defaultContext().getOrNull()
            // Skipping an existing CloudLogger avoids wrapping the wrapper again on repeated
            // calls.
            if (context != null && context.logger !is CloudLogger) {
                logger.logWarning("Installing Analytics Koin Logger. Use 'analyticsLogger()' in your Koin configuration to avoid this message.")
                context.setupLogger(
                    CloudLogger(
                        context.logger
                    )
                )
            }
        }
    }

    fun logKoinEvent(level: LogLevel, msg: String, threadName: String) {
        // Events are also published before any connect result, because a status that was never set
        // counts as active.
        if (sessionManager.isSessionActive()) {
            val ev = RawEvent(
                Instant.now().toString(),
                EventSource.KOIN,
                level,
                threadName,
                msg,
                orderIdManager.next()
            )
            core.publishEvent(ev)
        }
    }

    fun logAndroidEvent(action: String, name: String) {
        if (sessionManager.isSessionActive()) {
            val ev = RawEvent(
                Instant.now().toString(),
                EventSource.ANDROID,
                LogLevel.INFO,
                "main",
                "$action:$name",
                orderIdManager.next()
            )
            core.publishEvent(ev)
        }
    }

    fun saveOnError(threadName: String, content: String) {
        logger.logWarning("Save error details ...")
        val ev = RawEvent(
            Instant.now().toString(),
            EventSource.ERROR,
            LogLevel.ERROR,
            threadName,
            content,
            orderIdManager.next()
        )
        // The error event goes after all drained events, so the stored list keeps the engine's
        // order.
        val eventList = core.drainEvents() + ev
        // checkNotNull throws IllegalStateException when the engine's HTTP client has no session
        // id, and nothing is saved.
        localDataManager.saveEvents(checkNotNull(core.httpClient.session) { "No session id for client in saveOnError" }, eventList)
    }

    /** Sends cached data from a previous session. */
    suspend fun sendPendingData() {
        val pending = localDataManager.loadEvents() ?: return
        val session = pending.session
        val events = pending.lastEvents
        logger.logWarning("Send previous data for ${session.id}")
        // Reconnects with the stored session first, and clears the stored events only when both
        // calls succeed, so a failed send keeps them for a later connection.
        val (code, _) = client.connect(session)
        if (code.isSuccess()) {
            val (code, _) = client.sendRawEvents(events, session.id)
            if (code.isSuccess()) {
                localDataManager.clearEvents()
            }
        }
    }
}
