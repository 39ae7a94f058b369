package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository

/** Load a page of comments on [post], skipping the first [skip]. */
internal suspend fun ChatViewModel.loadOlderCommentsPage(
    post: ChatMessageDto,
    skip: Int,
): Result<ChatRepository.CommentPage> =
    chat.loadPostComments(dialogId, post.id, skip)
