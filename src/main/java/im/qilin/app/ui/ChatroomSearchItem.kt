/*
 * Turns a dialog list into a lazy-list item renderer: each index draws that dialog's row, and
 * clicking the row opens it.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import im.qilin.app.data.DialogDto
import im.qilin.app.data.PeerNames

class ChatroomSearchItem(
    private val items: List<DialogDto>,
    private val peers: PeerNames,
    private val onOpen: (DialogDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        DialogListItem(dto, peers, null) { onOpen(dto) }
    }
}
