/*
 * Dialog listener: any button press triggers the QR activity's camera permission request.
 */
package beltero

import android.content.DialogInterface

class QrDialogClickListener (private val activity: QRCodeActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.requestCameraPermission()
    }

}
