/*
 * A harness around the Python gateway stub. The stub prints one JSON line per request, a reader
 * thread turns each line into a timestamped Request, and await polls that list. Construction
 * blocks until a line with a listening key appears. close kills the process, so each test wraps a
 * StandIn in use to stop it before the next one starts.
 */
package io.ellarix.cloudinject

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Throws NoSuchElementException when the key is absent, and IllegalArgumentException when the
 * value is not a primitive.
 */
fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

/** Runs the gateway stand-in (stubs/gateway.py) on 127.0.0.1:8080 and keeps the lines it prints. */
class StandIn(vararg options: String) : AutoCloseable {
    class Request(val at: Long, val json: JsonObject) {
        operator fun get(key: String): String? = json[key]?.jsonPrimitive?.contentOrNull
        val path get() = this["path"].orEmpty()
        val status get() = this["status"]?.toInt()
        val body get() = json.getValue("body").jsonObject
        val events get() = body.getValue("array").jsonArray.map { it.jsonObject }
        /**
         * Only accepted requests count as batches; a 429 or 404 on the same path does not.
         */
        val isBatch get() = path.startsWith("/raw-event/") && status == 200
    }

    private val process = ProcessBuilder(listOf("python3", "stubs/gateway.py") + options).redirectErrorStream(true).start()
    val received = CopyOnWriteArrayList<Request>()

    init {
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine {
                received += Request(System.currentTimeMillis(), Json.parseToJsonElement(it).jsonObject)
            }
        }
        await { it.json.containsKey("listening") }
    }

    /**
     * Returns the earliest recorded match, including lines read before the call. A test that needs
     * a later request must say so in match, as with it.at > limited.at.
     */
    fun await(timeoutMs: Long = 10_000, match: (Request) -> Boolean): Request {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            received.firstOrNull(match)?.let { return it }
            Thread.sleep(10)
        }
        // On timeout, the failure lists every record received so far.
        throw AssertionError("Nothing like that arrived; the stand-in printed ${received.map { it.json }}")
    }

    fun requests(prefix: String) = received.filter { it.path.startsWith(prefix) }

    /** Every event in the batches accepted so far, in the order they arrived. */
    fun events() = received.filter { it.isBatch }.flatMap { it.events }

    fun contents() = events().map { it.text("content") }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
