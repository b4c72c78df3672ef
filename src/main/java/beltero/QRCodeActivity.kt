/*
 * Runs a camera QR scanner screen that, once a code is read, returns the caller's URL with the
 * scanned text appended as a query value. onCreate sets theme, orientation, layout and status bar,
 * asks for camera permission, styles the scanner frame, then stores the URL passed under
 * UrlContent. The camera starts in onResume and stops in onPause, and the scanner calls
 * handleResult when a code is decoded. A denied permission leads to a dialog offering to ask
 * again.
 */
package beltero

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import app.util.OrientationUtils
import app.util.StatusBarUtils
import com.google.zxing.Result
import kotlin.sky.utillib.R
import kotlinx.android.synthetic.main.activity_qrcode.*
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRCodeActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    /**
     * URL given by the caller; when it is empty, a scan closes the screen without setting a
     * result.
     */
    private var contentText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.LIB_MAppTheme)
        requestedOrientation = OrientationUtils.getOrientation()
        setContentView(R.layout.activity_qrcode)
        layoutVertical.visibility = View.VISIBLE
        bottomLayout.visibility = View.VISIBLE
        layoutHorizontal.visibility = View.GONE

        /**
         * 状态栏
         */
        StatusBarUtils.setTranslucentStatusBar(this)
        StatusBarUtils.setStatusBarMode(this,"black")

        //Android6.0  请求相机权限
        requestCameraPermission()
        //边线宽度
        mScannerView.setBorderStrokeWidth(7)
        //边线长度
        mScannerView.setBorderLineLength(100)
        //动画开启
        mScannerView.setLaserEnabled(true)
        //动画颜色
        mScannerView.setLaserColor(Color.parseColor("#ffffff"))
        //四个脚的颜色
        mScannerView.setBorderColor(Color.parseColor("#ffffff"))
        //面罩颜色
        mScannerView.setMaskColor(Color.argb(142, 32, 32, 32))

        // Reads the same key that WebJsInterface writes.
        contentText = intent.getStringExtra(UrlContent)


    }

    internal fun requestCameraPermission() {
        // Asks only when the permission is missing; the answer arrives in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), requestCode)
        }
    }

    public override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()           // Stop camera on pause
    }

    public override fun onResume() {
        super.onResume()
        // The handler is registered before the camera starts so decoded results have a receiver;
        // stopCamera in onPause is the matching step.
        mScannerView.setResultHandler(this) // Register ourselves as a handler for scan results.
        mScannerView.startCamera()          // Start camera on resume
    }

    override fun onRequestPermissionsResult(permissionRequestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults)
        if (permissionRequestCode == requestCode) {
            // Only the first entry is checked because requestCameraPermission asks for the camera
            // alone; an empty array counts as a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "摄像头授权成功", Toast.LENGTH_SHORT).show()
            } else {
                showPermissionDialog()
            }
        }
    }

    private fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("二维码扫描依赖摄像头。点击确定重新授权。")
                .setPositiveButton("确定", QrDialogClickListener(this))
                .setNegativeButton("取消", NoOpClickListener.instance)
        builder.show()
    }


    override fun handleResult(rawResult: Result) {
        var intent = Intent()
        // Example: contentText "page" and a scan of "abc" give "page?qraddress=abc" under
        // QRCODE_RESULT_CONTENT with RESULT_OK; with empty contentText no result is set, so the
        // caller gets the default cancel code.
        if (!TextUtils.isEmpty(contentText)) {
            intent.putExtra(QRCODE_RESULT_CONTENT, contentText +"?qraddress="+ rawResult.text);
            setResult(RESULT_OK, intent);
        }
        finish()
    }


    /**
     * 返回
     */
    fun QRClick(view: View) {
        // Any of these three views closes the screen without a result; other ids do nothing.
        when (view.id) {
            R.id.layout_manual_input,
            R.id.topBack,
            R.id.topBack1 -> finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * Shared request code that ties requestCameraPermission to the check in
         * onRequestPermissionsResult.
         */
        private var requestCode = 101
        const val UrlContent = "content"
        /**
         * 扫码结果 返回
         */
        const val QRCODE_RESULT_CONTENT = "QRCODE_RESULT_CONTENT"

    }
}
