package io.ellarix.cloudinject

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RefusedBatchTest {
    @Test
    fun aRefusedBatchEndsTheSessionAndLaterEventsAreDropped() {
        StandIn("--rate", "2000").use { gateway ->
            CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
            gateway.await { it.isBatch }
        }
        // A restarted gateway has forgotten the session, so it refuses the next batch with 404.
        StandIn("--rate", "2000").use { gateway ->
            gateway.await { it.status == 404 }
            CloudInjectSDK.getService().logAndroidEvent("aa_cre", "Late")
            Thread.sleep(2_500)
            // The 404 batch is the only request over 2.5 s, which is longer than the 2000 ms rate.
            assertEquals(1, gateway.requests("/").size)
        }
    }
}
