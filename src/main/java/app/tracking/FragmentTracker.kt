/*
 * Sends fragment lifecycle callbacks to the ConnectionManager from CloudInjectSDK as an encoded
 * event name plus the fragment's class name. ActivityTracker creates one instance per
 * AppCompatActivity and registers it non-recursively, so only that activity's top-level fragments
 * are reported. Each instance resolves its own service lazily on its first callback.
 * onFragmentViewDestroyed, onFragmentPreAttached and onFragmentSaveInstanceState are not
 * overridden, so those transitions produce no event.
 */
package app.tracking

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import analytics.AnalyticsEvent
import analytics.requireEncodingName
import app.session.ConnectionManager
import io.ellarix.cloudinject.CloudInjectSDK

class FragmentTracker : FragmentManager.FragmentLifecycleCallbacks() {
    /**
     * Every instance keeps its own lazy, but each resolves through the same getService call.
     */
    private val tracker = lazy { CloudInjectSDK.getService() }
    fun getTracker(): ConnectionManager = tracker.value

    /**
     * Attach comes before create, so this is normally the first event logged for a fragment.
     */
    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_ATTACHED.requireEncodingName(), f.javaClass.name)
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_CREATED.requireEncodingName(), f.javaClass.name)
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_STARTED.requireEncodingName(), f.javaClass.name)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_RESUMED.requireEncodingName(), f.javaClass.name)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_PAUSED.requireEncodingName(), f.javaClass.name)
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_STOPPED.requireEncodingName(), f.javaClass.name)
    }

    /**
     * Runs only when the fragment actually creates a view, so fragments without a UI never log
     * this event.
     */
    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_VIEW_CREATED.requireEncodingName(), f.javaClass.name)
    }

    /**
     * Destroyed is reported before detached, which closes the sequence that attached opened.
     */
    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_DESTROYED.requireEncodingName(), f.javaClass.name)
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_FRAGMENT_DETACHED.requireEncodingName(), f.javaClass.name)
    }
}
