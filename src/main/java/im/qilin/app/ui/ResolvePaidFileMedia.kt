package im.qilin.app.ui

import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PaidFile
import java.io.File

/**
 * 解析一个上架文件的本地媒体文件：优先取已缓存的文件，没有则确保缓存后返回。
 */
suspend fun resolvePaidFileMedia(chat: ChatRepository, file: PaidFile): File? =
    chat.peekMediaCached(file.id) ?: chat.ensureMediaCached(file.id)
