package beltero

import android.webkit.WebChromeClient
import android.webkit.WebView
import util.AppConfig

class SplashProgressClient(private val activity: SplashActivity) : WebChromeClient() {

    /**
     * Progress of 95 or more counts as loaded. Finishing keeps Back from reopening the splash.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress >= 95) {
            SuperWebActivity.start(activity, AppConfig.webConfig.homeUrl())
            activity.finish()
        }
    }
}
