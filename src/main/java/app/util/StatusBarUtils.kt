/*
 * Makes the status bar transparent so the activity's content draws beneath it, then on API 23+
 * chooses light or dark status bar icons. Both methods cast the given context to Activity, so they
 * need an Activity context. setStatusBarMode calls setTranslucentStatusBar first and then replaces
 * the decor view flags it set.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

class StatusBarUtils {

    companion object {
        //    支持4.4+ 透明状态栏
        fun setTranslucentStatusBar(context: Context) {
            val window = (context as Activity).window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                //5.0及以上
                val decorView = window.decorView
                // Layout fullscreen and stable let content extend behind the status bar.
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //4.4
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            }
        }

        fun setStatusBarMode(context: Context, mode: String) {
            val activity = context as Activity
            setTranslucentStatusBar(context)
            //    支持6.0+ 状态栏颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val window = activity.window

                // "white" leaves out the light-status-bar flag, which gives light icons; any other
                // mode string sets it, which gives dark icons. Both branches overwrite the earlier
                // flags, dropping SYSTEM_UI_FLAG_LAYOUT_STABLE.
                if (mode == "white") {
                    val decorView = window.decorView
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                } else {
                    val decorView = window.decorView
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                }
            }
        }
    }
}
