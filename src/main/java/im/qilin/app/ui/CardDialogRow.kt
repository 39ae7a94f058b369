/*
 * Lays out a list row with an avatar, a presence dot, a bold title with an optional kind icon and
 * plan badge, and a one-line subtitle. Only the inner weighted row is clickable, so the trailing
 * slot keeps its own touches. Under every row except the last sits a thin divider, indented past
 * the avatar. PresenceAvatar and KindTitle are shared pieces that other list rows can reuse.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contact-style row inside a ListCard: avatar (with a presence dot when [online]), bold [name]
 * with an optional [kindIcon] and VIP badge, and the [sub] line in [statusColor]. A [deleted]
 * account shows a plain glyph avatar. [trailing] sits outside the tappable area; a divider follows
 * unless [last].
 */
@Composable
fun CardDialogRow(
    name: String,
    sub: String = "",
    seed: String = "",
    avatar: String = "",
    planKey: String = "",
    online: Boolean = false,
    statusColor: Color = WebColors.hint,
    deleted: Boolean = false,
    kindIcon: Int? = null,
    last: Boolean = false,
    token: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The clip rounds the click ripple; the padding has no start inset, so the avatar sits
            // flush with the card's content edge.
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                    .padding(top = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A deleted account gets an empty avatar URL and never a presence dot, whatever
                // online says.
                PresenceAvatar(name, seed, if (deleted) "" else avatar, 44.dp, 17.sp, 12.dp, online && !deleted, token)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KindTitle(kindIcon, name, if (deleted) WebColors.hint else WebColors.ink, 15.sp)
                        if (!deleted) PlanBadge(planKey)
                    }
                    if (sub.isNotBlank()) {
                        Text(sub, color = statusColor, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            trailing?.invoke()
        }
        // The 54dp start inset equals the 44dp avatar plus the 10dp spacer, so the divider lines
        // up with the text column.
        if (!last) {
            Box(
                Modifier
                    .padding(start = 54.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(WebColors.rowLine)
            )
        }
    }
}

/** An avatar with the presence dot of an online peer, as the list rows show it. */
@Composable
internal fun PresenceAvatar(name: String, seed: String, avatar: String, size: Dp, fontSize: TextUnit, dot: Dp, online: Boolean, token: String? = null) {
    // The dot is stacked in one modifier chain: a white circle, 2dp of padding, then the presence
    // colour inside, which gives a white ring.
    Box {
        QilinAvatar(name = name, jid = seed, avatarUrl = avatar, size = size, fontSize = fontSize, token = token)
        if (online) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(dot)
                    .background(Color.White, CircleShape)
                    .padding(2.dp)
                    .background(WebColors.presence, CircleShape)
            )
        }
    }
}

/** A row's bold one-line title, after the icon of its kind (group, channel, chatroom) when it has one. */
@Composable
internal fun RowScope.KindTitle(kindIcon: Int?, title: String, color: Color, fontSize: TextUnit) {
    // With no icon the title starts flush; otherwise a 16dp icon and a 4dp gap come first.
    if (kindIcon != null) {
        Icon(painterResource(kindIcon), contentDescription = null, tint = WebColors.ink, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
    }
    // A non-filling weight lets a long title shrink and ellipsize while a short one leaves room
    // for whatever follows in the row, such as the plan badge.
    Text(
        title,
        modifier = Modifier.weight(1f, fill = false),
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
