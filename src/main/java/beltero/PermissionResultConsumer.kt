/*
 * Handles one RxPermissions result for the splash screen. If the permission was granted, the app
 * starts. If it was denied but can still be asked for, the request runs again. If it was denied
 * permanently, a dialog that cannot be dismissed offers only a button that closes the app.
 */
package beltero

import android.app.AlertDialog
import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.functions.Consumer

class PermissionResultConsumer(val activity: SplashActivity) : Consumer<Permission> {

    @Throws(Exception::class)
    override fun accept(permission: Permission) {
        if (permission.granted) {

            activity.init()

        } else if (permission.shouldShowRequestPermissionRationale) {// 禁止后未提示情况
            activity.requestPermissions()
        } else {
            val alertDialog = AlertDialog.Builder(activity)
                    .setMessage("请到设置-应用权限，授权全部权限才能进入App。")
                    .setTitle("应用权限授权失败")
                    .setPositiveButton("确定", FinishClickListener(this)).create()
            // Both settings stop Back and outside taps from closing the dialog, so the finish
            // button is the only way out.
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()

        }
    }
}
