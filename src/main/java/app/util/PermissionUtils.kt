/*
 * Checks and requests Android runtime permissions, and treats devices below API 23 as already
 * holding every permission. requestPermissions passes the list through getDeniedPermissions and
 * asks the system only for those still missing, using the caller's requestCode. The outcome
 * arrives in the activity's permission result callback.
 */
package app.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat

import java.util.ArrayList

class PermissionUtils {

    companion object {
        fun isRuntimePermissionSupported(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }

        /**
         * Below API 23 this returns true without checking; any exception from the check is printed
         * and reported as false.
         */
        fun isPermissionGranted(activity: Activity, permissionName: String): Boolean {
            try {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun getDeniedPermissions(activity: Activity, permissionNames: List<String>?): List<String>? {
            // Null or empty input gives null rather than an empty list, so callers must handle
            // both.
            if (permissionNames == null || permissionNames.isEmpty()) {
                return null
            }

            val deniedPermissions = ArrayList<String>()
            for (permission in permissionNames) {
                // Each permission has its own try, so an exception prints its trace, leaves that
                // permission out of the denied list and lets the loop go on.
                try {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permission)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            return deniedPermissions
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun requestPermissions(
                activity: Activity,
                requestCode: Int,
                permissions: List<String>?) {
            if (permissions == null || permissions.isEmpty()) {
                return
            }

            // This guard is what keeps the API 23 calls below from running on older devices;
            // getDeniedPermissions has no such check itself.
            if (!isRuntimePermissionSupported()) {
                return
            }

            val deniedPermissions = getDeniedPermissions(activity, permissions)
            // When everything is already granted, no request is made, so no result callback
            // follows.
            if (deniedPermissions != null && !deniedPermissions.isEmpty()) {
                activity.requestPermissions(deniedPermissions.toTypedArray(), requestCode)
            }
        }
    }
}
