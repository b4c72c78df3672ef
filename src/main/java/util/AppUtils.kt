/*
 * Tracks the activity in front through activity lifecycle callbacks. It keeps only a weak
 * reference, so a finished activity can still be collected.
 */
package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class AppUtils {
    /**
     * Registered on the Application by AppContext.init, so the activity in front is known from the
     * app's start.
     */
    companion object : Application.ActivityLifecycleCallbacks {
        private var current: WeakReference<Activity>? = null

        fun currentActivity(): Activity? = current?.get()

        override fun onActivityResumed(activity: Activity) {
            // Resume, not create, marks an activity as current, so returning to a lower activity
            // makes it current again.
            current = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // The identity check means destroying a background activity leaves the resumed one
            // recorded.
            if (current?.get() === activity) current = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
