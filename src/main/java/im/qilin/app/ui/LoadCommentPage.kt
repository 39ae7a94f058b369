/*
 * Loads the comment page for a post in the current dialog and returns the repository's Result
 * unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository

internal suspend fun loadCommentPage(
    model: ChatViewModel,
    post: ChatMessageDto,
): Result<ChatRepository.CommentPage> = model.chat.loadPostComments(model.dialogId, post.id)
