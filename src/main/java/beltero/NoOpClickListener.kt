/*
 * Dialog click listener that ignores every click; its companion holds one reusable instance.
 */
package beltero

import android.content.DialogInterface

class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }

    companion object {
        val instance = NoOpClickListener()
    }
}
