/*
 * Exposes methods that page JavaScript can call, each taking a JSON string. getQrcode starts
 * QRCodeActivity for a result with the URL from the strText field. playMedia sends music commands
 * to SuperWebActivity or opens VideoActivity for any other type. Malformed JSON or a missing field
 * is caught, logged and shown as a toast.
 */
package web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import app.util.AppContext
import app.util.ToastUtils
import org.json.JSONException
import org.json.JSONObject
import beltero.QRCodeActivity
import beltero.SuperWebActivity
import beltero.VideoActivity

/**
 * 实现JS与本地交互的接口
 */
class WebJsInterface(
    //上下文
    private val context: Context
) {
    private val textKey = "strText"

    /**
     * 扫描二维码
     */
    @JavascriptInterface
    fun getQrcode(content: String) {
        try {
            val jsonObject = JSONObject(content)
            // getString throws JSONException when strText is absent, which lands in the catch
            // below.
            val url = jsonObject.getString(textKey)
            // The cast below needs the context to be an Activity. The result comes back to that
            // activity with request code QRCODE_REQUESTID.
            val mIntent = Intent(context, QRCodeActivity::class.java)
            mIntent.putExtra(QRCodeActivity.UrlContent, url)
            (context as Activity).startActivityForResult(mIntent, SuperWebActivity.QRCODE_REQUESTID)
        } catch (e: JSONException) {
            e.printStackTrace()
            ToastUtils.showToast("数据解析失败")
        }

    }

    /**
     * 播放音乐或视频
     */
    @JavascriptInterface
    fun playMedia(content: String) {
        try {
            val jsonObject = JSONObject(content)
            // All three fields are read before the branch, so a video request without mediaName or
            // operate still fails; for example {"type":"video"} ends in the toast.
            val mediaType = jsonObject.getString("type")
            val mediaName = jsonObject.getString("mediaName")
            val operate = jsonObject.getString("operate")
            if (mediaType == "music") {
                SuperWebActivity.controlMedia(operate, mediaName)
            } else {
                VideoActivity.start(context)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            ToastUtils.showToast("数据解析失败")
        }

    }


}
