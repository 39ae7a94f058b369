/*
 * Posts a plain-text comment under a channel post, using this dialog's id as the channel id.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository

internal suspend fun ChatViewModel.sendCommentSent(
    post: ChatMessageDto,
    body: String,
): Result<ChatRepository.CommentSent> = chat.sendChannelComment(dialogId, post.id, body)
