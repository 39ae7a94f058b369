package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the ChatRepository class. It holds the code that
// builds and stores a media message, either as a direct message or as a channel
// post, and that writes a JSON description of the media for channel posts.
// Members declared elsewhere in the class that this part uses:
//   uploadObject(token, peer, bytes, mime, name, durationMs, ...): Result<String>
//   resolveThumb(token, peer, objectId, mediaKind, mime, given, jpeg, skip): Result<String>
//   sealed class SendResult
class ChatRepository(
    @PublishedApi internal val api: ApiClient,
    private val local: LocalStore? = null,
) {

    /**
     * Sends one media item. Direct messages are built and stored only locally, while channel posts
     * are created through the API and stored from the server's reply. Every failure returns
     * SendResult.Err instead of throwing.
     */
    private suspend fun sendLocalPoolMedia(
        session: AccountSession,
        dialogId: String,
        chatId: String,
        channel: Boolean,
        mediaKind: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        durationMs: Long,
        waveform: List<Int>,
        reply: ReplyRef?,
        forward: ForwardRef?,
        groupId: String,
        groupIndex: Int,
        groupCount: Int,
        reuseObjectId: String,
        thumbObjectId: String?,
        width: Int,
        height: Int,
        caption: String,
        title: String,
        artist: String,
        sizeHint: Long,
        thumbJpeg: ByteArray?,
    ): SendResult {
        // A blank chatId stops here, before anything is uploaded.
        if (chatId.isBlank()) {
            return SendResult.Err(0, if (channel) "缺少频道" else "无法保存")
        }

        val objectId = if (reuseObjectId.isNotBlank()) {
            reuseObjectId
        } else {
            uploadObject(session.token, chatId, bytes, mime, name, durationMs).getOrElse {
                return SendResult.Err(0, it.message ?: "上传失败")
            }
        }
        // The last argument is true only when an already uploaded object is reused.
        val thumbId = resolveThumb(session.token, chatId, objectId, mediaKind, mime, thumbObjectId, thumbJpeg, reuseObjectId.isNotBlank())
            .getOrElse { return SendResult.Err(0, it.message ?: "缩略图生成失败") }

        // When an object is reused, bytes may be empty, so size falls back to sizeHint. For
        // example, empty bytes with a sizeHint of 5000 gives a size of 5000.
        val media = MediaWire.Media(
            kind = mediaKind,
            id = objectId,
            name = name,
            mime = mime,
            size = if (bytes.isNotEmpty()) bytes.size.toLong() else sizeHint,
            thumbObjectId = thumbId,
            durationMs = durationMs,
            width = width,
            height = height,
            caption = caption,
            title = title,
            artist = artist,
            groupId = groupId,
            groupIndex = groupIndex,
            groupCount = groupCount,
            waveform = waveform,
        )

        if (!channel) {
            // The random client id is the message id and also the sync token for both local
            // writes.
            val clientId = UUID.randomUUID().toString()
            // Direct media without a dialog goes to the "saved" dialog.
            val targetDialogId = dialogId.ifBlank { "saved" }
            val msg = MediaWire.toDto(
                ChatMessageDto(
                    id = clientId,
                    dialogId = targetDialogId,
                    senderId = session.userId,
                    senderName = session.displayName,
                    body = "",
                    createdAt = java.time.Instant.now().toString(),
                    outgoing = true,
                    replyToId = reply?.id.orEmpty(),
                    replyToJid = reply?.jid.orEmpty(),
                    replyToName = reply?.name.orEmpty(),
                    replyToBody = reply?.body.orEmpty(),
                    forwardedFromJid = forward?.jid.orEmpty(),
                    forwardedFromName = forward?.name.orEmpty(),
                ),
                media,
            )
            local?.saveMessage(session.jid, msg, syncToken = clientId)
            local?.applyIncomingPreview(
                accountJid = session.jid,
                dialogId = targetDialogId,
                preview = MessageWire.previewText(msg),
                createdAt = msg.createdAt,
                actorName = session.displayName,
                incrementUnread = true,
                isGroup = true,
                userInChat = true,
                syncToken = clientId,
            )
            return SendResult.Ok(msg)
        }

        // The body uses the caption, then the name, then a fixed label. A blank caption with the
        // name "a.jpg" gives "a.jpg".
        val bodyText = caption.ifBlank { name }.ifBlank { "文件" }
        val payload = JSONObject()
            .put("body", bodyText)
            .put("media", channelPostMedia(media))
        // The dialog id is part of the URL path, so it is form-encoded. A space becomes "+".
        val encodedId = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
        // A thrown request error becomes status 0. A non-ok reply keeps the server status.
        val resp = runCatching {
            api.request("POST", "/v1/channels/$encodedId/posts", payload.toString(), session.token)
        }.getOrNull() ?: return SendResult.Err(0, "网络不可用")
        if (!resp.ok) return SendResult.Err(resp.status, JsonParsers.errorOf(resp.body, "发帖失败"))
        // An unparseable reply body is treated as empty JSON rather than as an error.
        val obj = runCatching { JSONObject(resp.body) }.getOrNull() ?: JSONObject()
        val msg = JsonParsers.parseChannelPost(obj, dialogId, session.userId)
            .copy(outgoing = true, forwardedFromJid = forward?.jid.orEmpty(), forwardedFromName = forward?.name.orEmpty())
        local?.saveMessage(session.jid, msg, syncToken = msg.id)
        local?.applyIncomingPreview(
            accountJid = session.jid,
            dialogId = dialogId,
            preview = MessageWire.previewText(msg),
            createdAt = msg.createdAt.ifBlank { java.time.Instant.now().toString() },
            actorName = session.displayName,
            incrementUnread = true,
            isGroup = true,
            userInChat = true,
            syncToken = msg.id,
        )
        return SendResult.Ok(msg)
    }

    /**
     * Zero, negative and blank optional fields are left out of the JSON.
     */
    @PublishedApi internal fun channelPostMedia(media: MediaWire.Media): JSONObject {
        val obj = JSONObject()
            .put("fileId", media.id)
            .put("fileName", media.name)
            .put("mime", media.mime)
            .put("mediaKind", media.kind)
            .put("size", media.size)
        if (media.thumbObjectId.isNotBlank()) obj.put("thumbObjectId", media.thumbObjectId)
        if (media.durationMs > 0) obj.put("durationMs", media.durationMs)
        if (media.width > 0) obj.put("width", media.width)
        if (media.height > 0) obj.put("height", media.height)
        // Only this channel JSON cuts the caption to 1024 UTF-16 chars.
        if (media.caption.isNotBlank()) obj.put("caption", media.caption.take(1024))
        if (media.title.isNotBlank()) obj.put("title", media.title)
        if (media.artist.isNotBlank()) obj.put("artist", media.artist)
        // Group position is sent only with a group id. An index of 0 is kept, but a count of 0 is
        // dropped.
        if (media.groupId.isNotBlank()) {
            obj.put("groupId", media.groupId)
            if (media.groupIndex >= 0) obj.put("groupIndex", media.groupIndex)
            if (media.groupCount > 0) obj.put("groupCount", media.groupCount)
        }
        if (media.waveform.isNotEmpty()) {
            val wf = JSONArray()
            media.waveform.forEach { wf.put(it) }
            obj.put("waveform", wf)
        }
        return obj
    }
}
