/*
 * At process start, passes a base URL and the dex_layer mipmap to AppContext and turns logging
 * off.
 */
package sky.project.earth

import android.app.Application
import app.util.AppContext
import app.util.LogUtils

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this, "https://portal.example/main/app", R.mipmap.dex_layer)
        LogUtils.enabled = false;
    }
}
