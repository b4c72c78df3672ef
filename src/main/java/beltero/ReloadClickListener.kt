/*
 * Tapping the bound view reloads the page in the activity's homeWebView.
 */
package beltero

import android.view.View

class ReloadClickListener(private val activity: SuperWebActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.homeWebView.reload()
    }
}
