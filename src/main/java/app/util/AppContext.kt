/*
 * Holds app-wide settings in a companion object: the application context, the home URL and the
 * splash image resource. The three-argument init must run before getContext is used, or its !!
 * throws. That init also registers AppUtils, so the activity in front is tracked from the app's
 * start.
 */
package app.util

import android.app.Application
import android.content.Context
import util.AppUtils

class AppContext {
    companion object {
        private var context: Context? = null
        private var url = ""
        private var splashImage = 0

        /**
         * Called once from the Application: keeps the home URL and splash image, and starts
         * tracking the activity in front for AppUtils.currentActivity().
         */
        fun init(context: Context, url: String, splashImage: Int) {
            init(context)
            this.url = url
            this.splashImage = splashImage
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(AppUtils)
        }

        /**
         * Only the application context is kept, so no activity is held after it is destroyed.
         */
        fun init(context: Context) {
            this.context = context.applicationContext
        }

        /**
         * Throws NullPointerException if neither init has run yet.
         */
        fun getContext(): Context = context!!

        fun getUrl(): String = url

        fun getSplashImage(): Int = splashImage
    }
}
