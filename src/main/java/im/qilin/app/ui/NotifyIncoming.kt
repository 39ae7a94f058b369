/*
 * Sends the displayed acknowledgement for a peer message that arrives while the chat is on screen,
 * by running IncomingAckAction with the chat's model.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

/**
 * A new message from the peer arrived while this chat is open: tell the sender it was displayed.
 */
internal suspend fun notifyIncoming(model: ChatViewModel, dto: ChatMessageDto) {
    // Off screen the message stays unread; the reload on return acknowledges it.
    if (!model.isShown) return
    // Any failure of the acknowledgement is caught here and never reaches the caller.
    runCatching { IncomingAckAction(model, dto)() }
}
