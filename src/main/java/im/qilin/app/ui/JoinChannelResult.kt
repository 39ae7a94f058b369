/*
 * Forwards a channel join for dialogId to the repository and returns its Result.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun joinChannelResult(
    chat: ChatRepository,
    dialogId: String,
): Result<Unit> =
    chat.joinChannel(dialogId)
