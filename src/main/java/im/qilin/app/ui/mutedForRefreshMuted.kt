/*
 * Expression-bodied form of the same chat.isMuted query for dialogId.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.mutedForRefreshMuted(): Boolean = chat.isMuted(dialogId)
