/*
 * Launches the app under Robolectric and checks what its first screen sets up: which activity and
 * Application classes run, the portal URL that AppContext reports, portrait orientation, the
 * splash image view, and a single permission request that covers five permissions.
 */
package sky.project.earth

import android.Manifest
import android.content.pm.ActivityInfo
import android.widget.ImageView
import app.util.AppContext
import beltero.startLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does: the launcher activity that the manifest names, in the
 * Application that the manifest names. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsAndAsksForPermissions() {
        val splash = startLauncher()

        assertEquals("beltero.SplashActivity", splash.javaClass.name)
        assertEquals(MyApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        assertEquals("https://portal.example/main/app", AppContext.getUrl())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.requestedOrientation)
        assertNotNull(splash.findViewById<ImageView>(R.id.imageView_splash))
        // Robolectric keeps only the most recent request, so matching all five here means they
        // were asked for in one request; converting to a set means the order of asking does not
        // matter.
        val asked = shadowOf(splash).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA), asked)
    }
}
