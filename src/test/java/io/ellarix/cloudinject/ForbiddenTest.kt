/*
 * Covers the forbidden state kept in preferences, in three test classes. A 403 on /connect stores
 * the state for one day from the saved start time and stops all further requests. A state marked
 * before setup keeps a start from sending anything. A start time more than a day old lets the SDK
 * connect again.
 */
package io.ellarix.cloudinject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant
import session.ForbiddenStateManager
import session.PrefsLocalStore

/**
 * A fresh store over the test application's preferences, so the test reads what the SDK wrote.
 */
private fun store() = PrefsLocalStore().apply { initialize(RuntimeEnvironment.getApplication()) }
/**
 * One day in milliseconds: 24 × 60 × 60 × 1000.
 */
private const val DAY = 86_400_000L

@RunWith(RobolectricTestRunner::class)
class ForbiddenTest {
    @Test
    fun aForbiddenConnectIsStoredForADayAndEndsTheSending() = StandIn("--key", "some.other.app").use { gateway ->
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        assertEquals(403, gateway.await { it.path == "/connect" }.status)
        // Gives the SDK time to store the forbidden state before the test reads it.
        Thread.sleep(500)

        val start = checkNotNull(store().getStartTime())
        val forbidden = ForbiddenStateManager(store())
        // The end is exclusive: the state holds at start + DAY − 1 ms and has passed at start +
        // DAY.
        assertTrue(forbidden.isForbidden(Instant.ofEpochMilli(start + DAY - 1)))
        assertFalse(forbidden.isForbidden(Instant.ofEpochMilli(start + DAY)))
        assertEquals(start + DAY, forbidden.getForbiddenDate()!!.time)
        // The refused /connect is the only request made.
        assertEquals(1, gateway.requests("/").size)
    }
}

@RunWith(RobolectricTestRunner::class)
class ForbiddenHoldsTest {
    @Test
    fun whileTheForbiddenStateHoldsAStartSendsNothing() = StandIn().use { gateway ->
        ForbiddenStateManager(store()).markForbidden()
        // The state is marked before setup, so the check happens at start.
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        Thread.sleep(1_500)
        assertEquals(0, gateway.requests("/").size)
    }
}

@RunWith(RobolectricTestRunner::class)
class ForbiddenPassedTest {
    @Test
    fun onceTheForbiddenStateHasPassedAStartConnects() = StandIn().use { gateway ->
        store().setStartTime(System.currentTimeMillis() - DAY - 1_000)
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        assertEquals(200, gateway.await { it.path == "/connect" }.status)
    }
}
