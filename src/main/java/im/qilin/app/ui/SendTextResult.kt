package im.qilin.app.ui

import im.qilin.app.data.ChatRepository
import im.qilin.app.data.MessageWire
import im.qilin.xmpp.ReplyRef

// Sends a text message, preferring XMPP, with an optional reply and link card.
internal suspend fun sendTextResult(
    model: ChatViewModel, peer: String, text: String, reply: ReplyRef?, localId: String,
    link: MessageWire.LinkCard?
): ChatRepository.SendResult =
    model.chat.sendTextPreferXmpp(model.dialogId, peer, text, model._state.value.kind, reply, reuseId = localId, link = link)
