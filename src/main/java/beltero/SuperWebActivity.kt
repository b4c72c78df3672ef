/*
 * Hosts a WebView that loads the URL passed in the launching intent, and adds a title bar fed by
 * page titles, a progress bar, an error layout with retry, and back-key navigation through page
 * history. Page events arrive through the ChromeClientProxy callbacks and SuperWebViewClient, and
 * page scripts reach the activity through the object registered as CLIENT. File uploads follow a
 * fixed order: the page's callback is stored, a chooser dialog is shown, and the callback is later
 * answered either with a compressed image Uri in onActivityResult or with null on cancel or after
 * a permission result. A companion MediaPlayer plays one looping audio source shared by every
 * instance.
 */
package beltero

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_other_web.*
import app.util.OrientationUtils
import util.AppUtils
import app.util.ImageUtils
import app.util.LogUtils
import util.NetworkUtils
import app.util.PermissionUtils
import app.util.StatusBarUtils
import app.util.ToastUtils
import app.util.WebViewUtils
import web.ChromeClientProxy
import web.WebJsInterface
import kotlin.sky.utillib.R
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * 任意的webview...
 * */
class SuperWebActivity : Activity(),ChromeClientProxy.ChromeCallback, View.OnClickListener {

    lateinit var homeWebView: WebView
    lateinit var title: TextView
    lateinit var webProgress: ProgressBar
    /**
     * Shown over the page when onReceivedTitle judges the title to be an error page.
     */
    lateinit var error_layout:RelativeLayout // 错误页
    /**
     * Clicks reach onClick, which reloads currentUrl.
     */
    lateinit var retry_layout: LinearLayout

    private var topLayout: RelativeLayout? = null
    /**
     * Passed together with the result intent to ImageUtils.resolveImagePath and
     * getImagePathFromResult when a picked or captured image comes back in onActivityResult.
     */
    var captureIntent: Intent?=null
    /**
     * Single-Uri upload callback, used below API 21 (Lollipop); at most one of this and
     * uploadMessageAboveL is answered per result.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Uri-array upload callback, used from API 21 (Lollipop) on.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Time of the last back press that showed the exit toast; onKeyDown compares against it.
     */
    private var lastBackPressTime:Long = 0
    /**
     * Taken from the launching intent and used by retry and by the open-in-browser button.
     */
    private var currentUrl = "" // 当前页.

    companion object {

        const val P_CODE_PERMISSIONS = 101
        /**
         * Held in the companion, so one player outlives and is shared by every activity instance;
         * controlMedia creates it lazily and sets it back to null after release.
         */
        private var player: MediaPlayer?=null
        const val QRCODE_REQUESTID = 10001
        const val URL_TAG = "url"

        /**
         * Callers must go through this, or at least set URL_TAG themselves, because initViews
         * reads that extra with !! and throws if it is missing.
         */
        fun launch(context: Context, url: String){
            val intent = Intent(context,SuperWebActivity::class.java)
            intent.putExtra(URL_TAG, url)
            context.startActivity(intent)
        }

        /**
         * Any value other than "play" stops and releases the player. When no player exists, one is
         * always created and prepared first, so controlMedia("stop", x) with no player builds,
         * prepares, stops and releases a new player in one call.
         */
        fun controlMedia(operate: String, mediaName: String) { // operate 为 play 时播放, 否则停止并释放
            if (null == player) {
                // The cast throws if AppUtils.currentActivity() does not return an Activity.
                val activity = AppUtils.currentActivity() as Activity
                activity.volumeControlStream = AudioManager.STREAM_MUSIC
                player = MediaPlayer()
                player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                player?.isLooping = true
                try {
                    player?.setDataSource(mediaName)
                    player?.setVolume(0.1f, 0.1f) // 设置双声道音量，调节左右声道音量

                    player?.prepare()
                } catch (e: IOException) {
                    // Clearing the field on a failed load makes the block below skip, and lets the
                    // next call try again from scratch.
                    player = null
                    ToastUtils.showToast("播放音乐失败！")
                }
            }

            if (null != player) {
                if (operate == "play") {
                    // Calling "play" again while the track is already playing does nothing, so it
                    // never restarts the track.
                    if (player?.isPlaying == false) {
                        player?.start()
                    }
                    return
                }

                player?.stop()
                player?.release()
                player = null
            }
        }
    }

