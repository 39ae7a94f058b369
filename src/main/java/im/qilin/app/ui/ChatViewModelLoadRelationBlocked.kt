package im.qilin.app.ui

/** Whether [peerNow] is blocked by the current user. */
internal fun ChatViewModel.loadRelationBlocked(peerNow: String): Boolean =
    chat.isBlockedByMe(peerNow)
