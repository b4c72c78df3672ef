/*
 * Checks, under Robolectric, the web screen's file chooser. The page asks for a file, a dialog
 * offers gallery or camera, and the activity result reaches the page's ValueCallback. Each test
 * calls askForFile, picks a dialog row with choose, and feeds a result back through the shadow
 * activity. assertReceivedCompressedImage then checks that the page got exactly one file in
 * external cache/thumbnail.
 */
package beltero

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Must equal the authority of the app's FileProvider, since the camera output Uri is checked
     * against it.
     */
    private val authority = "sky.project.earth.fileprovider"
    private val storageAndCamera = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    /** FileProvider keeps its roots for the process; each test here has a new external storage folder. */
    @Before
    fun forgetFileProviderRoots() {
        // Without the clear, getUriForFile would still map against the previous test's folder and
        // could find no root for the new file.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** What the page's callback received: unset, null, or the URIs. */
    private var received: Any? = "unset"

    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** Opens the web screen and lets its page ask for a file; returns the screen and the dialog. */
    private fun askForFile(): Pair<SuperWebActivity, AlertDialog> {
        val activity = webScreen().setup().get()
        val chrome = shadowOf(activity.homeWebView).webChromeClient!!
        // Returning true means the screen has taken the callback and will answer it later.
        assertTrue(chrome.onShowFileChooser(activity.homeWebView, ValueCallback<Array<Uri>> { received = it }, params))
        assertEquals("请选择操作", latestDialogTitle())
        return Pair(activity, ShadowDialog.getLatestDialog() as AlertDialog)
    }

    private fun choose(dialog: AlertDialog, position: Int) {
        // The row index serves as both position and id. Row 0 is the gallery and row 1 the camera,
        // as the request codes asserted below show.
        dialog.listView.performItemClick(null, position, position.toLong())
        // Idling the main looper runs the click handler and anything it posts before the test
        // looks at started activities.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun writeImage(out: OutputStream) = out.use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    private fun assertReceivedCompressedImage() {
        val uris = received as Array<*>
        val file = File((uris.single() as Uri).path!!)
        assertEquals(File(Environment.getExternalStorageDirectory(), "cache/thumbnail").absolutePath, file.parent)
        assertTrue(file.length() > 0)
    }

    private fun addCameraApp() {
        // Registering an app that answers ACTION_IMAGE_CAPTURE makes the camera intent resolvable
        // in the test.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Capture" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    @Test
    fun galleryImageIsCompressedAndHandedToPage() {
        shadowOf(app).grantPermissions(*storageAndCamera)
        val (activity, dialog) = askForFile()
        choose(dialog, 0)
        // The gallery pick is started for result with request code 0 and wrapped in a system
        // chooser.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, pick.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)

        val picked = File(Environment.getExternalStorageDirectory(), "ytwallet/picked.jpg")
        picked.parentFile!!.mkdirs()
        writeImage(picked.outputStream())
        // The result carries a content Uri, not a file Uri, so the screen has to read the image
        // through the provider.
        val uri = FileProvider.getUriForFile(app, authority, picked)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertReceivedCompressedImage()
    }

    @Test
    fun cameraImageIsCompressedAndHandedToPage() {
        shadowOf(app).grantPermissions(*storageAndCamera)
        addCameraApp()
        val (activity, dialog) = askForFile()
        choose(dialog, 1)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, capture.requestCode)
        // The camera is told to write into EXTRA_OUTPUT, a provider Uri that the screen made; the
        // test writes the image there itself.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(authority, output.authority)

        writeImage(app.contentResolver.openOutputStream(output)!!)
        // A camera result has no data intent, so the screen has to remember where it asked the
        // picture to be written.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertReceivedCompressedImage()
    }

    @Test
    fun cancelFailedResultAndMissingPermissionHandNull() {
        val (_, dialog) = askForFile()
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the dialog answers the page with null, so the callback is not left pending.
        assertNull(received)

        received = "unset"
        shadowOf(app).grantPermissions(*storageAndCamera)
        val (activity, picker) = askForFile()
        choose(picker, 0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)

        // A picked or captured image whose file is missing: the page still gets its answer.
        addCameraApp()
        // Positions 0 and 1 cover the gallery path and the camera path, each given a file Uri to a
        // file that was never written.
        for (position in 0..1) {
            received = "unset"
            val (missing, chooser) = askForFile()
            choose(chooser, position)
            val gone = Uri.fromFile(File(Environment.getExternalStorageDirectory(), "ytwallet/gone.jpg"))
            shadowOf(missing).receiveResult(shadowOf(missing).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(gone))
            assertNull(received)
        }

        received = "unset"
        // With storage and camera denied, choosing the camera row shows a toast, answers null and
        // asks for all three permissions under P_CODE_PERMISSIONS.
        shadowOf(app).denyPermissions(*storageAndCamera)
        val (denied, chooser) = askForFile()
        choose(chooser, 1)
        assertEquals("请去\"设置\"中开启本应用的图片媒体访问权限", ShadowToast.getTextOfLatestToast())
        assertNull(received)
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(SuperWebActivity.P_CODE_PERMISSIONS, request.requestCode)
        assertArrayEquals(storageAndCamera, request.requestedPermissions)

        answerPermissions(denied, PackageManager.PERMISSION_DENIED)
        assertEquals("请允许使用\"存储,存储,相机\"权限, 以正常使用APP的所有功能.", ShadowToast.getTextOfLatestToast())
    }
}
