package im.qilin.app.ui

import androidx.compose.runtime.Stable

/** Элемент лайтбокса. */
@Stable
data class LightboxItem(
    val id: String,
    val kind: String,
    val fileId: String,
    val thumbObjectId: String,
    val mime: String = "",
) { val isVideo: Boolean get() = kind == "video" }
