package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import im.qilin.xmpp.WireExtras
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatRepository(
    internal val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime? = null,
    /** OMEMO 加解密；聊天室消息走明文，不需要 */
    private val omemo: OmemoService? = null,
) {
    /**
     * 发送媒体消息：上传或复用对象 -> 非群聊时 OMEMO 加密 payload 作为 body -> 附件属性进 extensions -> 投递。
     * - 成功：[SendResult.Ok]；
     * - 失败：[SendResult.Err]。
     */
    suspend fun sendMedia(
        dialogId: String, peerJid: String, dialogKind: String,
        mediaKind: String, bytes: ByteArray, mime: String, name: String, durationMs: Long,
        waveform: List<Int>?, reply: ReplyRef?, forward: ForwardRef?,
        groupId: String? = null, groupIndex: Int = 0, groupCount: Int = 0,
        /** 非空：复用已有服务端对象；发往聊天室时改为读取本地缓存的原件重新上传。 */
        reuseObjectId: String = "",
        /** 非空：复用发送者侧缩略图对象。 */
        thumbObjectId: String = "",
        /** 客户端已知的原件分辨率。 */
        width: Int = 0,
        height: Int = 0,
        caption: String? = null, title: String? = null, artist: String? = null,
        sizeHint: Long = 0L,
        thumbJpeg: ByteArray? = null,
    ): SendResult = withContext(Dispatchers.IO) {
        val sess = store.session ?: return@withContext SendResult.Err(401, "未登录")
        // dialogKind 为空时回退到本地缓存的会话类型
        val kind = dialogKind.ifBlank { local?.getDialog(sess.jid, dialogId)?.kind.orEmpty() }
        // Storage-pool dialogs are handled entirely by sendLocalPoolMedia and never reach XMPP;
        // the voice block applies only on this path.
        StoragePoolOps.uploadChatId(kind, dialogId)?.let { cid ->
            val isChannel = kind == "channel"
            if (StoragePoolOps.voiceBlocked(kind, dialogId) && mediaKind == "voice")
                return@withContext SendResult.Err(0, "当前不能发语音")
            return@withContext sendLocalPoolMedia(
                sess, dialogId, cid, isChannel, mediaKind, bytes, mime, name, durationMs,
                waveform, reply, forward, groupId, groupIndex, groupCount,
                reuseObjectId, thumbObjectId, width, height,
                caption, title, artist, sizeHint, thumbJpeg,
            )
        }
        val peer = if (peerJid.isNotBlank()) peerJid else resolvePeerJid(dialogId)
        val to = XmppAddresses.resolveSendTo(dialogId, kind, peer)
        if (to.isBlank()) return@withContext SendResult.Err(0, "缺少对方地址，无法发送")
        val isGroup = XmppAddresses.isGroup(dialogId, kind, to)
        val rt = runtime ?: return@withContext SendResult.Err(0, "消息通道未连接，请检查网络后重试")
        val connected = rt.xmpp()?.connection()?.isAuthenticated == true
        // Wait for reconnect only when not already authenticated; fail if the channel does not
        // come back online.
        if (!connected && !rt.awaitOnline())
            return@withContext SendResult.Err(0, "消息通道未连接，请检查网络后重试")
        // Fetch the client again after waiting, because the reconnect may have replaced it.
        val client = rt.xmpp() ?: return@withContext SendResult.Err(0, "消息通道未连接，请稍后重试")
        // Room sends require that room to be the active one and the current role to allow posting;
        // otherwise 403 is returned before any upload.
        if (ChatroomWire.isRoomJid(to) &&
            (rt.activeChatroom != to || !ChatroomWire.canPost(client.chatroomRole(to)))
        ) return@withContext SendResult.Err(403, "当前无法在聊天室发言")
        // A reused object is not sent to a room as-is; the cached original is uploaded again to
        // the room's address.
        val reuseChatroom = ChatroomWire.isRoomJid(to) && reuseObjectId.isNotBlank()
        // 聊天室复用对象时读取本地缓存的原件字节重新上传
        val sendBytes = if (reuseChatroom) {
            ensureMediaCached(reuseObjectId)?.runCatching { readBytes() }?.getOrNull()
                ?: return@withContext SendResult.Err(404, "附件已过期或无法下载")
        } else bytes
        // Reuse skips the upload only outside rooms; every other case uploads sendBytes to the
        // target address.
        val objectId = if (reuseObjectId.isNotBlank() && !reuseChatroom) reuseObjectId else
            uploadObject(sess.token, to, sendBytes, mime, name, durationMs)
                .getOrElse { return@withContext SendResult.Err(0, it.message ?: "上传失败") }
        // For room reuse the cached thumbnail bytes are re-uploaded; if they cannot be read, null
        // is passed instead of failing.
        val thumbId = resolveThumb(
            sess.token, to, objectId, mediaKind, mime,
            if (reuseChatroom) "" else thumbObjectId,
            if (reuseChatroom && thumbObjectId.isNotBlank())
                ensureMediaCached(thumbObjectId)?.runCatching { readBytes() }?.getOrNull()
            else thumbJpeg,
            reuseSlot = reuseObjectId.isNotBlank() && !reuseChatroom,
        ).getOrElse { return@withContext SendResult.Err(0, it.message ?: "缩略图生成失败") }
        val media = MediaWire.Media(
            mediaKind, objectId, name, mime,
            // 字节为空时使用调用方给出的大小
            size = if (sendBytes.isNotEmpty()) sendBytes.size.toLong() else sizeHint,
            thumbId = thumbId, durationSec = durationMs, width = width, height = height,
            waveform = waveform, caption = caption, title = title, artist = artist,
            groupId = groupId, groupIndex = groupIndex, groupCount = groupCount,
        )
        val body: String
        // Room messages carry plain wire text; direct messages carry an OMEMO payload that also
        // embeds reply and forward.
        if (isGroup) {
            body = MediaWire.wireText(media)
        } else {
            val oe = omemo ?: return@withContext SendResult.Err(0, "本机加密未就绪")
            try {
                body = oe.encryptPayload(to, MediaWire.payload(media, reply, forward), client.connection())
            } catch (e: Exception) {
                return@withContext SendResult.Err(0, e.message ?: "加密失败")
            }
        }
        val pairs = MediaWire.fileAttrs(media)
        val extras = WireExtras(reply = reply, forward = forward, fileAttrs = pairs)
        val originId = (if (isGroup)
            client.sendGroupChat(to, body, sess.jid.substringBefore("@"), extras)
        else client.sendChat(to, body, extras))
            .getOrElse { return@withContext SendResult.Err(0, it.message ?: "XMPP 发送失败") }
        recordHistory(originId, to, body, encrypted = !isGroup)
        val out = MediaWire.toDto(
            ChatMessageDto(
                id = originId, dialogId = dialogId, senderUserId = sess.userId,
                senderName = sess.displayName, content = "",
                createdAt = Instant.now().toString(), isMine = true,
                replyId = reply?.id ?: "", replyJid = reply?.jid ?: "",
                replyName = reply?.name ?: "", replySnippet = reply?.body ?: "",
                forwardId = forward?.jid ?: "", forwardName = forward?.name ?: "",
            ), media,
        )
        // Local save and preview happen only after a successful send, so the preview is marked as
        // delivered.
        local?.saveMessage(sess.jid, out, originId)
        local?.applyIncomingPreview(
            sess.jid, dialogId, MessageWire.previewText(out), out.createdAt,
            sess.displayName, mutedFromMarker = true,
            visibleOnWire = true, deliveredAck = true, originId = originId,
        )
        SendResult.Ok(out)
    }
}
