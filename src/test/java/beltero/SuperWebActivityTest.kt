/*
 * Checks SuperWebActivity, the screen that hosts the page in homeWebView. Its WebViewClient and
 * WebChromeClient are called directly in place of real WebView events. The tests cover loading,
 * titles and progress, app links, history clearing, load and SSL errors, the retry and floating
 * buttons, the top bar and the back key. Each test builds a fresh screen through webScreen, which
 * opens PAGE.
 */
package beltero

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sky.project.earth.R
import web.ChromeClientProxy
import web.WebJsInterface

@RunWith(RobolectricTestRunner::class)
class SuperWebActivityTest {

    private val home = "https://portal.example/main/app"

    /**
     * The casts fail the test unless the screen uses a SuperWebViewClient and a ChromeClientProxy.
     */
    private fun client(activity: SuperWebActivity) = shadowOf(activity.homeWebView).webViewClient as SuperWebViewClient

    private fun chrome(activity: SuperWebActivity) = shadowOf(activity.homeWebView).webChromeClient as ChromeClientProxy

    /**
     * A request for PAGE that differs only in whether it is for the main frame, so main-frame
     * failures can be told apart from subresource failures.
     */
    private fun mainFrameRequest(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(PAGE)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A connection error in the newer onReceivedError form, used with both kinds of request.
     */
    private val resourceError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "refused"
    }

    @Test
    fun loadsItsUrlWithBridgeTitleProgressAndLifecycle() {
        val controller = webScreen()
        val activity = controller.setup().get()
        val webView = activity.homeWebView
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("CLIENT") is WebJsInterface)
        // No AppCompat dialog appears on start, so the offline warning stays hidden while a
        // network is connected.
        assertNull(latestDialogTitle())

