/*
 * Saves the two-factor QR bitmap through `saveVipQr` and returns its success flag unchanged.
 */
package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap

/** 两步验证二维码存到相册，返回是否成功。 */
internal suspend fun TwoFaQrSaveOk(context: Context, bitmap: Bitmap): Boolean {
    val ok = saveVipQr(context, bitmap)
    return ok
}
