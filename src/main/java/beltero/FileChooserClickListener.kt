/*
 * Handles the choice in a gallery-or-camera dialog for the web activity: item 0 picks an image,
 * any other index captures one. Before launching, it checks runtime permissions; if one is
 * missing, it shows a toast, cancels the activity's pending file callbacks and asks for storage
 * permissions, so nothing is launched on that click. When permissions pass, the intent is stored
 * in the activity's captureIntent field and started for a result.
 */
package beltero

import android.Manifest
import android.content.DialogInterface
import app.util.ImageUtils
import app.util.PermissionUtils
import app.util.ToastUtils

class FileChooserClickListener(private val activity: SuperWebActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == 0) {
            // 选择图库
            //如果没有授权，先执行sd卡授权
            if (PermissionUtils.isRuntimePermissionSupported() && !PermissionUtils.isPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastUtils.showToast("请去\"设置\"中开启本应用的图片媒体访问权限")
                activity.cancelFileCallbacks()//取消sd卡授权失败回调
                activity.requestStoragePermissions()
                return
            }
            // Request code 0 marks a gallery pick and 1 below marks a camera capture, so the
            // activity's result handler can tell the two apart.
            activity.captureIntent = ImageUtils.createPickImageIntent()
            activity.startActivityForResult(activity.captureIntent, 0)
        } else {
            //如果没有授权，先执行sd卡授权
            if (PermissionUtils.isRuntimePermissionSupported()) {
                // Storage is checked before the camera, so a user missing both sees the storage
                // toast first.
                if (!PermissionUtils.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtils.showToast("请去\"设置\"中开启本应用的图片媒体访问权限")
                    activity.cancelFileCallbacks()//取消sd卡授权失败回调
                    activity.requestStoragePermissions()
                    return
                }
                if (!PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA)) {
                    ToastUtils.showToast("请去\"设置\"中开启本应用的相机权限")
                    // 关闭文件处理 回调
                    activity.cancelFileCallbacks() // 取消相机授权失败回调
                    activity.requestStoragePermissions()
                    return
                }
            }
            activity.captureIntent = ImageUtils.createCaptureIntent(activity)
            activity.startActivityForResult(activity.captureIntent, 1)
        }
    }

}
