package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto

/** Fetch the page of messages older than [before]; delegates to the repository. */
internal suspend fun ChatViewModel.loadOlderPage(before: String, st: ChatUiState): List<ChatMessageDto> =
    chat.loadOlder(dialogId, before, st.kind)
