/*
 * Renders one row of a comment list, picked by index from a shared list of timeline entries, as a
 * lazy-list item. Date separators draw nothing and notices draw their text. Bubble entries hand
 * their message, album and layout flags to CommentBubble, together with the media-loading
 * functions and callbacks held in the constructor. The itemScope parameter is accepted but not
 * used.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.MediaFetch
import java.io.File

/**
 * The lambdas and the token are passed through unchanged to each CommentBubble. Only displayName,
 * avatarUrl and onPlayMedia are applied to a message here.
 */
private class ChannelCommentItemContent(
    private val items: List<Any?>,
    private val displayName: (ChatMessageDto) -> String,
    private val avatarUrl: (ChatMessageDto) -> String?,
    private val authToken: String,
    private val mediaUrl: (String) -> String,
    private val resolveCached: suspend (String) -> File,
    private val peekCached: (String) -> File?,
    private val fetchMedia: suspend (String, (Float) -> Unit, () -> Boolean) -> MediaFetch,
    private val onOpenMedia: (List<LightboxItem>, Int) -> Unit,
    private val onDownloadFile: (ChatMessageDto) -> Unit,
    private val onPlayMedia: (ChatMessageDto) -> Unit,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Because items is typed List<Any?>, this cast throws ClassCastException if the entry at
        // index is not a TimelineItem. An index outside the list throws as well.
        val item = items.get(index) as TimelineItem
        when (item) {
            is TimelineItem.DateSep -> Unit
            is TimelineItem.Notice -> {
                // Unlike the day notice, this notice is drawn without dateSep = true.
                TimelineNotice(item.msg.text)
            }
            is TimelineItem.Bubble -> {
                val bubble = item
                val msg = bubble.msg
                val album = bubble.album
                val role = bubble.role
                val topGapDp = bubble.topGapDp
                val showName = bubble.showName
                val showAvatar = bubble.showAvatar
                val avatarPlaceholder = bubble.avatarPlaceholder
                // The name and avatar are computed again each time this composable runs, from the
                // message through the supplied lambdas.
                val name = displayName(bubble.msg)
                val avatar = avatarUrl(bubble.msg)
                // Unlike the channel post, this call does not set isRoot. The role, gap and
                // name/avatar flags come from the timeline entry.
                CommentBubble(
                    msg = msg,
                    album = album,
                    authToken = authToken,
                    mediaUrl = mediaUrl,
                    resolveCached = resolveCached,
                    peekCached = peekCached,
                    fetchMedia = fetchMedia,
                    displayName = name,
                    avatarUrl = avatar,
                    onOpenMedia = onOpenMedia,
                    onDownloadFile = onDownloadFile,
                    onPlayMedia = { onPlayMedia(bubble.msg) },
                    role = role,
                    topGapDp = topGapDp,
                    showName = showName,
                    showAvatar = showAvatar,
                    avatarPlaceholder = avatarPlaceholder,
                )
            }
        }
    }
}
