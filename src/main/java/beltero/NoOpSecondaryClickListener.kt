/*
 * Second do-nothing dialog click listener with its own shared instance in the companion object,
 * separate from the other one.
 */
package beltero

import android.content.DialogInterface

class NoOpSecondaryClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }

    companion object {
        val instance = NoOpSecondaryClickListener()
    }
}
