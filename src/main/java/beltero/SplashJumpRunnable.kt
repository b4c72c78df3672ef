package beltero

import util.AppConfig

class SplashJumpRunnable(private val activity: SplashActivity) : Runnable {

    /**
     * Finishing after the start keeps Back from returning to the splash screen.
     */
    override fun run() {
        SuperWebActivity.start(activity, AppConfig.webConfig.homeUrl())
        activity.finish()
    }
}
