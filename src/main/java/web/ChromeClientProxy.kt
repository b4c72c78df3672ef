/*
 * Forwards WebView browser events to a ChromeCallback so the owner handles them without
 * subclassing WebChromeClient. Progress and title changes go to the callback first and then to the
 * default handling. File-chooser requests go only to the callback, whose Boolean is returned
 * unchanged.
 */
package web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ChromeClientProxy(private val callback: ChromeCallback) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        callback.onProgressChanged(view, newProgress);
        super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        callback.onReceivedTitle(view, title)
        super.onReceivedTitle(view, title)
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // Returning true tells WebView that filePathCallback will be answered; false lets WebView
        // cancel the request.
        return callback.openFileChooserCallBackAndroid5(webView, filePathCallback, fileChooserParams)

    }

    interface ChromeCallback {
        fun onProgressChanged(view: WebView, progress: Int)
        fun onReceivedTitle(view: WebView, title: String)
        fun openFileChooserCallBackAndroid5(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean
    }
}
