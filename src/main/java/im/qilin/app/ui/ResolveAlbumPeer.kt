package im.qilin.app.ui

// Resolves the peer JID of the current dialog before sending album parts.
internal suspend fun resolveAlbumPeer(model: ChatViewModel): String =
    model.chat.resolvePeerJid(model.dialogId)
