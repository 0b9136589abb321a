/*
 * Starts Koin after SDK setup with a recording logger set to WARNING. It checks that the SDK swaps
 * in its CloudLogger, which sends each line to the gateway as a KOIN event with its level. The
 * wrapped logger still gets only the lines its own level allows.
 */
package io.ellarix.cloudinject

import logging.CloudLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KoinTest {
    /**
     * Koin calls display only for lines at WARNING or above, so lines holds just those.
     */
    class Recording : Logger(Level.WARNING) {
        val lines = mutableListOf<String>()
        override fun display(level: Level, msg: String) { lines += msg }
    }

    @Test
    fun theSdkInstallsItsLoggerOnceKoinStartsAndTheWrappedLoggerKeepsItsLevel() = StandIn("--rate", "200").use { gateway ->
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        val wrapped = Recording()
        val koin = startKoin { logger(wrapped) }.koin
        // The test polls, because the swap is seen only some time after startKoin returns.
        gateway.await { GlobalContext.get().logger is CloudLogger }

        koin.logger.info("an info line")
        koin.logger.error("an error line")
        gateway.await { gateway.contents().contains("an error line") }
        val events = gateway.events().filter { it.text("type") == "KOIN" }
        assertEquals(listOf("INFO", "ERROR"), events.map { it.text("level") })
        // The info line is below WARNING, so only the error line reaches the wrapped logger.
        assertEquals(listOf("an error line"), wrapped.lines)
    }
}
