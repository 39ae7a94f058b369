/*
 * Adds one lazy-list row per search-result dialog, filling blank previews outside the dialogs tab
 * and passing presence only for non-system chat rows.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import im.qilin.app.data.DialogDto
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.PeerPresence
import im.qilin.xmpp.PresenceBook

internal fun LazyListScope.searchDialogItems(
    items: List<DialogDto>,
    presences: Map<String, PeerPresence>,
    peers: PeerNames,
    onOpenDialog: (DialogDto) -> Unit,
    tabState: MutableState<SearchTab>,
) {
    items(items) { rawItem ->
        val tab = tabState.value
        // Outside the dialogs tab, rows without a last message show a remote preview instead.
        val item =
            if (tab == SearchTab.Dialogs || rawItem.last.isNotBlank()) rawItem
            else rawItem.copy(last = searchRemotePreview(rawItem))
        // Presence is looked up by the bare form of the peer, falling back to the dialog id when
        // the peer is blank.
        val key = PresenceBook.bare(item.peer.takeIf { it.isNotBlank() } ?: item.id)
        // The click handler passes rawItem, so the opened dialog keeps its original preview, not
        // the substituted one.
        DialogListItem(
            item,
            peers,
            if (item.kind == "chat" && !item.system) presences[key] else null,
            { onOpenDialog(rawItem) },
        )
    }
}
