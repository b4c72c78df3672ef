/*
 * Cancelling the dialog with Back or an outside tap cancels the web activity's pending file
 * callbacks.
 */
package beltero

import android.content.DialogInterface

class SuperWebCancelListener(private val activity: SuperWebActivity) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        activity.cancelFileCallbacks()
    }
}
