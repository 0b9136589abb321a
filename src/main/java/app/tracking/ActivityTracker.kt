/*
 * Reports every activity lifecycle callback to the ConnectionManager from CloudInjectSDK as an
 * encoded event name plus the activity's class name. The service is looked up lazily, so the SDK
 * is first queried on the first callback rather than at construction. When fragment tracking is
 * enabled, each created AppCompatActivity also gets its own new FragmentTracker on its support
 * fragment manager, so fragment events flow through the same service; other activity types get no
 * fragment tracking.
 */
package app.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsEvent
import analytics.requireEncodingName
import app.session.ConnectionManager
import io.ellarix.cloudinject.CloudInjectSDK

class ActivityTracker(private val fragmentTrackingEnabled: Boolean) : Application.ActivityLifecycleCallbacks {
    /**
     * Kotlin's default lazy is synchronized, so the service is resolved once and that same
     * instance serves every later callback.
     */
    private val tracker = lazy { CloudInjectSDK.getService() }
    fun getTracker(): ConnectionManager = tracker.value

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_CREATED.requireEncodingName(), activity.javaClass.name)
        // Registration happens once per activity instance, at creation; passing false limits
        // callbacks to fragments held directly by this manager, so nested child fragments are not
        // reported.
        if (fragmentTrackingEnabled) {
            (activity as? AppCompatActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(
                FragmentTracker(),
                false
            )
        }
    }

    override fun onActivityStarted(activity: Activity) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_STARTED.requireEncodingName(), activity.javaClass.name)
    }

    override fun onActivityResumed(activity: Activity) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_RESUMED.requireEncodingName(), activity.javaClass.name)
    }

    override fun onActivityPaused(activity: Activity) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_PAUSED.requireEncodingName(), activity.javaClass.name)
    }

    override fun onActivityStopped(activity: Activity) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_STOPPED.requireEncodingName(), activity.javaClass.name)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_SAVE_INSTANCE.requireEncodingName(), activity.javaClass.name)
    }

    override fun onActivityDestroyed(activity: Activity) {
        getTracker().logAndroidEvent(AnalyticsEvent.ANDROID_ACTIVITY_DESTROYED.requireEncodingName(), activity.javaClass.name)
    }
}
