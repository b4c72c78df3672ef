/*
 * Checks the splash screen started as launcher, under Robolectric. It asks for permissions and
 * shows its image. Once permissions are granted, it opens the web screen at the home URL, either
 * after two seconds or when the splash web view reaches 95 percent. A refusal with rationale asks
 * again; a refusal without rationale shows a dialog whose button finishes the app.
 */
package beltero

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sky.project.earth.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * The home URL the app was set up with; the web screen must receive it as URL_TAG.
     */
    private val home = "https://portal.example/main/app"

    /** The next screen the splash started, past the permission requests Android shows. */
    private fun nextScreen(splash: Activity): Intent? {
        var next = shadowOf(splash).nextStartedActivity
        // Permission requests are recorded as started activities too, so they are skipped to reach
        // the real next screen.
        while (next?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) next = shadowOf(splash).nextStartedActivity
        return next
    }

    private fun assertOpensWebScreen(splash: Activity) {
        val next = nextScreen(splash)!!
        assertEquals(SuperWebActivity::class.java.name, next.component!!.className)
        assertEquals(home, next.getStringExtra(SuperWebActivity.URL_TAG))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun allGrantedShowsSplashThenOpensWebScreenAfterTwoSeconds() {
        val splash = startLauncher()
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED)

        val image = splash.findViewById<ImageView>(R.id.imageView_splash)
        assertEquals(R.mipmap.dex_layer, shadowOf(image.drawable).createdFromResId)
        // 1900 ms after the grant nothing has started. 100 ms more reaches the 2000 ms delay, and
        // the web screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(nextScreen(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertOpensWebScreen(splash)
    }

    @Test
    fun refusedWithRationaleAsksAgainAndRefusedForGoodBlocksEntry() {
        val splash = startLauncher()
        val first = shadowOf(splash).lastRequestedPermission
        // When a rationale may be shown, a refusal asks again at once and shows no dialog.
        shadowOf(splash.packageManager).setShouldShowRequestPermissionRationale(first.requestedPermissions[0], true)
        answerPermissions(splash, PackageManager.PERMISSION_DENIED)
        val second = shadowOf(splash).lastRequestedPermission
        assertNotSame(first, second)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        shadowOf(splash.packageManager).setShouldShowRequestPermissionRationale(first.requestedPermissions[0], false)
        answerPermissions(splash, PackageManager.PERMISSION_DENIED)
        // The same request object as before means that, without rationale, the splash stops asking
        // and shows a non-cancelable dialog instead.
        assertEquals(second, shadowOf(splash).lastRequestedPermission)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("应用权限授权失败", shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(splash.isFinishing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        // Confirming only finishes the splash; no web screen follows.
        assertNull(nextScreen(splash))
    }

    @Test
    fun webProgressOpensWebScreenFromNinetyFive() {
        val splash = startLauncher() as SplashActivity
        splash.initLoadWebProgress()
        val webView = splash.findViewById<WebView>(R.id.webView)
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val client = shadowOf(webView).webChromeClient as SplashProgressClient

        // 94 percent is just below the threshold, so nothing opens yet.
        client.onProgressChanged(webView, 94)
        assertNull(nextScreen(splash))
        assertFalse(splash.isFinishing)

        client.onProgressChanged(webView, 95)
        assertOpensWebScreen(splash)
        // Once the web screen has opened, later progress reports start nothing more.
        client.onProgressChanged(webView, 100)
        assertNull(nextScreen(splash))
    }
}
