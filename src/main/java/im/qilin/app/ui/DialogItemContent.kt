/*
 * Renders one dialog-list row by index: it looks up the dialog, resolves online presence for plain
 * chats, and passes DialogListItem a click callback that stays the same across recompositions.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import im.qilin.app.data.DialogDto
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.PeerPresence
import im.qilin.xmpp.PresenceBook

internal class DialogItemContent(
    private val items: List<DialogDto>,
    private val presence: Map<String, PeerPresence>,
    private val peers: PeerNames,
    private val onOpenChat: (DialogDto) -> Unit,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val dto = items[i]
        // Presence applies only to non-system dialogs of kind "chat", keyed by PresenceBook.bare
        // of peer, or of id when peer is blank; every other dialog gets null.
        val online = if (dto.kind == "chat" && !dto.system) {
            presence[PresenceBook.bare(dto.peer.ifBlank { dto.id })]
        } else {
            null
        }
        val names = peers
        // Keyed on onOpenChat and dto, so the same lambda instance is reused until either changes.
        val open = remember(onOpenChat, dto) { { onOpenChat(dto) } }
        DialogListItem(
            dto = dto,
            peers = names,
            online = online,
            onOpenChat = open,
        )
    }
}
