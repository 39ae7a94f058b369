/*
 * Draws a thread bubble by passing everything to MessageBubbleRow, with selection switched off and
 * retry, reactions, link previews, polls, long press and click given empty handlers. The root post
 * differs from comments in three ways: it always spreads to full width, it never shows a name,
 * avatar or avatar placeholder, and it is drawn in channel style rather than group style.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.MediaFetch
import java.io.File

/**
 * Whether comment bubbles spread over the full row width (the channel post at the top of its
 * comments) instead of shrinking to their content.
 */
val CommentSpread = compositionLocalOf { false }

/**
 * One bubble of a channel comment thread: the post itself ([isRoot], drawn like a channel post)
 * or a comment with the sender's name and avatar. Media opens the lightbox on the album's items,
 * files download, voice and music play through [onPlayMedia].
 */
@Composable
fun CommentBubble(
    msg: ChatMessageDto,
    album: List<ChatMessageDto>,
    authToken: String,
    mediaUrl: (String) -> String,
    resolveCached: suspend (String) -> File?,
    peekCached: (String) -> File?,
    fetchMedia: suspend (String, (Float) -> Unit, () -> Boolean) -> MediaFetch,
    displayName: String,
    avatarUrl: String?,
    onOpenMedia: (List<LightboxItem>, Int) -> Unit,
    onDownloadFile: (ChatMessageDto) -> Unit,
    onPlayMedia: () -> Unit,
    isRoot: Boolean = false,
    role: ClusterRole = ClusterRole.Alone,
    topGapDp: Int = 6,
    showName: Boolean = true,
    showAvatar: Boolean = true,
    avatarPlaceholder: Boolean = false,
) {
    // Spread comes either from an enclosing CommentSpread provider or from this bubble being the
    // root, so the root spreads even where the local is still false.
    val spread = CommentSpread.current || isRoot
    // Without spread the Box adds no width constraint and wraps whatever width the bubble row
    // takes.
    Box(if (spread) Modifier.fillMaxWidth() else Modifier) {
        // Media ids are looked up in the album, or in this message alone when the album is empty.
        // Unknown ids and members without a lightbox item are dropped, and the start index is
        // clamped to what remains. Example: with album [a,b,c], ids [a,x,c] and start 2, x is
        // dropped, giving [a,c], and 2 is clamped to 1. If nothing is left, onOpenMedia is not
        // called.
        MessageBubbleRow(
            msg = msg,
            album = album,
            role = role,
            topGapDp = topGapDp,
            showName = showName && !isRoot,
            showAvatar = showAvatar && !isRoot,
            avatarPlaceholder = avatarPlaceholder && !isRoot,
            selected = false,
            selecting = false,
            authToken = authToken,
            onRetry = {},
            onReact = { _, _ -> },
            onLoadLinkPreview = {},
            onVotePoll = { _, _ -> },
            senderName = displayName,
            senderAvatar = avatarUrl,
            forwardName = "",
            groupish = !isRoot,
            onLongPress = {},
            onClick = {},
            onOpenMedia = { ids, start ->
                // Ids come from the album (or the message alone); items without media are dropped.
                val members = album.ifEmpty { listOf(msg) }
                val items = ids.mapNotNull { id -> members.firstOrNull { it.id == id }?.toLightboxItem() }
                if (items.isNotEmpty()) onOpenMedia(items, start.coerceIn(0, items.lastIndex))
            },
            onFileClick = onDownloadFile,
            isChannel = isRoot,
            mediaUrl = mediaUrl,
            onToggleMedia = { onPlayMedia() },
        )
    }
}
