/*
 * Applies one fixed set of WebView settings: JavaScript and DOM storage on, database and app cache
 * on, zoom off, wide-viewport overview layout, and cookies accepted. The database and app cache
 * paths point at a webviewCache directory inside the app's internal cache directory, which is
 * created on first use.
 */
package app.util

import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File

class WebViewUtils {

    companion object {

        fun configureWebView(webView: WebView) {
            val dbCacheDir = File(AppContext.getContext().getCacheDir(), "webviewCache")
            // The directory is created before the settings below point their database and app
            // cache paths at it.
            if (!dbCacheDir.exists()) {
                dbCacheDir.mkdirs()
            }
            val webSettings = webView.getSettings()
            webSettings.setSupportZoom(false)
            webSettings.setUseWideViewPort(true)
            webSettings.setLoadWithOverviewMode(true)
            webSettings.setBuiltInZoomControls(false)
            webSettings.setDisplayZoomControls(false)
            webSettings.setAllowFileAccess(true)
            webSettings.setAllowContentAccess(true)
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
            webSettings.setDefaultTextEncodingName("utf-8")
            webSettings.setLoadsImagesAutomatically(true)
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The mixed content setter exists only from API 21, hence the version check.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
            }
            webSettings.setJavaScriptEnabled(true)
            webSettings.setBlockNetworkImage(false)
            webSettings.setDomStorageEnabled(true)
            webSettings.setDatabaseEnabled(true)
            webSettings.setAppCacheEnabled(true)
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            // LOAD_NO_CACHE makes page loads skip the HTTP cache and go to the network, separately
            // from the app cache and database settings above.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
            webSettings.setDatabasePath(dbCacheDir.getAbsolutePath())
            webSettings.setAppCachePath(dbCacheDir.getAbsolutePath())

            val cookieManager = CookieManager.getInstance()
            // CookieManager is a process-wide singleton, so this applies to every WebView in the
            // app, not only webView.
            cookieManager.setAcceptCookie(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets media start playing without a user tap.
                webSettings.setMediaPlaybackRequiresUserGesture(false)
            }
        }
    }
}
