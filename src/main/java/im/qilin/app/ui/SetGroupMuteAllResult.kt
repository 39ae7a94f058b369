/*
 * Forwards the group mute-all toggle to the repository and returns its Result, which carries a
 * String.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun setGroupMuteAllResult(
    chat: ChatRepository,
    dialogId: String,
    enabled: Boolean,
): Result<String> =
    chat.setGroupMuteAll(dialogId, enabled)
