/*
 * Composable wrapper that passes its four arguments unchanged to AutoDeletePrefRow and adds
 * nothing else.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import im.qilin.app.data.ChatRepository

@Composable
internal fun AutoDeletePrefRowContent(
    dialogId: String,
    kind: String,
    peer: String,
    chat: ChatRepository,
) {
    AutoDeletePrefRow(dialogId, kind, peer, chat)
}
