package io.ellarix.cloudinject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeliveryFailureTest {
    @Test
    fun anUnreadableAnswerIsReportedAndEndsTheSending() = StandIn("--rate", "200", "--batches", "1", "--window", "30", "--retry-after-date").use { gateway ->
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        gateway.await { it.status == 429 }

        val report = gateway.await { it.path == "/sdk-error" }
        assertEquals("io.ellarix.example_0.8.0-rc1", report["errorKey"])
        assertTrue(report.body.text("error").contains("NumberFormatException"))
        assertTrue(report.body.getValue("logs").toString().contains("sendEvents error"))

        CloudInjectSDK.getService().logAndroidEvent("aa_cre", "Late")
        Thread.sleep(1_000)
        // Only two batch requests are made: the one accepted and the one answered 429. The late
        // event never goes out.
        assertEquals(2, gateway.requests("/raw-event/").size)
    }
}
