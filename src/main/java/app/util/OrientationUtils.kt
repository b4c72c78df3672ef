/*
 * Supplies the one screen orientation, portrait, that the app's screens request.
 */
package app.util

import android.content.pm.ActivityInfo

class OrientationUtils {
    companion object {
        /**
         * Every screen of the app shares this one orientation.
         */
        fun getOrientation(): Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
