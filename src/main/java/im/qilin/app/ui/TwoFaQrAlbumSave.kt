/*
 * Saves the two-factor QR bitmap to the album on the IO dispatcher, then shows a toast with the
 * result.
 */
package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 两步验证二维码在 IO 上存入相册，再提示结果。 */
internal suspend fun TwoFaQrAlbumSave(context: Context, bmp: Bitmap) {
    val ok = withContext(Dispatchers.IO) { saveVipQr(context, bmp) }
    showToast(context, if (ok) "已保存到相册" else "没有保存到相册")
}