    var clearHistoryPending = true
    private var needsReload = false

    /**
     * Built at construction time with this activity, before onCreate runs.
     */
    private val webViewClient = SuperWebViewClient(this)
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Must run after setContentView, since every view here comes from findViewById or the
     * synthetic layout reference flb.
     */
    private fun initViews(){
        this.homeWebView = findViewById(R.id.id_homeWebView)
        this.title = findViewById(R.id.tv_title)
        this.topLayout = findViewById<RelativeLayout>(R.id.topLayout)
        this.webProgress = findViewById(R.id.webProgress)
        flb.setOnClickListener(ReloadClickListener(this))

        this.error_layout = findViewById(R.id.error_layout)
        this.retry_layout = findViewById(R.id.retry_layout)
        this.retry_layout.setOnClickListener(this)

        // Settings, the chrome client, the page client and the JavaScript interface are all set
        // before the first loadUrl, so the first page already sees the CLIENT object and its
        // callbacks come here.
        WebViewUtils.configureWebView(this.homeWebView)
        this.homeWebView.webChromeClient = ChromeClientProxy(this)
        this.homeWebView.webViewClient = this.webViewClient
        this.homeWebView.addJavascriptInterface(WebJsInterface(this), "CLIENT")

        this.currentUrl = this.intent.getStringExtra(URL_TAG)!!
        this.homeWebView.loadUrl(this.currentUrl)
    }

    override fun onClick(view: View){
        when(view.id){
            R.id.retry_layout -> {
                this.homeWebView.loadUrl(currentUrl)
            }
        }
    }

