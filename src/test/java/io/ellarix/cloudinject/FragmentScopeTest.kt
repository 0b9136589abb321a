/*
 * Checks which fragment lifecycle events the SDK reports. A fragment without a view inside an
 * AppCompatActivity sends af_res but not af_vcr. A fragment inside a plain FragmentActivity sends
 * nothing, although that activity's own aa_pau still arrives.
 */
package io.ellarix.cloudinject

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Named subclasses let the test match events by class name.
 */
class HeadlessFragment : Fragment()
class PlainFragmentActivity : FragmentActivity()

@RunWith(RobolectricTestRunner::class)
class FragmentScopeTest {
    @Test
    fun onlyAnAppCompatActivitysFragmentsAreTrackedAndOnlyAViewGivesViewCreated() = StandIn("--rate", "200").use { gateway ->
        CloudInjectSDK.setup(RuntimeEnvironment.getApplication(), mapOf("l" to "127.0.0.1"))
        val headless = HeadlessFragment::class.java.name
        // The fragment is added with a tag and no container, so it never creates a view.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(HeadlessFragment(), "headless").commitNow()
        val controller = Robolectric.buildActivity(PlainFragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction().add(Fragment(), "plain").commitNow()
        // Pausing shows that this activity's own events still go out while its fragment stays
        // silent.
        controller.pause()

        val plain = "aa_pau:${PlainFragmentActivity::class.java.name}"
        gateway.await { gateway.contents().containsAll(listOf("af_res:$headless", plain)) }
        assertTrue(gateway.contents().none { it == "af_vcr:$headless" })
        // The plain fragment is an instance of Fragment itself, so no content ending in that name
        // means none of its events were sent.
        assertEquals(emptyList<String>(), gateway.contents().filter { it.endsWith(":${Fragment::class.java.name}") })
    }
}
