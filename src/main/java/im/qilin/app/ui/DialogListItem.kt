/*
 * Renders one dialog row from a DialogDto. The title, avatar seed, kind icon, plan badge, list
 * time and preview all come from DialogList helpers, and peer names and avatars come from
 * PeerNames. Tapping anywhere on the row calls onOpenChat, and the presence dot depends only on
 * the PeerPresence passed in.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.DialogDto
import im.qilin.app.data.DialogList
import im.qilin.app.data.PeerNames
import im.qilin.app.ui.theme.UnreadBadgeGreen
import im.qilin.app.ui.theme.UnreadBadgeMuted
import im.qilin.xmpp.PeerPresence

/**
 * One row of the dialog list (and of the search results): avatar with a presence dot for online
 * peers, the resolved title with its kind icon and VIP badge, the list time, the preview line and
 * the unread count (green, gray when muted).
 */
@Composable
fun DialogListItem(
    dto: DialogDto,
    peers: PeerNames,
    online: PeerPresence?,
    onOpenChat: () -> Unit,
) {
    val title = DialogList.displayTitle(dto, peers)
    // The dialog's own avatar wins. Only a non-system one-to-one dialog (kind "chat") falls back
    // to the peer's resolved avatar, and every other blank case passes an empty string.
    val avatar = dto.avatar.ifBlank { if (dto.kind == "chat" && !dto.system) peers.resolveAvatar(dto.peer) else "" }
    // Kinds other than group, channel and chatroom map to null, meaning no kind icon is passed on.
    val kindIcon = when (DialogList.typeIconKind(dto)) {
        "group" -> R.drawable.ic_dialog_group
        "channel" -> R.drawable.ic_dialog_channel
        "chatroom" -> R.drawable.ic_dialog_chatroom
        else -> null
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onOpenChat)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null presence, or one whose online flag is not true, counts as offline for the dot.
        PresenceAvatar(title, DialogList.avatarSeed(dto), avatar, 52.dp, 20.sp, 14.dp, online?.online == true)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KindTitle(kindIcon, title, WebColors.ink, 16.sp)
                PlanBadge(DialogList.vipPlanOf(dto))
                if (dto.muted) {
                    Icon(
                        Icons.AutoMirrored.Outlined.VolumeOff,
                        contentDescription = null,
                        tint = WebColors.hint,
                        modifier = Modifier.padding(start = 4.dp).size(14.dp),
                    )
                }
                // The weighted spacer pushes the list time to the row's right edge whatever the
                // width of the title and badges.
                Spacer(Modifier.weight(1f))
                Text(DialogList.formatListTime(dto.lastAt), color = WebColors.hint, fontSize = 12.sp, maxLines = 1)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The preview takes the leftover width and is cut to one ellipsized line, which
                // leaves room for the unread badge at the end.
                Text(
                    DialogList.preview(dto, peers),
                    modifier = Modifier.weight(1f),
                    color = WebColors.hint,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Zero or negative counts show no badge.
                if (dto.unread > 0) {
                    // The 20 dp minimum width, 20 dp height and 10 dp corners make a circle for
                    // one digit and a pill for wider counts.
                    Box(
                        Modifier
                            .padding(start = 6.dp)
                            .defaultMinSize(minWidth = 20.dp)
                            .height(20.dp)
                            .background(if (dto.muted) UnreadBadgeMuted else UnreadBadgeGreen, RoundedCornerShape(10.dp))
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts over 99 collapse to "99+", so 100 and 250 both read 99+.
                        Text(if (dto.unread > 99) "99+" else dto.unread.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
