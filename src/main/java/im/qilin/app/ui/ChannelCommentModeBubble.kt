/*
 * Draws the channel post that a comment thread belongs to as a single lazy-list item. It uses
 * CommentBubble with isRoot = true and uses shownAlbum as the album. It holds the same media
 * resolvers and callbacks as the per-comment renderer, but no role, gap or avatar flags. The
 * itemScope parameter is not used.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.MediaFetch
import java.io.File

private class ChannelCommentModeBubble(
    private val bubble: ChatMessageDto,
    private val shownAlbum: List<ChatMessageDto>,
    private val authToken: String,
    private val mediaUrl: (String) -> String,
    private val resolveCached: suspend (String) -> File,
    private val peekCached: (String) -> File?,
    private val fetchMedia: suspend (String, (Float) -> Unit, () -> Boolean) -> MediaFetch,
    private val displayName: (ChatMessageDto) -> String,
    private val avatarUrl: (ChatMessageDto) -> String?,
    private val onOpenMedia: (List<LightboxItem>, Int) -> Unit,
    private val onDownloadFile: (ChatMessageDto) -> Unit,
    private val onPlayMedia: (ChatMessageDto) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Both lookups run again on each composition of this item, so a changed name or avatar is
        // picked up.
        val name = displayName(bubble)
        val avatar = avatarUrl(bubble)
        // The channel post itself, shown above its comments.
        CommentBubble(
            msg = bubble,
            album = shownAlbum,
            authToken = authToken,
            mediaUrl = mediaUrl,
            resolveCached = resolveCached,
            peekCached = peekCached,
            fetchMedia = fetchMedia,
            displayName = name,
            avatarUrl = avatar,
            onOpenMedia = onOpenMedia,
            onDownloadFile = onDownloadFile,
            onPlayMedia = { onPlayMedia(bubble) },
            isRoot = true,
        )
    }
}
