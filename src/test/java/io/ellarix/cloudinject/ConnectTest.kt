package io.ellarix.cloudinject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun setupPostsTheSessionAndSendsAtTheRateTheGatewayForces() = StandIn("--rate", "200").use { gateway ->
        // "r" out of 5_000..300_000 becomes 60_000; the gateway's forced 200 ms wins over it.
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1", "r" to "1000"))

        val connect = gateway.await { it.path == "/connect" }
        assertEquals("io.ellarix.example", connect["app"])
        val session = connect.body
        assertEquals(session.text("id"), connect["session"])
        assertEquals("ANDROID", session.text("deviceOs"))
        assertEquals("1.0", session.text("versionName"))
        assertEquals("1", session.text("versionCode"))
        assertEquals("60000", session.text("refreshInterval"))

        val first = gateway.await { it.isBatch }
        assertEquals("/raw-event/${connect["session"]}", first.path)
        // The first accepted batch carries only the SDK's SDK_PING event.
        assertEquals(listOf("SDK_PING"), first.events.map { it.text("content") })
        val third = gateway.await { gateway.received.count(StandIn.Request::isBatch) >= 3 }
        // Two intervals fit in under 2 s, so the forced 200 ms drives sending. At the 60000 ms
        // interval they would take 120 s.
        assertTrue(third.at - first.at < 2_000)
    }
}
