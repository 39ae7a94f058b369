/*
 * Writes a bitmap as a full-quality PNG into Pictures/Qilin, with one path for each generation of
 * Android storage. From Android 10 it creates a MediaStore entry that stays pending until the
 * bytes are written. On earlier versions it writes a file directly and then registers its path
 * with MediaStore. Any exception thrown on either path becomes false through runCatching.
 */
package im.qilin.app.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a QR bitmap as a PNG to the photo album (Pictures/Qilin); true when it was written.
 * Blocking: call it off the main thread. Before Android 10 the caller must hold the storage
 * write permission.
 */
internal fun saveVipQr(context: Context, bitmap: Bitmap): Boolean = runCatching {
    // The millisecond timestamp keeps names distinct between saves, and the same name serves as
    // both the file name and the MediaStore display name.
    val name = "qilin-qr-${System.currentTimeMillis()}.png"
    val resolver = context.contentResolver
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Qilin")
            // IS_PENDING 1 hides the entry from other apps while it is being written; it is set
            // back to 0 only after the compress succeeds.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } == true
        // A missing stream or a failed compress deletes the half-made entry, so no empty image is
        // left in the album.
        if (!written) {
            resolver.delete(uri, null, null)
            return false
        }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
    } else {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Qilin")
        // If the directory is absent and mkdirs fails, the save ends with false before any file is
        // opened.
        if (!dir.exists() && !dir.mkdirs()) return false
        val file = File(dir, name)
        val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (!written) return false
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            @Suppress("DEPRECATION")
            put(MediaStore.Images.Media.DATA, file.absolutePath)
        }
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        true
    }
}.getOrDefault(false)
