/*
 * Asks chat to unpin the current dialog's group message, returning its Result unchanged.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.unpinResult(): Result<Unit> = chat.unpinGroupMessage(dialogId)
