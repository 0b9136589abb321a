/*
 * Logs 40 events spread over time, waits for a 429, and logs 5 more during the pause. It checks
 * that nothing is sent until Retry-After has passed and that the next request is accepted. It also
 * checks that all 45 events arrive in logging order with strictly rising order numbers, and that
 * at least one batch held several events.
 */
package io.ellarix.cloudinject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @Test
    fun eventsGoOutInOrderInBatchesAndWaitOutARateLimit() = StandIn("--rate", "200", "--batches", "3", "--window", "3").use { gateway ->
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        gateway.await { it.isBatch }
        val service = CloudInjectSDK.getService()
        // Spread over a refresh period, so some arrive while a batch is out.
        val before = (1..40).map { "aa_cre:Activity$it" }
        before.forEach { service.logAndroidEvent("aa_cre", it.substringAfter(':')); Thread.sleep(10) }

        val limited = gateway.await { it.status == 429 }
        // Retry-After is in seconds and is converted to milliseconds below: 3 becomes 3000.
        val retryAfter = limited["retryAfter"]!!.toInt()
        val during = (1..5).map { "aa_sta:Activity$it" }
        during.forEach { service.logAndroidEvent("aa_sta", it.substringAfter(':')) }

        // No request while the pause lasts; the next one is accepted and carries what waited.
        val resumed = gateway.await(retryAfter * 1_000L + 5_000) { it.at > limited.at && it.path.startsWith("/raw-event/") }
        assertEquals(200, resumed.status)
        // Both timestamps come from the test's clock when it read each line, hence the 200 ms
        // slack. With retryAfter 3, the gap must be at least 2800 ms.
        assertTrue(resumed.at - limited.at >= retryAfter * 1_000L - 200)
        gateway.await { gateway.contents().containsAll(during) }

        assertTrue(gateway.received.any { it.isBatch && it.events.size > 1 })
        assertEquals(before + during, gateway.contents().filter { it != "SDK_PING" })
        val orders = gateway.events().map { it.text("order").toLong() }
        // The list equals its sorted, distinct copy only if order values strictly increase, so a
        // repeated value also fails.
        assertEquals(orders.sorted().distinct(), orders)
    }
}
