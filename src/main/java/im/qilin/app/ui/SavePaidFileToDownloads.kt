/*
 * Saves a paid file's media to public Downloads, making sure it is cached locally first.
 */
package im.qilin.app.ui

import android.content.Context
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PaidFile
import im.qilin.app.data.StoragePoolOps

/** 保存上架文件到公共 Downloads；成功返回 true。 */
suspend fun savePaidFileToDownloads(chat: ChatRepository, file: PaidFile, context: Context): Boolean {
    // If no cached file can be obtained, nothing is saved and false is returned.
    val src = chat.ensureMediaCached(file.id)
        ?: return false
    // The save helper's result is returned unchanged.
    return saveToPublicDownloads(context, src, StoragePoolOps.displayName(file), file.mime)
}
