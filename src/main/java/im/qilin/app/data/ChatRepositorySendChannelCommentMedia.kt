package im.qilin.app.data

private suspend fun sendChannelCommentMedia(
    mediaKind: String,
    repository: ChatRepository,
    channelId: String,
    bytes: ByteArray,
    mime: String,
    fileName: String,
    thumb: ByteArray,
    text: String,
    previewW: Int,
    previewH: Int,
    mediaGroupId: String,
    mediaGroupIndex: Int,
    mediaGroupCount: Int,
    replyToId: String
): Result<ChatRepository.CommentSent> {
    // 评论不支持语音。
    if (mediaKind == "voice") return Result.failure(Exception("评论不支持语音"))
    val session = repository.store.getSession() ?: return Result.failure(Exception("未登录"))
    // The upload targets the storage-pool chat id mapped for this channel, or the channel id if
    // none is mapped.
    val uploadChatIdValue = StoragePoolOps.uploadChatId("channel", channelId) ?: channelId
    // An upload or thumbnail failure returns early, so no comment is posted.
    val fileId = repository.uploadObject(session.token, uploadChatIdValue, bytes, mime, fileName, totalSize = 0L)
        .getOrElse { return Result.failure(it) }
    val thumbRef = repository.resolveThumb(
        session.token,
        uploadChatIdValue,
        fileId,
        mediaKind,
        mime,
        "",
        thumb,
        allowInlineThumb = false
    ).getOrElse { return Result.failure(it) }
    // Size is taken from the bytes sent, even though the upload was given totalSize 0. The caption
    // inside the media is trimmed and capped at 1024 chars, while the comment text is only
    // trimmed.
    val media = MediaWire.Media(
        kind = mediaKind,
        fileId = fileId,
        fileName = fileName,
        mime = mime,
        size = bytes.size.toLong(),
        thumbId = thumbRef,
        width = previewW,
        height = previewH,
        text = text.trim().take(1024),
        mediaGroupId = mediaGroupId,
        mediaGroupIndex = mediaGroupIndex,
        mediaGroupCount = mediaGroupCount
    )
    return repository.postChannelComment(channelId, replyToId, text.trim(), repository.channelPostMedia(media))
}
