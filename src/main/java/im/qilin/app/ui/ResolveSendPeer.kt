package im.qilin.app.ui

// Resolves the peer JID of the current dialog before sending.
internal suspend fun resolveSendPeer(model: ChatViewModel): String =
    model.chat.resolvePeerJid(model.dialogId)
