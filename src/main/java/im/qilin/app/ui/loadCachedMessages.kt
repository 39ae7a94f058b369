/*
 * Returns the messages chat.loadCached gives for this view model's dialogId.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal suspend fun ChatViewModel.loadCachedMessages(): List<ChatMessageDto> {
    return chat.loadCached( dialogId)
}
