/*
 * Draws one row of a dialog picker list and lets a tap add or remove that dialog's id in a
 * caller-owned list of picked ids. The row reads the picked list and the busy flag on each
 * composition, so any change the caller makes to either redraws the row. Each row shows an avatar,
 * a bold title, a one-line preview with presence, and a check mark.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.DialogDto
import im.qilin.app.data.MessageActions
import im.qilin.app.ui.theme.textPrimary
import im.qilin.xmpp.PeerPresence
import im.qilin.xmpp.PresenceBook

// One selectable dialog row in the forward picker list.
internal class ForwardPickerItem(
    private val items: List<DialogDto>,
    private val pickedDelegate: MutableState<List<String>>,
    private val busyDelegate: MutableState<Boolean>,
    private val presence: Map<String, PeerPresence>,
) {
    /**
     * The index must be within the bounds of items, or the lookup below throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // Membership is by id, so the row's tint and check mark follow the shared list rather than
        // any local state.
        val checked = it.id in pickedDelegate.value
        // Taps are ignored while the busy flag is set. A tap writes a new list instead of changing
        // the old one: with ["a"] picked, tapping "b" gives ["a","b"], and tapping "a" then gives
        // ["b"].
        Row(modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (checked) Color(0x0A000000) else Color.Transparent)
            .clickable(enabled = !busyDelegate.value, onClick = {
                val ret = if (checked) pickedDelegate.value - it.id else pickedDelegate.value + it.id
                pickedDelegate.value = ret
            })
            .padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically, content = {
            DialogAvatarSmall(it, size = 42)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = it.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Presence is looked up by the peer, or by the dialog id when the peer is blank.
                // The key is passed through PresenceBook.bare first, and the lookup may return
                // null when no entry matches.
                Text(text = MessageActions.targetPreview(it, PresenceBook.format(presence[PresenceBook.bare(it.peer.ifBlank { it.id })])), color = Color(0xFF8E8E93), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            FwdCheck(checked = checked)
        })
    }
}
