/*
 * Builds a small Compose preview image for a pending attachment from its content URI, and returns
 * null instead of throwing on any failure.
 */
package im.qilin.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun loadPreviewBitmap(attach: PendingAttach, context: Context): ImageBitmap? =
  runCatching {
      val uri = Uri.parse(attach.uri)
      val bitmap =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // From Android 10 on, the resolver's thumbnail, bounded to 360×360, is used for any MIME
          // type.
          context.contentResolver.loadThumbnail(uri, Size(360, 360), null)
        } else if (attach.mime.startsWith("image/")) {
          context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } else {
          null
        }
      bitmap?.asImageBitmap()
    }
    .getOrNull()
