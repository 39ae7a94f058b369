/*
 * Uploads one part of a media album as a comment on a channel post, passing the part's bytes,
 * type, size and thumbnail to the repository.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository
import im.qilin.app.ui.ChatViewModel.AlbumPart

internal suspend fun ChatViewModel.sendCommentPartsResult(
    post: ChatMessageDto,
    index: Int,
    caption: String,
    part: AlbumPart,
    gid: String,
    parts: List<AlbumPart>,
): Result<ChatRepository.CommentSent> {
    // Only the first part (index 0) carries the caption. A blank gid sends the part ungrouped with
    // groupIndex -1 and groupCount 0; for example, gid "g1" at index 2 of 3 parts gives groupIndex
    // 2 and groupCount 3.
    return chat.sendChannelCommentMedia(
        channelId = dialogId,
        postId = post.id,
        text = if (index == 0) caption else "",
        mediaKind = part.mediaKind,
        bytes = part.bytes,
        mime = part.mime,
        name = part.name,
        width = part.width,
        height = part.height,
        groupId = gid, groupIndex = if (gid.isNotBlank()) index else -1,
        groupCount = if (gid.isNotBlank()) parts.size else 0,
        thumbJpeg = part.thumbJpeg,
    )
}
