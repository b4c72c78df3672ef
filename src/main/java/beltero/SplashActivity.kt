/*
 * Shows a launch screen: onCreate applies theme, orientation and status bar, initialises
 * AppContext, configures a WebView and requests storage, location and camera permissions together,
 * passing the combined answer to PermissionResultConsumer. init shows the splash image and
 * schedules SplashJumpRunnable after two seconds. initLoadWebProgress loads AppContext's URL in
 * the layout's WebView with a progress client; neither method is called inside this class.
 */
package beltero

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import app.util.AppContext
import app.util.OrientationUtils
import app.util.StatusBarUtils
import app.util.WebViewUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlin.sky.utillib.R
import kotlinx.android.synthetic.main.activity_splash.*

/**
 * 启动页
 */
class SplashActivity : AppCompatActivity() {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.LIB_AppTheme)
        requestedOrientation = OrientationUtils.getOrientation()
        setContentView(R.layout.activity_splash)
        /**
         * 状态栏
         */
        StatusBarUtils.setTranslucentStatusBar(this)
        StatusBarUtils.setStatusBarMode(this,"black")

        // Must run before init or initLoadWebProgress, which read the splash image and URL from
        // AppContext.
        AppContext.init(this)
        WebViewUtils.configureWebView(WebView(this))
        /**
         * 请求权限
         */
        requestPermissions();
    }

    /**
     * 权限请求 请求权限
     */
    internal fun requestPermissions() {
        RxPermissions(this)
                .requestEachCombined(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA)
                .subscribe(PermissionResultConsumer(this));
    }


    /**
     * 启动页面
     */
    fun init() {
        imageView_splash.setImageResource(AppContext.getSplashImage())
        //定时跳转 2s
        Handler().postDelayed(SplashJumpRunnable(this), 2000)
    }

    fun initLoadWebProgress() {
        WebViewUtils.configureWebView(webView)
        webView.loadUrl(AppContext.getUrl())
        webView.setWebChromeClient(SplashProgressClient(this))
    }


}
