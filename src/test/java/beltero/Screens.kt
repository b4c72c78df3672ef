/*
 * Shared helpers for the Robolectric tests. They build the launcher and web screens, reach the
 * page's JS bridge and read AppCompat dialog titles. They also answer permission requests through
 * the request screen that Robolectric records as a started activity.
 */
package beltero

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import web.WebJsInterface

const val PAGE = "https://portal.example/main/page"

/** Starts the launcher activity that the manifest names, as Android does. */
fun startLauncher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    // The launch intent comes from the manifest, so the test follows whatever activity is declared
    // as launcher.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(launcher, launch).setup().get()
}

fun webScreen(url: String = PAGE) = Robolectric.buildActivity(SuperWebActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SuperWebActivity::class.java).putExtra(SuperWebActivity.URL_TAG, url))

/** The JS bridge object that the page sees, taken from the screen's own web view. */
fun bridge(activity: SuperWebActivity) = shadowOf(activity.homeWebView).getJavascriptInterface("CLIENT") as WebJsInterface

/** The title of the latest AppCompat dialog, or null when none was shown. */
fun latestDialogTitle(): String? {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return null
    // AppCompat dialogs put their title in alertTitle; the !! fails the test if the dialog has no
    // such view.
    return dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString()
}

/** Answers an activity's pending permission request the way Android does: as the result of its request screen. */
fun answerPermissions(activity: Activity, result: Int) {
    val request = shadowOf(activity).lastRequestedPermission
    // Earlier started activities are skipped until the permission request screen is found; if none
    // is left, the null result ends the test with an exception.
    var asked = shadowOf(activity).nextStartedActivityForResult
    while (asked.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) asked = shadowOf(activity).nextStartedActivityForResult
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    // Idling delivers the permission result and any dialog or toast it posts.
    shadowOf(Looper.getMainLooper()).idle()
}
