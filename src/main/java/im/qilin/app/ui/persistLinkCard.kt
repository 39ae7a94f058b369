/*
 * Hands a patched message to chat.rewriteLinkCard; repairRoomLinkCards calls it on Dispatchers.IO.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

internal suspend fun ChatViewModel.persistLinkCard(next: ChatMessageDto) {
    chat.rewriteLinkCard(next)
}
