/*
 * Reuses a single long-duration Toast, built once from the application context, for every message.
 */
package app.util

import android.widget.Toast

object ToastUtils {
    private val toast: Toast

    fun showToast(txt: String) {
        toast.setText(txt)
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }

    init {
        toast = Toast.makeText(AppContext.getContext(), "", Toast.LENGTH_LONG)
    }
}
