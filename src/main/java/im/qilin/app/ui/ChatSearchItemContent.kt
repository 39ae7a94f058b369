/*
 * Renders one tappable search result row for the message at the given index. The sender name is
 * resolved with a fixed fallback and shown with an avatar, the name, an optional time and the
 * message text highlighted against the query. The caller supplies the list, the query and three
 * lambdas, and a tap hands the message to onPick.
 */
package im.qilin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.DialogList

/**
 * Items, lambdas and query are fixed per instance; invoke needs an index inside items, or the
 * lookup throws IndexOutOfBoundsException.
 */
internal class ChatSearchItemContent(
    private val items: List<ChatMessageDto>,
    private val resolveName: (ChatMessageDto) -> String,
    private val onPick: (ChatMessageDto) -> Unit,
    private val resolveAvatar: (ChatMessageDto) -> String?,
    private val query: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val dto = items[index]
            // A blank resolved name falls back to one of two fixed labels, chosen by whether the
            // message is the user's own, so avatar and title never get blank text.
            val name =
                resolveName(dto).ifBlank {
                    if (dto.mine) {
                        "我"
                    } else {
                        "对方"
                    }
                }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = remember(onPick, dto) { ChatSearchPickAction(onPick, dto) })
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QilinAvatar(
                    name = name,
                    jid = dto.fromId.ifBlank { name },
                    avatarUrl = resolveAvatar(dto).orEmpty(),
                    size = 40.dp,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.width(10.dp))
                // The text column takes all width left after the avatar and spacer, and the name
                // takes what the time leaves, ellipsizing when too long.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = name,
                            color = Color(0xFF222222),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        val time = DialogList.formatListTime(dto.createdAt)
                        // The time and its spacer are drawn only when the formatted time is not
                        // blank.
                        if (time.isNotBlank()) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = time,
                                color = Color(0xFF8D96A3),
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                    }
                    // The message text is highlighted against the query and clipped to one line.
                    Text(
                        text = dto.text.highlightSearchSnippet(query),
                        color = Color(0xFF8D96A3),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
    }
}
