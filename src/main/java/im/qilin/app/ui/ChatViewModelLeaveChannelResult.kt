package im.qilin.app.ui

/** Leave the channel of this dialog. */
internal suspend fun ChatViewModel.leaveChannelResult(): Result<Unit> =
    chat.leaveChannel(dialogId)
