/*
 * Passes the current dialogId to chat.deleteLocalDialog and returns its Boolean result unchanged.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.deleteLocalDialogOk(): Boolean = chat.deleteLocalDialog(dialogId)
