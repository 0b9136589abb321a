/*
 * Follows one crash through three gateway runs. In the first, the SDK saves the crash in
 * preferences together with the session and the events before it. In the second, it sends them to
 * that session's batch path while the entry stays saved. In the third, once a batch carrying the
 * crash is accepted, the saved entry is cleared. It also checks that the handler installed before
 * setup still receives the crash.
 */
package io.ellarix.cloudinject

import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.ForbiddenStateManager
import session.PrefsLocalStore

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun aCrashIsSavedUnderTheSessionAndSentOnlyWhenTheNextStartSucceeds() {
        val app = RuntimeEnvironment.getApplication()
        val saved = { ForbiddenStateManager(PrefsLocalStore().apply { initialize(app) }).loadEvents() }
        var former: Throwable? = null
        // This handler is installed before setup, and assertSame below shows the crash still
        // reaches it after the SDK has handled it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> former = e }
        val crash = IllegalStateException("boom")

        val sessionId = StandIn().use { gateway ->
            CloudInjectSDK.setup(app, mapOf("l" to "127.0.0.1"))
            gateway.await { it.isBatch }
            CloudInjectSDK.getService().logAndroidEvent("aa_cre", "Waiting")
            // Gives the logged event time to be recorded, so it is the first saved event and the
            // crash is the last.
            Thread.sleep(200)
            // A separate thread sends the exception to the default handler without failing the
            // test thread. join waits until it has been handled.
            thread { throw crash }.join()
            gateway.await { it.path == "/connect" }["session"]
        }
        assertSame(crash, former)
        val pending = saved()!!
        assertEquals(sessionId, pending.session.id)
        assertEquals("aa_cre:Waiting", pending.lastEvents.first().content)
        assertEquals("ERROR", pending.lastEvents.last().type.name)
        assertTrue(pending.lastEvents.last().content.contains("IllegalStateException: boom"))

        val carriesTheCrash = { r: StandIn.Request -> r.path == "/raw-event/$sessionId" && r.events.any { it.text("type") == "ERROR" } }
        StandIn("--batches", "0").use { gateway ->
            CloudInjectSDK.setup(app, mapOf("l" to "127.0.0.1"))
            gateway.await(match = carriesTheCrash)
            Thread.sleep(500)
            assertNotNull(saved())
        }
        StandIn().use { gateway ->
            CloudInjectSDK.setup(app, mapOf("l" to "127.0.0.1"))
            gateway.await { it.isBatch && carriesTheCrash(it) }
            assertEquals(2, gateway.requests("/connect").size)
            Thread.sleep(500)
            assertNull(saved())
        }
    }
}
