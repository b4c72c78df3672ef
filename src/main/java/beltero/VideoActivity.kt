/*
 * Full-screen video screen. onCreate applies the library theme, the saved orientation and a
 * translucent status bar with black-mode text, sets up AppContext and then builds the views; start
 * launches the screen from any Context.
 */
package beltero

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import app.util.OrientationUtils
import kotlin.sky.utillib.R
import app.util.AppContext
import app.util.StatusBarUtils

class VideoActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView, so the layout is inflated with it.
        setTheme(R.style.LIB_AppTheme)
        requestedOrientation = OrientationUtils.getOrientation()
        setContentView(R.layout.activity_video)
        StatusBarUtils.setTranslucentStatusBar(this)
        StatusBarUtils.setStatusBarMode(this, "black")
        AppContext.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        initViews()
    }

    private fun initViews() {





    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, VideoActivity::class.java)
            context.startActivity(intent)
        }
    }


}
