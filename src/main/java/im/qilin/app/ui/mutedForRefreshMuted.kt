package im.qilin.app.ui

/**
 * Identical to mutedForRefresh: both ask chat.isMuted with dialogId.
 */
private suspend fun ChatViewModel.mutedForRefreshMuted(): Boolean = chat.isMuted(dialogId)
