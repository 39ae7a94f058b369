/*
 * Copies a cached file into the public Downloads folder on the IO dispatcher and returns whether
 * it succeeded. On API 29 and up, it inserts a MediaStore row marked pending, streams the file
 * into it and clears the flag. On older versions, it writes a new File in the Downloads directory,
 * choosing a numbered name that does not exist yet. Any exception ends as false.
 */
package im.qilin.app.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Copies the cached file [src] into the public Downloads folder as [name]. From Android 10 this
 * goes through MediaStore (no permission needed); before it, the file is written into the
 * Downloads directory directly. Returns true when the whole file was written.
 */
suspend fun saveToPublicDownloads(context: Context, src: File, name: String, mime: String): Boolean =
    withContext(Dispatchers.IO) {
        // A blank name falls back to the cached file's own name.
        val displayName = name.ifBlank { src.name }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                    // A blank mime type is stored as the generic binary type.
                    put(MediaStore.Downloads.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
                    // IS_PENDING = 1 keeps other apps from seeing the entry until the copy is
                    // finished.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                // A null URI means MediaStore created no row, so there is nothing to remove.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
                try {
                    val out = resolver.openOutputStream(uri) ?: throw java.io.IOException("no output stream")
                    out.use { o -> src.inputStream().use { it.copyTo(o) } }
                    // Cleared so that the update changes only IS_PENDING and does not write the
                    // name and type again.
                    values.clear()
                    values.put(MediaStore.Downloads.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    true
                } catch (e: Exception) {
                    // A half-written entry is removed so Downloads never shows a broken file.
                    resolver.delete(uri, null, null)
                    false
                }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                var target = File(dir, displayName)
                var n = 1
                // Keeps existing downloads: "a.pdf" becomes "a (1).pdf", "a (2).pdf"…
                while (target.exists()) {
                    // Each try is built from the original name, not the previous try. A name with
                    // no dot, such as "notes", becomes "notes (1)".
                    target = File(dir, "${displayName.substringBeforeLast('.')} ($n)" +
                        (if (displayName.contains('.')) "." + displayName.substringAfterLast('.') else ""))
                    n++
                }
                // copyTo does not overwrite by default, and the loop above has already chosen a
                // name that does not exist.
                src.copyTo(target)
                true
            }
        } catch (_: Exception) {
            // Exceptions from the insert, from the old-path copy and from the cleanup delete all
            // end here as false.
            false
        }
    }
