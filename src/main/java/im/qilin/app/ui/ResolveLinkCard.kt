package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

// Stores the updated link card of a message through the repository.
internal suspend fun resolveLinkCard(model: ChatViewModel, dto: ChatMessageDto) {
    // Only the repository is called; UI state is not updated here.
    model.chat.rewriteLinkCard(dto)
}
