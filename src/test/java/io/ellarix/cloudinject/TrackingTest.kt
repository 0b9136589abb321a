/*
 * Runs the example app's activity through its full lifecycle. It checks that the gateway received
 * each activity and fragment lifecycle event exactly once and in order, plus Koin's start line at
 * INFO. The gateway starts once per class, before Robolectric creates ExampleApp, whose onCreate
 * calls setup.
 */
package io.ellarix.cloudinject

import io.ellarix.example.ExampleApp
import io.ellarix.example.ExampleRun
import io.ellarix.example.MainActivity
import io.ellarix.example.MainFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class TrackingTest {
    companion object {
        // Started before ExampleApp.onCreate calls setup().
        lateinit var gateway: StandIn

        @BeforeClass @JvmStatic fun startGateway() { gateway = StandIn("--rate", "200") }
        @AfterClass @JvmStatic fun stopGateway() = gateway.close()
    }

    @Test
    fun theExampleAppReportsItsActivityAndFragmentLifecycleAndKoinLines() {
        ExampleRun.useMainActivity()

        val activity = listOf("aa_cre", "aa_sta", "aa_res", "aa_pau", "aa_sto", "aa_sav", "aa_des").map { "$it:${MainActivity::class.java.name}" }
        val fragment = listOf("af_att", "af_cre", "af_vcr", "af_sta", "af_res", "af_pau", "af_sto", "af_des", "af_det").map { "$it:${MainFragment::class.java.name}" }
        gateway.await { gateway.contents().containsAll(activity + fragment) }
        // Filtering keeps duplicates, so the equality shows each event arrived once and in this
        // order.
        assertEquals(activity, gateway.contents().filter { it in activity })
        assertEquals(fragment, gateway.contents().filter { it.endsWith(MainFragment::class.java.name) })

        val koin = gateway.events().filter { it.text("type") == "KOIN" }
        // This is the line that startKoin in ExampleApp logs for its single definition.
        assertTrue(koin.any { it.text("content").startsWith("Started 1 definitions") && it.text("level") == "INFO" })
    }
}
