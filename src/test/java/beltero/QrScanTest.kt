/*
 * Checks the QR scan flow under Robolectric. The page's getQrcode call opens QRCodeActivity for
 * result with a target URL, and the scanned text comes back as an activity result. The web screen
 * then loads the target with a qraddress parameter. Further tests cover bad JSON, the portrait
 * layout with its full-area finder, the camera-permission dialog and the close buttons.
 */
package beltero

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import nortevik.ResizableViewFinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sky.project.earth.R

@RunWith(RobolectricTestRunner::class)
class QrScanTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL that the scan result is appended to.
     */
    private val target = "https://host/path"

    private fun qrScreen(intent: Intent) = Robolectric.buildActivity(QRCodeActivity::class.java, intent).setup().get()

    @Test
    fun pageScanLoadsScannedUrl() {
        val web = webScreen().setup().get()
        bridge(web).getQrcode("{\"strText\":\"$target\"}")
        val started = shadowOf(web).nextStartedActivityForResult
        assertEquals(SuperWebActivity.QRCODE_REQUESTID, started.requestCode)
        assertEquals(QRCodeActivity::class.java.name, started.intent.component!!.className)
        assertEquals(target, started.intent.getStringExtra(QRCodeActivity.UrlContent))

        val qr = qrScreen(started.intent)
        // The scanner finishes itself with RESULT_OK once it decodes a result. The test then hands
        // that result to the web screen itself through receiveResult.
        qr.handleResult(Result("abc", null, null, BarcodeFormat.QR_CODE))
        assertTrue(qr.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(qr).resultCode)
        shadowOf(web).receiveResult(started.intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
        // The scanned text is added to the target as a query parameter: target plus
        // ?qraddress=abc.
        assertEquals("$target?qraddress=abc", shadowOf(web.homeWebView).lastLoadedUrl)
    }

    @Test
    fun badJsonStartsNothing() {
        val web = webScreen().setup().get()
        // A missing strText key and text that is not JSON both show the parse-error toast and
        // start nothing.
        for (json in listOf("{\"text\":\"$target\"}", "not json")) {
            bridge(web).getQrcode(json)
            assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(web).nextStartedActivity)
        }
    }

    @Test
    fun qrScreenOpensWithFinderOverWholeArea() {
        val qr = qrScreen(Intent(app, QRCodeActivity::class.java).putExtra(QRCodeActivity.UrlContent, target))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, qr.requestedOrientation)
        assertEquals(View.VISIBLE, qr.findViewById<View>(R.id.layoutVertical).visibility)
        assertEquals(View.VISIBLE, qr.findViewById<View>(R.id.bottomLayout).visibility)
        assertEquals(View.GONE, qr.findViewById<View>(R.id.layoutHorizontal).visibility)

        val parent = qr.findViewById<ViewGroup>(R.id.mScannerView).parent as ViewGroup
        // The finder is a sibling of the scanner view, found by its type; single() fails if there
        // is none or more than one.
        val finder = (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<ResizableViewFinder>().single()
        // Laying out the parent at 480x800 lets the finder compute its frame. The expected Rect(0,
        // 0, 480, 800) means it covers the whole area with no margin.
        parent.layout(0, 0, 480, 800)
        assertEquals(Rect(0, 0, 480, 800), finder.framingRect)
        // Drawing on a real bitmap checks that the finder can paint at that size without throwing.
        finder.draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)))
    }

    private fun refuseCamera(): Pair<QRCodeActivity, AlertDialog> {
        val qr = qrScreen(Intent(app, QRCodeActivity::class.java).putExtra(QRCodeActivity.UrlContent, target))
        // Opening the scanner asks for the camera permission alone.
        assertEquals(listOf(android.Manifest.permission.CAMERA), shadowOf(qr).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(qr, PackageManager.PERMISSION_DENIED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("二维码扫描依赖摄像头。点击确定重新授权。", shadowOf(dialog).message)
        return Pair(qr, dialog)
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun refusedCameraAsksAgainOnConfirmOnlyAndGrantToasts() {
        val (qr, dialog) = refuseCamera()
        val first = shadowOf(qr).lastRequestedPermission
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        // assertNotSame shows that a new request object exists, so confirming asked again. The
        // negative button below must leave the old request in place.
        assertNotSame(first, shadowOf(qr).lastRequestedPermission)
        answerPermissions(qr, PackageManager.PERMISSION_GRANTED)
        assertEquals("摄像头授权成功", ShadowToast.getTextOfLatestToast())

        val (other, cancelled) = refuseCamera()
        val asked = shadowOf(other).lastRequestedPermission
        click(cancelled, DialogInterface.BUTTON_NEGATIVE)
        assertSame(asked, shadowOf(other).lastRequestedPermission)
    }

    @Test
    fun closeButtonsFinish() {
        // A fresh scanner is built for each id, since isFinishing would already be true after the
        // first click.
        for (id in listOf(R.id.topBack, R.id.topBack1, R.id.layout_manual_input)) {
            val qr = qrScreen(Intent(app, QRCodeActivity::class.java).putExtra(QRCodeActivity.UrlContent, target))
            qr.findViewById<View>(id).performClick()
            assertTrue(qr.isFinishing)
        }
    }
}
