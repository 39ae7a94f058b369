package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Album save + result toast. Saving is I/O: off the main thread,
 *  then a main-thread toast. */
internal suspend fun showAlbumSaveResult(context: Context, bmp: Bitmap) {
    val ok = withContext(Dispatchers.IO) { saveVipQr(context, bmp) }
    // Back on the caller's context after the IO block; a failed save still gets a toast.
    showToast(context, if (ok) "已保存到相册" else "没有保存到相册")
}
