/*
 * Opens the web activity at AppContext's URL, then finishes the splash screen.
 */
package beltero

import app.util.AppContext

class SplashJumpRunnable(private val activity: SplashActivity) : Runnable {

    override fun run() {
        SuperWebActivity.launch(activity, AppContext.getUrl())
        activity.finish()
    }
}