    /**
     * setTheme is called before setContentView so the layout is inflated with that theme.
     */
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setTheme(R.style.LIB_MAppTheme)
        requestedOrientation = OrientationUtils.getOrientation()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_other_web)
        StatusBarUtils.setTranslucentStatusBar(this)
        StatusBarUtils.setStatusBarMode(this, "dark")
        initViews()

        // Only warns; the page load has already been started by initViews.
        this.checkNetwork()
    }

    override fun onDestroy(){
        super.onDestroy()
        NetworkUtils.recycle(this.homeWebView)
        this.timer?.cancel()
        this.timer = null
        this.timerTask?.cancel()
        this.timerTask = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the WebView has history, back steps back one page instead of leaving.
        if (this.homeWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            this.homeWebView.goBack()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses are needed to quit. For example, a press at 10000 ms records the
            // time, a second press at 11500 ms (a 1500 ms gap, not over 2000) exits, and one at
            // 12500 ms (a 2500 ms gap) only shows the toast again and records the new time.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.showToast("再按一次退出")
                lastBackPressTime = System.currentTimeMillis()
            } else {
                // Exiting ends the whole process, not just this activity, so the WebView is handed
                // to NetworkUtils.recycle first.
                NetworkUtils.recycle(this.homeWebView)
                System.exit(0)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onPause(){
        super.onPause()
        this.homeWebView.onPause()
    }

    override fun onProgressChanged(view: WebView, progress: Int){
        // A finished load resets the bar to 0 so the next load starts from empty. Above 95 the bar
        // is hidden, for example 96 is stored but not shown.
        this.webProgress.progress = if (progress == 100) 0 else progress
        if (progress >= 95) {
            this.webProgress.visibility = View.GONE
        } else {
            this.webProgress.visibility = View.VISIBLE
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        this.title.text = title

        if( !TextUtils.isEmpty(title) ){
            // This check ignores case, so titles such as "Error" or "ERROR 404" replace the page
            // with about:blank and show the error layout.
            if (title.toLowerCase().contains("error")) {
                view.loadUrl("about:blank")
                this.error_layout.visibility = View.VISIBLE
                ToastUtils.showToast("错误信息: onReceivedError: $title")
            }
        }

        // Below API 23 (Marshmallow), titles that contain "404" or "500" are also treated as error
        // pages.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M ){
            if( title.contains("404") || title.contains("500") || title.contains("Error")){
                view.loadUrl("about:blank")
                this.error_layout.visibility = View.VISIBLE
                ToastUtils.showToast("错误信息: onReceivedError_: $title")
            }
        }

    }




    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when(requestCode) {
            P_CODE_PERMISSIONS -> {
                // The pending upload callback is answered with null whatever the grant result,
                // which releases the page's file input so it can be used again.
                this.showPermissionTip(permissions, grantResults)
                this.cancelFileCallbacks()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    override fun onResume(){
        super.onResume()
        this.homeWebView.onResume()

        // When needsReload is true, the page reloads each time the activity returns to the
        // foreground.
        if (needsReload) {
            this.homeWebView.reload()
        }
    }


    /**
     * 在其它页面,选择文件...
     * */
     fun openFileChooserCallBack(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        this.uploadMessage = uploadMsg
        this.showFileChooserDialog()
    }

    /**
     * Returning true signals that filePathCallback will be answered here, either by
     * onActivityResult or by cancelFileCallbacks.
     */
    override fun openFileChooserCallBackAndroid5( webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        this.uploadMessageAboveL = filePathCallback
        this.showFileChooserDialog()
        return true
    }


    /**
     * 顶部按钮点击...
     * */
    fun otherWebClick(view: View){
        when(view.id){
            R.id.openBroswer -> {
                // Opens currentUrl, the URL the activity was launched with, in whatever app
                // handles ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(this.currentUrl))
                this.startActivity(intent)
            }
            R.id.topBack -> {
                finish()
            }
            R.id.back -> {
                finish()
            }

        }
    }



    /**
     *  关闭文件上载回调...
     * */
    fun cancelFileCallbacks() {
        // Only one callback is answered per call: if both are set, only uploadMessage gets null
        // and uploadMessageAboveL stays pending.
        if (this.uploadMessage != null) { // 5.0以下
            this.uploadMessage!!.onReceiveValue(null)
            this.uploadMessage = null
        } else if (this.uploadMessageAboveL != null) { // 5.0以上
            this.uploadMessageAboveL!!.onReceiveValue(null)
            this.uploadMessageAboveL = null
        }
    }

    /**
     * 请求文件权限
     * */
    fun requestStoragePermissions(){
        // Below API 23 nothing is requested, and no onRequestPermissionsResult follows. From 23
        // on, the result comes back with P_CODE_PERMISSIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23及以上
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.CAMERA)
            PermissionUtils.requestPermissions(this, P_CODE_PERMISSIONS,permissions)
        }
    }

    /**
     * 显示获取权限的信息...
     * */
    private fun showPermissionTip(permissions: Array<out String>, grantResults: IntArray){


        val notifyPermissions = ArrayList<String>()
        // A denied permission is counted only when PermissionUtils.isRuntimePermissionSupported()
        // returns true.
        for( k in grantResults.indices ){
            // 被拒绝
            if( grantResults[k] != PackageManager.PERMISSION_GRANTED &&
                PermissionUtils.isRuntimePermissionSupported() ){
                notifyPermissions.add(permissions[k])
            }
        }

        // 弹出提示
        if( notifyPermissions.size>0 ){
            val strBuffer = StringBuilder()
            for( k in 0 until notifyPermissions.size ){
                // Both storage permissions add the same label, so denying both shows that label
                // twice. For example, a denied WRITE_EXTERNAL_STORAGE and CAMERA build
                // ",<storage>,<camera>", and substring(1) then drops the leading comma.
                when(notifyPermissions[k]){
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        strBuffer.append(","+getString(R.string.utillib_permission_storage))
                    }
                    Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        strBuffer.append(","+getString(R.string.utillib_permission_storage))
                    }
                    Manifest.permission.CAMERA -> {
                        strBuffer.append(","+getString(R.string.utillib_permission_camera))
                    }
                }
            } // end for..

            // 提示文本...
            val tipStr =  "请允许使用\""+strBuffer.substring(1) + "\"权限, 以正常使用APP的所有功能."
            ToastUtils.showToast(tipStr)
        } // end if...

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancelled or failed result for any request other than the QR scan answers both upload
        // callbacks with null. The try/catch keeps a failure in a page callback from escaping.
        if (resultCode != Activity.RESULT_OK && requestCode != QRCODE_REQUESTID) {
            try {
                this.uploadMessage?.onReceiveValue(null)
                this.uploadMessageAboveL?.onReceiveValue(null)
            } catch (e: Exception) {
                LogUtils.logError("111",e.message)
            }
            return
        }
        val sImagePath: String?
        if (requestCode == 0) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (this.uploadMessage == null) return
                    sImagePath = ImageUtils.resolveImagePath(this, this.captureIntent, intent)
                    // A missing or empty path cancels the pending callbacks, so the page is not
                    // left waiting.
                    if (TextUtils.isEmpty(sImagePath) || !File(sImagePath).exists())  { // 图片为异常
                        LogUtils.logError("SuperWebActivity","sourcePath empty or not exists.")
                        this.cancelFileCallbacks()
                        return
                    }
                    val scompressImagePath = ImageUtils.compressImage(this, sImagePath!!)

                    val fileurl = Uri.fromFile(File(scompressImagePath))

                    // Below API 21 the page expects a single Uri. From 21 on it expects an array,
                    // hence arrayOf(fileurl).
                    this.uploadMessage?.onReceiveValue(fileurl)
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
                    if (this.uploadMessageAboveL == null) return
                    sImagePath = ImageUtils.resolveImagePath(this, this.captureIntent, intent)
                    if (TextUtils.isEmpty(sImagePath) || !File(sImagePath).exists())  { // 图片为异常
                        LogUtils.logError("SuperWebActivity","sourcePath empty or not exists.")
                        this.cancelFileCallbacks()
                        return
                    }

                    val scompressImagePath = ImageUtils.compressImage(this, sImagePath!!)

                    val fileurl = Uri.fromFile(File(scompressImagePath))

                    this.uploadMessageAboveL?.onReceiveValue(arrayOf(fileurl))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (requestCode == 1) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (this.uploadMessage == null) return
                    sImagePath = ImageUtils.resolveImagePath(this, this.captureIntent, intent)
                    if (TextUtils.isEmpty(sImagePath) || !File(sImagePath).exists())  { // 图片为异常
                        LogUtils.logError("SuperWebActivity","sourcePath empty or not exists.")
                        this.cancelFileCallbacks()
                        return
                    }
                    val scompressImagePath = ImageUtils.compressImage(this, sImagePath!!)

                    val fileurl = Uri.fromFile(File(scompressImagePath))

                    this.uploadMessage?.onReceiveValue(fileurl)
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
                    if (this.uploadMessageAboveL == null) return
                    sImagePath = ImageUtils.getImagePathFromResult(this, this.captureIntent, intent)

                    if (TextUtils.isEmpty(sImagePath) || !File(sImagePath).exists())  { // 图片为异常
                        LogUtils.logError("SuperWebActivity","sourcePath empty or not exists.")
                        this.cancelFileCallbacks()
                        return
                    }

                    val scompressImagePath = ImageUtils.compressImage(this, sImagePath!!)

                    val fileurl = Uri.fromFile(File(scompressImagePath))

                    this.uploadMessageAboveL?.onReceiveValue(arrayOf(fileurl))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (requestCode == QRCODE_REQUESTID) {
            // 二维码返回结果
            val value = intent?.getStringExtra(QRCodeActivity.QRCODE_RESULT_CONTENT)
            // The scanned text is loaded into the WebView as a URL.
            this.homeWebView.loadUrl(value)
        }

    }

    private fun showFileChooserDialog() {
        val builder = AlertDialog.Builder(this)
        // setOnCancelListener covers a dialog dismissed without a choice, handled by
        // SuperWebCancelListener.
        builder.setOnCancelListener(SuperWebCancelListener(this))
        builder.setTitle("请选择操作")
        // The item listener gets index 0 for the album entry and 1 for the camera entry.
        builder.setItems(arrayOf("相册", "拍照"), FileChooserClickListener(this))
        builder.show()
    }

    private fun checkNetwork(){
        // Only shows a notice; the dialog's button does nothing and no reload is attempted.
        if (!NetworkUtils.isNetworkConnected()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("温馨提示")
            builder.setMessage("网络连接异常，请检查网络重试！")
            builder.setPositiveButton("确定",NoOpSecondaryClickListener.instance)
            builder.create().show()
        }



    }

}
