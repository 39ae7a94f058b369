package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

/** Fetch one older page of system rows, given the [have] rows already loaded. */
internal suspend fun ChatViewModel.loadOlderSystemPage(have: Int): Pair<List<ChatMessageDto>, Boolean> =
    chat.loadOlderSystem(dialogId, have)
