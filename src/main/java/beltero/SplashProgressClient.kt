package beltero

import android.webkit.WebChromeClient
import android.webkit.WebView
import app.util.AppContext

class SplashProgressClient(private val activity: SplashActivity) : WebChromeClient() {

    /**
     * Progress of 95 or more counts as loaded, once. Finishing keeps Back from reopening the
     * splash.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress >= 95 && !activity.isFinishing) {
            SuperWebActivity.launch(activity, AppContext.getUrl())
            activity.finish()
        }
    }
}
