/*
 * Reads a picked image off the main thread, uploads its bytes with their MIME type through
 * onUpload, and appends the returned URL with a decoded preview to shots.
 */
package im.qilin.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads one report screenshot and decodes it for preview. */
internal suspend fun uploadReportShot(
    context: Context,
    uri: Uri,
    onUpload: (ByteArray, String) -> String?,
    busy: MutableState<Boolean>,
    onFail: (String) -> Unit,
    shots: SnapshotStateList<Pair<String, ImageBitmap>>,
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // A missing or blank MIME type falls back to image/jpeg.
        val mime = resolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
        val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return@withContext null
        val url = onUpload(bytes, mime) ?: return@withContext null
        // Decoding runs after the upload, so an image that fails to decode is still uploaded but
        // reported as a failure.
        val preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            ?: return@withContext null
        url to preview
    }
    // Busy is cleared before either outcome is reported.
    busy.value = false
    if (result == null) {
        onFail("截图没有上传成功")
    } else {
        shots.add(result)
    }
}
