/*
 * Fetches the first page of side media for the dialog, always at offset zero, with the tab taken
 * from mediaTab when invoked.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository

internal class SideMediaLoad(
    private val chat: ChatRepository,
    private val dialogId: String,
    private val mediaTab: MutableState<String>,
) {
    suspend operator fun invoke(): ChatRepository.SideMediaPage =
        chat.sideMedia(dialogId, mediaTab.getMediaTab(), 0)
}