        chrome(activity).onReceivedTitle(webView, "Portal")
        assertEquals("Portal", activity.findViewById<TextView>(R.id.tv_title).text.toString())
        chrome(activity).onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, activity.webProgress.visibility)
        assertEquals(40, activity.webProgress.progress)
        // Progress 40 shows the bar with that value, and 95 already hides it, so the bar treats 95
        // as done.
        chrome(activity).onProgressChanged(webView, 95)
        assertEquals(View.GONE, activity.webProgress.visibility)

        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // Destroying the screen must destroy the web view and remove it from its parent, the same
        // steps NetworkUtils.recycle performs.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(webView.parent)
    }

    @Test
    fun offlineShowsNetworkDialog() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network stands for being offline; the screen then shows the dialog with
        // the title below.
        shadowOf(manager).setActiveNetworkInfo(null)
        webScreen().setup()
        assertEquals("温馨提示", latestDialogTitle())
    }

    @Test
    fun appLinksGoToOtherAppsAndOtherUrlsLoadWithReferer() {
        val activity = webScreen().setup().get()
        val webView = activity.homeWebView
        val client = client(activity)

        // The intent: link names a component and a selector component. Both must be stripped and
        // CATEGORY_BROWSABLE added before it is sent, and the alipays link gets the same
        // treatment. In both cases the web view stays on PAGE.
        for (link in listOf("intent://scan/#Intent;scheme=zxing;component=other.app/.Scan;SEL;component=sky.project.earth/beltero.VideoActivity;end",
                "alipays://platformapi/startapp?appId=1")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            val sent = shadowOf(activity).nextStartedActivity
            assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(sent.component)
            assertNull(sent.selector)
            assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        }
        // These other custom schemes are sent as plain ACTION_VIEW intents with the link as data.
        for (link in listOf("hwfastapp://app/1", "weixin://wap/pay?prepayid=1")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(link, sent.dataString)
        }
        // checkActivities(true) makes starting an unresolvable intent throw. The weixin link must
        // still be reported as handled, so the screen catches that failure.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=2"))

        val other = "https://other.example/a"
        assertTrue(client.shouldOverrideUrlLoading(webView, other))
        assertEquals(other, shadowOf(webView).lastLoadedUrl)
        // An ordinary http link loads in the same web view with the home URL as its Referer
        // header, and no other app is started.
        assertEquals(home, shadowOf(webView).lastAdditionalHttpHeaders["Referer"])
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun firstHistoryUpdateClearsHistoryOnce() {
        val activity = webScreen().setup().get()
        val webView = activity.homeWebView
        // The first history update clears the entry pushed before it, leaving 0. The second
        // update, with two entries, keeps both, so clearing happens only once.
        shadowOf(webView).pushEntryToHistory(home)
        client(activity).doUpdateVisitedHistory(webView, PAGE, false)
        assertEquals(0, webView.copyBackForwardList().size)

        shadowOf(webView).pushEntryToHistory(home)
        shadowOf(webView).pushEntryToHistory(PAGE)
        client(activity).doUpdateVisitedHistory(webView, PAGE, false)
        assertEquals(2, webView.copyBackForwardList().size)
    }

    @Test
    fun errorsShowErrorPageAndSslIsCancelled() {
        val activity = webScreen().setup().get()
        val webView = activity.homeWebView
        val client = client(activity)

        var cancelled = false
        // The SSL error must be answered by calling cancel() on the handler.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, PAGE))
        assertTrue(cancelled)

        // ERROR_BAD_URL leaves the error layout hidden. Connect, host lookup and timeout each load
        // about:blank, show the layout and toast the description.
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "bad", PAGE)
        assertEquals(View.GONE, activity.error_layout.visibility)
        for (code in listOf(WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT)) {
            // onPageStarted hides the error layout again, so each code is checked from a hidden
            // state.
            client.onPageStarted(webView, PAGE, null)
            assertEquals(View.GONE, activity.error_layout.visibility)
            client.onReceivedError(webView, code, "down", PAGE)
            assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
            assertEquals(View.VISIBLE, activity.error_layout.visibility)
            assertEquals("错误信息: onReceivedError: down", ShadowToast.getTextOfLatestToast())
        }

        client.onPageStarted(webView, PAGE, null)
        // A failed subresource leaves the layout hidden; a failed main frame shows it.
        client.onReceivedError(webView, mainFrameRequest(false), resourceError)
        assertEquals(View.GONE, activity.error_layout.visibility)
        client.onReceivedError(webView, mainFrameRequest(true), resourceError)
        assertEquals(View.VISIBLE, activity.error_layout.visibility)

        client.onPageStarted(webView, PAGE, null)
        // A page titled Server Error also shows the error layout, even after onPageStarted hid it.
        chrome(activity).onReceivedTitle(webView, "Server Error")
        assertEquals(View.VISIBLE, activity.error_layout.visibility)
    }

    @Test
    fun retryAndFloatingButtonReload() {
        val activity = webScreen().setup().get()
        val webView = activity.homeWebView
        // The blank page stands for a failed load. Retry must load PAGE again, while the floating
        // button flb only reloads the page.
        webView.loadUrl("about:blank")
        activity.retry_layout.performClick()
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        activity.findViewById<View>(R.id.flb).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun topBarOpensBrowserAndCloses() {
        val activity = webScreen().setup().get()
        // openBroswer hands the current URL to an outside viewer and keeps the screen open;
        // topBack and back both finish it.
        activity.findViewById<View>(R.id.openBroswer).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(PAGE, browser.dataString)
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.topBack).performClick()
        assertTrue(activity.isFinishing)

        val other = webScreen().setup().get()
        other.findViewById<View>(R.id.back).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun backKeyGoesBackInPageElseAsksOnce() {
        val activity = webScreen().setup().get()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        shadowOf(activity.homeWebView).setCanGoBack(true)
        // With history, back steps the page back. Without history, the first press only shows a
        // toast and keeps both the screen and the web view alive.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(activity.homeWebView).goBackInvocations)

        shadowOf(activity.homeWebView).setCanGoBack(false)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertFalse(shadowOf(activity.homeWebView).wasDestroyCalled())
    }
}
