/*
 * Dialog listener that ignores which button was pressed and finishes the consumer's splash
 * activity.
 */
package beltero

import android.content.DialogInterface

class FinishClickListener(private val parent: PermissionResultConsumer) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        parent.activity.finish()
    }

}
