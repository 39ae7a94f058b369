/*
 * Sets a dialog's muted flag through the repository and returns whatever setMuted returns.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

private suspend fun updateMuted(chat: ChatRepository, dialogId: String, muted: Boolean) = chat.setMuted(dialogId, muted)
