package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap

/** Save a rendered QR bitmap to the album; true if it was saved. */
private fun saveVipQrResult(context: Context, bitmap: Bitmap): Boolean = saveVipQr(context, bitmap)
