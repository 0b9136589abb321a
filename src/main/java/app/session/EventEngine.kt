/*
 * Buffers events published from any thread and sends them to the server in batches on a fixed
 * schedule. publishEvent emits into a shared flow whose collector, started in init, appends to
 * pendingEvents, while each timer tick launches sendEvents on the same single-thread context. A
 * successful send removes the sent batch, a 429 with a retry delay pauses and then restarts the
 * timer, and any other status or error shuts the engine down. Nothing is sent until startTimer is
 * called.
 */
package app.session

import analytics.EventSource
import analytics.LogLevel
import network.ApiClient
import io.ellarix.cloudinject.CloudInjectSDK
import io.ellarix.json.RawEvent
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import org.threeten.bp.Instant

class EventEngine internal constructor(
    bufferSize: Int,
    internal val httpClient: ApiClient,
    val orderIdManager: SequenceCounter,
    val sessionManager:  SessionStatusHolder
) : CoroutineScope {

    val logger by lazy {
        CloudInjectSDK.logger ?: error("No Logger")
    }

    /**
     * Any uncaught failure in a coroutine started through the launch overload below is logged and
     * stops the whole engine, timer included.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.reportError("CoreScheduler Error - $exception", exception)
            shutdown()
        }
    }

    /**
     * The single named thread runs the collector and each send one at a time, so they do not touch
     * pendingEvents at once.
     */
    private val context =
        SupervisorJob() + newSingleThreadContext("Cloud-SDK")

    override val coroutineContext: CoroutineContext
        get() = context

    /**
     * No replay, so nothing is kept for later subscribers; bufferSize extra slots hold events
     * before emit suspends.
     */
    val eventFlow = MutableSharedFlow<RawEvent>(0, bufferSize)

    /**
     * Defaults the flow buffer to 1024 events.
     */
    internal constructor(httpClient: ApiClient, orderIdManager: SequenceCounter, sessionManager: SessionStatusHolder) : this(1024, httpClient, orderIdManager, sessionManager)


    var pendingEvents = ArrayList<RawEvent>()

    private var timer : Timer? = null

    init {
        this.launch {
            eventFlow.collect { onNewEvent(it) }
        }
    }

    /**
     * Adds exceptionHandler to every coroutine started this way, so failures end in shutdown.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit) {
        launch(coroutineContext + exceptionHandler, block = block)
    }

    private fun onNewEvent(entry: RawEvent){
        pendingEvents.add(entry)
    }

    fun publishEvent(e: RawEvent){
        launch {
            eventFlow.emit(e)
        }
    }

    fun startTimer(period: Long){
        // Cancelling first keeps a restart from leaving two timers firing.
        timer?.cancel()
        // Not a daemon thread, so it keeps the JVM alive until cancelled.
        val t = Timer("events-timer", false)
        // First tick after 100 ms, then one every period ms; a tick only hands the send to the
        // engine thread.
        t.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                launch {
                    sendEvents()
                }
            }
        },100, period )
        timer = t
    }

    /**
     * Returns a snapshot and empties the buffer, so drained events are not sent by a later tick.
     */
    fun drainEvents(): List<RawEvent> {
        val copy = pendingEvents.toList()
        pendingEvents.clear()
        return copy
    }

    fun shutdown() {
        logger.logDebug("Shutdown Core Engine ...")
        timer?.cancel()
        timer = null
        // Cancels the scope's job, which stops the collector and cancels any coroutine launched
        // afterwards.
        cancel()
    }

    private suspend fun waitForRateLimit(seconds: Int) {
        // Stops ticks while waiting, so no request goes out during the rate limit.
        timer?.cancel()
        timer = null

        // For example, a retry delay of 30 seconds gives 30000 ms.
        val delayMillis = (seconds.toLong() * 1000)
        logger.logDebug("[429] - Need to wait for delay: $delayMillis ms")

        delay(delayMillis)

        // restart timer
        val refreshRate = sessionManager.getRefreshRate()
        // Throws if no rate is known; sendEvents catches that and shuts down.
        checkNotNull(refreshRate){
            "Refresh rate is not available"
        }
        startTimer(refreshRate)
    }

    private suspend fun sendEvents() {
        try {
            // A copy, so events the collector adds during the request are not in this batch.
            val toSend = if (pendingEvents.isNotEmpty()) {
                pendingEvents.toList()
            } else {
                // With nothing queued, a ping carrying the next order number is sent, so every
                // tick still contacts the server.
                listOf(
                    RawEvent(
                    date = Instant.now().toString(),
                    type = EventSource.SDK,
                    level = LogLevel.NONE,
                    thread = "",
                    content = "SDK_PING",
                    order = orderIdManager.next()
                ))
            }

            val result = ApiClient.sendEvents(httpClient, toSend)
            val (statusCode, retryAfter) = result
            if (statusCode.isSuccess()) {
                // The collector runs while the request is out, so only the events sent are removed.
                pendingEvents.removeAll(toSend)
                return
            } else if (statusCode == HttpStatusCode.TooManyRequests && retryAfter != null) {
                // Suspends inside this tick; unsent events stay queued for the restarted timer.
                waitForRateLimit(retryAfter)
            } else {
                // The session manager sees the failing status before the engine stops.
                sessionManager.updateSessionStatus(statusCode)
                shutdown()
            }
        } catch (e: Exception) {
            logger.reportError("sendEvents error - $e",e)
            shutdown()
        }
    }

}
