/*
 * Writes error logs through Log.e only while the global enabled flag, which starts false, is set.
 */
package app.util

import android.util.Log

class LogUtils {
    companion object {
        var enabled = false

        fun logError(tag: String, message: String?) {
            if (enabled) {
                Log.e(tag, message)
            }
        }
    }
}
