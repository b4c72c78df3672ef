/*
 * WebView client for the main web activity. It keeps the page's progress bar and error layout in
 * step with page loading, and it saves cookies after each page. It hands app-link, Alipay, Huawei
 * quick-app and WeChat-pay URLs to other apps, and it reloads every other URL itself with a
 * Referer header. It reads and resets the activity's clearHistoryPending flag.
 */
package beltero

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.support.annotation.RequiresApi
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.util.AppContext
import util.AppLinkChecker
import app.util.ToastUtils

class SuperWebViewClient(private val activity: SuperWebActivity) : WebViewClient() {

    override fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
        // The flag clears history once: the next recorded visit wipes it, and resetting the flag
        // keeps later navigation in history.
        if (activity.clearHistoryPending) {
            webView.clearHistory()
            activity.clearHistoryPending = false
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Cookies go to persistent storage after each page; CookieSyncManager is used below
        // Lollipop, and CookieManager.flush from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync()
        } else {
            CookieManager.getInstance().flush()
        }
        activity.webProgress.progress = 0
        activity.webProgress.visibility = View.GONE
    }


    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        activity.webProgress.progress = 0
        activity.webProgress.visibility = View.VISIBLE
        // Hiding the error layout on each start clears an earlier failure once a retry begins
        // loading.
        activity.error_layout.visibility = View.GONE
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Only connect, host-lookup and timeout errors get handled; other codes change nothing.
        // Loading about:blank replaces the WebView's own error page behind the error layout.
        when (errorCode) {
            ERROR_CONNECT, ERROR_HOST_LOOKUP, ERROR_TIMEOUT -> {
                view.loadUrl("about:blank")
                activity.error_layout.visibility = View.VISIBLE
                ToastUtils.showToast("错误信息: onReceivedError: $description")
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
                                      response: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, response)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Any SSL error cancels the load, so pages with certificate problems never show.
        handler.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        //自定义加载逻辑，返回true则终止本次加载，返回false会加载本次请求，false时loadUrl会失效，会导致白页面。
        /**
         * 如果有某个URL带有支付宝js支付回调的链接地址，则执行如下逻辑
         */

        if (AppLinkChecker.isAppLink(url) || url.contains("alipays://platformapi")) {
            // Parse failures and missing target apps are only printed; the method still returns
            // true, so the WebView never tries to load the scheme itself.
            try {
                // BROWSABLE plus a null component and selector limits the target to apps that
                // accept browsable links, never a component named in the URI.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory("android.intent.category.BROWSABLE")
                intent.component = null
                intent.selector = null
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        //处理非http/https等网页
        try {
            // If starting the quick-app intent throws, returning false lets the WebView handle the
            // URL instead.
            if (url.startsWith("hwfastapp://")) {
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                activity.startActivity(intent)
                return true
            }
        } catch (ignored: Exception) {
            return false
        }

        if (url.startsWith("weixin://wap/pay?")) {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val uri = Uri.parse(url)
            intent.data = uri
            try {
                // With no app for the payment URL, the error is printed and the URL is still
                // consumed.
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            return true
        }

        // Every other URL is loaded again by hand with a Referer header; for example, a click to
        // any https page sends Referer set to AppContext.getUrl().
        val extraHeaders = HashMap<String, String>()
        extraHeaders.put("Referer", AppContext.getUrl())
        view.loadUrl(url, extraHeaders)
        return true
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun onReceivedError(view: WebView, request: WebResourceRequest,
                                 error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // This callback also fires for subresources, so only main-frame failures show the error
        // layout; unlike the legacy callback, the page is not blanked.
        if (request.isForMainFrame) {
            activity.error_layout.visibility = View.VISIBLE
            // WebResourceError.getDescription exists only from API 23, so older devices get no
            // toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ToastUtils.showToast("错误信息: onReceivedError_: ${error.description}")
            }
        }
    }
}
