package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap

/** 两步验证二维码存入相册，返回是否成功。 */
internal suspend fun TwoFaQrAlbumOk(context: Context, bmp: Bitmap): Boolean = saveVipQr(context, bmp)
