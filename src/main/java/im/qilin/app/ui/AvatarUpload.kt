package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/**
 * 上传裁剪后的头像 JPEG；null 表示成功，否则为失败文案。
 */
internal suspend fun uploadAvatar(
    scope: CoroutineScope,
    repo: AccountRepository,
    jpeg: ByteArray
): String? =
    repo.uploadAvatar(jpeg)
