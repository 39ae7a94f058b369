package im.qilin.app.ui

// Resolves the peer JID of this dialog before sending a voice message.
internal suspend fun ChatViewModel.resolveVoicePeer(): String? =
    chat.resolvePeerJid(dialogId)
