package io.ellarix.example

import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the example app under Robolectric against the gateway stand-in already listening on
 * 127.0.0.1:8080 (see the README): MainActivity goes through its whole lifecycle, then the run waits
 * for the SDK's batches to go out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        useMainActivity()
        Thread.sleep(6_000)
    }

    companion object {
        fun useMainActivity() {
            Robolectric.buildActivity(MainActivity::class.java).setup()
                .pause().stop().saveInstanceState(Bundle()).destroy()
        }
    }
}
