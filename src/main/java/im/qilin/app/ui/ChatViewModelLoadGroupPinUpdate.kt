package im.qilin.app.ui

import im.qilin.app.data.GroupPinUpdate

/** Fetch the group pin of this dialog. */
internal suspend fun ChatViewModel.loadGroupPinUpdate(): GroupPinUpdate =
    chat.fetchGroupPin(dialogId)
