package im.qilin.app.ui

import im.qilin.app.data.ChatRepository
import im.qilin.xmpp.ReplyRef

// Sends one part of an album; only the first part carries the caption and the reply.
// With a blank group id the part is sent without album index and count.
internal suspend fun sendAlbumPartResult(
    model: ChatViewModel, pick: ChatViewModel.AlbumPart, idx: Int, caption: String, reply: ReplyRef?,
    gid: String, parts: List<ChatViewModel.AlbumPart>, peer: String
): ChatRepository.SendResult =
    model.chat.sendMedia(
        model.dialogId, peer, model._state.value.kind, pick.mediaKind, pick.bytes, pick.mime, pick.name,
        durationMs = 0L, waveform = null, forward = null,
        caption = if (idx == 0) caption else "", width = pick.width, height = pick.height,
        reply = if (idx == 0) reply else null,
        groupId = gid,
        groupIndex = if (gid.isBlank()) -1 else idx,
        groupCount = if (gid.isBlank()) 0 else parts.size,
        thumbJpeg = pick.thumbJpeg,
    )
