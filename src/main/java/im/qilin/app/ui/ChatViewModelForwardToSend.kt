/*
 * Forwards the given messages, preceded by an optional note, to each target dialog in turn.
 * Success is reported through the shared BooleanRef, which is only ever cleared, so one failure
 * anywhere leaves it false.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.DialogDto

import kotlin.jvm.internal.Ref

internal suspend fun ChatViewModel.forwardToSend(
    targets: List<DialogDto>,
    ok: Ref.BooleanRef,
    note: String,
    msgs: List<ChatMessageDto>,
) {
    for (d in targets) {
        // Chatroom targets must first be confirmed postable; otherwise the target is skipped and
        // the flag cleared.
        if (d.kind == "chatroom") {
            val posted = chat.awaitChatroomPosting(d.id)
            if (!posted) {
                ok.element = false
                continue
            }
        }
        if (note.isNotBlank()) {
            val r = chat.sendTextPreferXmpp(d.id, d.peer, note, d.kind)
            // Combining with the existing value keeps an earlier failure from being overwritten by
            // a later success.
            ok.element = r is ChatRepository.SendResult.Ok && ok.element
        }
        for (src in msgs) {
            val ref = forwardRefOf(src)
            when {
                // Media is resent by passing reuseObjectId with an empty byte array, so no file
                // content is read here.
                src.fileId.isNotBlank() && src.mediaKind in setOf("image", "video", "voice", "audio", "file") -> {
                    val mime = src.mime.ifBlank { "application/octet-stream" }
                    val fileName = src.fileName.ifBlank { src.mediaKind }
                    // Non-integer pieces of the comma-separated waveform are dropped, so "3,x,5"
                    // gives [3, 5].
                    val waveform =
                        src.waveform
                            .split(',')
                            .mapNotNull { it.toIntOrNull() }
                    val cap = src.caption.ifBlank { src.text }
                    val r =
                        chat.sendMedia(dialogId = d.id, peerJid = d.peer, dialogKind = d.kind, mediaKind = src.mediaKind, bytes = ByteArray(0), mime = mime, name = fileName, durationMs = src.durationMs, waveform = waveform, reply = null, forward = ref, groupId = src.groupId, groupIndex = src.groupIndex, groupCount = src.groupCount, reuseObjectId = src.fileId, thumbObjectId = src.thumbObjectId, sizeHint = src.size, width = src.width, height = src.height, caption = cap, title = src.title, artist = src.artist)
                    ok.element = r is ChatRepository.SendResult.Ok && ok.element
                }
                // Messages matching neither branch, such as blank text without a media file, are
                // skipped without touching the flag.
                src.text.isNotBlank() -> {
                    val r = chat.sendTextPreferXmpp(d.id, d.peer, src.text, d.kind, forward = ref)
                    ok.element = r is ChatRepository.SendResult.Ok && ok.element
                }
            }
        }
    }
}
