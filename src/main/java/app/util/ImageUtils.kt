/*
 * Builds intents for choosing an image from the gallery or taking a photo with the camera, works
 * out the image file's path from the intents that come back, and compresses images to JPEG.
 * createCaptureIntent makes a fresh random .jpg path under the external "ytwallet" directory. On
 * API 24+ it also stores that file in the shared imageFile field, which getImagePathFromResult
 * later returns, so the two calls must happen in that order in the same process. Below API 24 the
 * path comes first from the data intent's Uri via UriPathUtils, then from a file: Uri in the
 * source intent's EXTRA_OUTPUT.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Log
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException
import java.util.UUID

class ImageUtils {
    companion object {
        /**
         * Creates the ytwallet directory on external storage if it is missing, then returns a new
         * path in it named by a random UUID, such as ".../ytwallet/<uuid>.jpg", so each capture
         * gets its own file name.
         */
        private fun newImageFilePath(): String {
            val storePath = Environment.getExternalStorageDirectory().path + File.separator + "ytwallet"
            val directory = File(storePath)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return "$storePath/${UUID.randomUUID()}.jpg"
        }

        /**
         * Returns the absolute path of a compressed JPEG made from path. It returns an empty
         * string when path is empty (after showing a toast) or when compression throws
         * IOException.
         */
        fun compressImage(context: Context, path: String): String {
            if (!TextUtils.isEmpty(path)) {
                try {
                    val file = File(path)
                    // Thumbnails go to a fixed cache/thumbnail directory at the external storage
                    // root, created on demand, so repeated calls share one directory.
                    val storePath = Environment.getExternalStorageDirectory().path + "/cache/thumbnail"
                    val directory = File(storePath)
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }

                    // Quality 70 and JPEG format apply to every output whatever the input's
                    // format, and the result is written into storePath.
                    val compressedFile = Compressor(context)
                            .setQuality(70)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(storePath)
                            .compressToFile(file)
                    return compressedFile.absolutePath
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            } else {
                // Only an empty path reaches this branch; the user sees a toast and the method
                // falls through to return the empty string.
                ToastUtils.showToast("文件不存在！")
            }

            return ""
        }

        /**
         * On API 24+ both intents are ignored, and the result is whatever file the last
         * createCaptureIntent call in this process stored, or null. Before API 24 the path is
         * resolved from the intents, as in resolveImagePath.
         */
        fun getImagePathFromResult(context: Context, sourceIntent: Intent?, dataIntent: Intent?): String? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return ImageUtils.imageFile?.toString()
            } else {
                // Uses the same lookup order as resolveImagePath: the data intent's Uri first,
                // then a file: EXTRA_OUTPUT Uri from the source intent.
                var imagePath: String? = null
                try {
                    if (dataIntent != null) {
                        val uri = dataIntent.data
                        if (uri != null) {
                            imagePath = UriPathUtils.getPath(context, uri)
                        }
                        if (isExistingFile(imagePath)) {
                            return imagePath
                        }
                        Log.w(TAG, String.format("retrievePath failed from dataIntent:%s, extras:%s", dataIntent, dataIntent.extras))
                    }
                    if (sourceIntent != null) {
                        val uri = sourceIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                        if (uri != null) {
                            val scheme = uri.scheme
                            if (scheme != null && scheme.startsWith("file")) {
                                imagePath = uri.path
                            }
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            val file = File(imagePath!!)
                            if (!(file.exists() && file.isFile)) {
                                Log.w(
                                        TAG,
                                        String.format("retrievePath file not found from sourceIntent path:%s", imagePath))
                            }
                        }
                    }
                } finally {
                    // Runs on every exit, including the early return of an existing data-intent
                    // path, so the log always shows the value handed back.
                    Log.d(TAG, "retrievePath($sourceIntent,$dataIntent) ret: $imagePath")
                }
                return imagePath
            }

        }
        //创建选择相册的intent
        fun createPickImageIntent(): Intent {
            val innerIntent = Intent(Intent.ACTION_GET_CONTENT)
            innerIntent.type = "image/*"

            return Intent.createChooser(innerIntent, null)
        }

        fun createCaptureIntent(context: Context): Intent? {
            // Clearing first means that if no camera app resolves on API 24+, this returns null
            // and getImagePathFromResult then yields null instead of an earlier capture's file.
            ImageUtils.imageFile = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (intent.resolveActivity(context.packageManager) != null) {
                    val imageFilePath = newImageFilePath()
                    ImageUtils.imageFile = File(imageFilePath)
                    // The authority is the package name plus ".fileprovider" and must match a
                    // FileProvider declared for the app, otherwise getUriForFile throws
                    // IllegalArgumentException.
                    var authority = AppContext.getContext().getPackageName() + ".fileprovider"
                    // 7.0以上，通过FileProvider创建一个content类型的Uri
                    val uri = FileProvider.getUriForFile(context, authority, ImageUtils.imageFile!!)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    return intent
                }

            } else {
                // Below API 24 a file: Uri goes straight into EXTRA_OUTPUT with no check for a
                // camera app, and imageFile is not set, so the path has to be read back from this
                // intent's EXTRA_OUTPUT, as resolveImagePath does.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val imageFilePath = newImageFilePath()
                intent.putExtra(MediaStore.EXTRA_OUTPUT, toFileUri(imageFilePath))
                return intent
            }
            return null
        }

        private fun toFileUri(imageFilePath: String): Uri {
            return Uri.fromFile(File(imageFilePath))
        }

        /**
         * Tries dataIntent.data first, converted with UriPathUtils.getPath and returned at once if
         * that file exists; otherwise it looks at sourceIntent's EXTRA_OUTPUT Uri. If neither step
         * yields a usable path, the result is whatever the data intent gave, which may be null or
         * a missing file.
         */
        fun resolveImagePath(context: Context, sourceIntent: Intent?, dataIntent: Intent?): String? {
            var imagePath: String? = null
            try {
                if (dataIntent != null) {
                    val uri = dataIntent.data
                    if (uri != null) {
                        imagePath = UriPathUtils.getPath(context, uri)
                    }
                    if (isExistingFile(imagePath)) {
                        return imagePath
                    }
                    // Logged as a warning only; the method then falls through to the source
                    // intent, and imagePath still holds the failed value.
                    Log.w(TAG, String.format("retrievePath failed from dataIntent:%s, extras:%s", dataIntent, dataIntent.extras))
                }
                if (sourceIntent != null) {
                    val uri = sourceIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                    if (uri != null) {
                        val scheme = uri.scheme
                        // Only Uris whose scheme starts with "file" become paths; a content: Uri
                        // leaves imagePath as the data-intent step set it.
                        if (scheme != null && scheme.startsWith("file")) {
                            imagePath = uri.path
                        }
                    }
                    if (!TextUtils.isEmpty(imagePath)) {
                        val file = File(imagePath!!)
                        // A missing file is logged, but the path is still returned, so callers
                        // must check that the file exists themselves.
                        if (!(file.exists() && file.isFile)) {
                            Log.w(
                                    TAG,
                                    String.format("retrievePath file not found from sourceIntent path:%s", imagePath))
                        }
                    }
                }
            } finally {
                Log.d(TAG, "retrievePath($sourceIntent,$dataIntent) ret: $imagePath")
            }
            return imagePath
        }

        /**
         * Returns false for null or empty input; otherwise it relies on exists(), which is also
         * true for a directory.
         */
        private fun isExistingFile(photoPath: String?): Boolean {
            if (TextUtils.isEmpty(photoPath)) {
                return false
            }
            return File(photoPath!!).exists()
        }

        private var TAG = "ImageUtils"
        /**
         * Target file of the latest createCaptureIntent call on API 24+, shared by the whole
         * process; it is null before the first call and after a reset.
         */
        private var imageFile: File? = null
    }
}
