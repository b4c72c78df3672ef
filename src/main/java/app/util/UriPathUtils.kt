/*
 * Turns an image Uri from another app into a local file path. It tries the provider's _data column
 * first and, failing that, copies the stream into the cache directory.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

class UriPathUtils {
    companion object {
        /**
         * A file path for a "file:" or "content:" image Uri, or null. A content Uri whose provider
         * gives no file path (no _data column) is copied into the cache directory, and the copy's
         * path is returned.
         */
        fun getPath(context: Context, uri: Uri): String? {
            // Any other scheme, including a null scheme, falls through to return null.
            when (uri.scheme) {
                "file" -> return uri.path
                "content" -> {
                    val resolver = context.contentResolver
                    try {
                        resolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                            val index = it.getColumnIndex(MediaStore.Images.Media.DATA)
                            // getColumnIndex gives -1 when the provider has no _data column, and a
                            // null value means no path is known; both cases go on to the copy.
                            if (index >= 0 && it.moveToFirst() && !it.isNull(index)) return it.getString(index)
                        }
                        // A millisecond timestamp gives each copy its own name in the cache
                        // directory.
                        val copy = File(context.cacheDir, "picked_" + System.currentTimeMillis() + ".jpg")
                        resolver.openInputStream(uri)?.use { input ->
                            copy.outputStream().use { input.copyTo(it) }
                            return copy.absolutePath
                        }
                    } catch (e: Exception) {
                        LogUtils.logError("UriPathUtils", e.message)
                    }
                }
            }
            return null
        }
    }
}
