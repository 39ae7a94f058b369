/*
 * Has the repository cache a message's media, returning the File or null.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

import java.io.File

private suspend fun cacheMedia(chat: ChatRepository, messageId: String): File? = chat.ensureMediaCached(messageId)
