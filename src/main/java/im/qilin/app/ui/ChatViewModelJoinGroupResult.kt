package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

/** Join the group of this dialog. */
internal suspend fun ChatViewModel.joinGroupResult(): Result<ChatRepository.GroupMeta> =
    chat.joinGroup(dialogId)
