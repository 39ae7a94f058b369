package im.qilin.app.ui

/** Leave the group of this dialog. */
internal suspend fun ChatViewModel.leaveGroupResult(): Result<Unit> =
    chat.leaveGroup(dialogId)
