package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.FriendRequestDto

// ─── Social-screen shared components ─────────────────────────────────────────

@Composable
private fun TopbarIconButton(
    image: ImageVector, contentDescription: String, onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(WebColors.slate100, CircleShape)
            .qilinClickable(role = Role.Button, contentDescription = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The clickable Box already carries the description, so a null here keeps the icon from
        // being announced as a separate element.
        Icon(image, contentDescription = null, tint = WebColors.ink, modifier = Modifier.size(20.dp))
    }
}

// Centered hint text shown when a request list is empty.
@Composable
private fun RequestsEmpty(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 14.dp),
        color = WebColors.hint,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )
}

/**
 * One request entry: avatar, bold name and a one-line subtitle, with optional trailing content and
 * a divider below.
 */
@Composable
private fun RequestRow(
    request: FriendRequestDto,
    subtitle: String,
    lastRow: Boolean,
    avatarBase: String,
    onClick: (() -> Unit)?,
    trailing: (@Composable () -> Unit)? = null
) {
    Column {
        // A row without an `onClick` is rendered read-only, without a clickable modifier.
        Row(
            modifier = Modifier.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                    .padding(start = 0.dp, top = 9.dp, end = 8.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                QilinAvatar(
                    name = request.name,
                    jid = request.jid.ifBlank { request.id },
                    avatarUrl = avatarBase
                )
                Spacer(Modifier.width(10.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Name and subtitle are each capped at one line so every row keeps the same
                    // height.
                    Text(
                        request.name,
                        color = WebColors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp,
                        maxLines = 1
                    )
                    Text(
                        subtitle,
                        color = WebColors.hint,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        maxLines = 1
                    )
                }
            }
            // The trailing content sits outside the clickable row, so taps on it never fire the
            // row's onClick.
            trailing?.invoke()
        }
        // 1dp divider, indented past the avatar; omitted after the last row.
        if (!lastRow) {
            Box(
                Modifier
                    .padding(start = 58.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(WebColors.rowLine)
            )
        }
    }
}
