/*
 * Small helpers for the connection state and for tearing down a WebView; isNetworkConnected needs
 * AppContext to be initialized first.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.webkit.WebView
import app.util.AppContext

class NetworkUtils {
    companion object {
        fun isNetworkConnected(): Boolean {
            val manager = AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, activeNetworkInfo is null and the comparison yields false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        /**
         * Stops the web view, takes it out of its parent and destroys it.
         */
        fun recycle(webView: WebView) {
            webView.stopLoading()
            (webView.parent as? ViewGroup)?.removeView(webView)
            // The view is detached first, so no layout still holds it once it is destroyed.
            webView.destroy()
        }
    }
}
