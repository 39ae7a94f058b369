/*
 * Fetches a page of a dialog's side media, using the current media tab and given start.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

private suspend fun loadSideMedia(
    chat: ChatRepository,
    dialogId: String,
    mediaTab: MutableState<String>,
    start: Int,
): ChatRepository.SideMediaPage = chat.sideMedia(dialogId, mediaTab.value, start)
