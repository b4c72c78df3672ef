package beltero

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Answers an activity's pending permission request the way Android does: as the result of its request screen. */
fun answerPermissions(activity: Activity, result: Int) {
    val request = shadowOf(activity).lastRequestedPermission
    var asked = shadowOf(activity).nextStartedActivityForResult
    while (asked.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) asked = shadowOf(activity).nextStartedActivityForResult
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data)
    shadowOf(Looper.getMainLooper()).idle()
}
