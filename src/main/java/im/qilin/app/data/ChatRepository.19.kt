package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null,
    private val mediaCache: MediaCache? = null,
) {

    suspend fun resendFailed(dialogId: String, kind: String, peer: String, originId: String): SendResult {
        val session = store.session ?: return SendResult.Err(401, "未登录")
        val dto = local?.message(session.jid, originId) ?: return SendResult.Err(404, "消息不存在")
        if (!dto.mine || !dto.sendFailed) return SendResult.Err(400, "不是失败消息")
        // The failure flag is cleared before resending, and the same originId is passed on so the
        // resend keeps the message's identity.
        local?.setSendFailed(session.jid, originId, false)
        val reply = dto.replyToId.ifBlank { null }?.let {
            ReplyRef(it, dto.replyToJid, dto.replyToName, dto.replyToBody)
        }
        val forward = if (dto.forwardFromJid.isNotBlank() || dto.forwardFromName.isNotBlank())
            ForwardRef(dto.forwardFromJid, dto.forwardFromName) else null
        // A private invite link is not rebuilt as a card; only the text is resent.
        val link = if (dto.mediaKind == "link" && dto.linkUrl.isNotBlank() &&
            !MessageWire.isPrivateInviteUrl(dto.linkUrl)
        ) MessageWire.LinkCard(
            kind = dto.linkKind.ifBlank { "web" },
            url = dto.linkUrl,
            title = dto.title,
            about = dto.linkAbout,
            siteName = dto.linkSiteName,
            avatarUrl = dto.linkAvatar,
            channelId = dto.linkChannelId,
            groupId = dto.linkGroupId,
            inviteToken = dto.linkInviteToken,
            subscriberCount = dto.linkSubscriberCount,
            memberCount = dto.linkMemberCount,
            isPublic = dto.linkIsPublic,
        ) else null
        return sendTextPreferXmpp(dialogId, peer, dto.text, kind, reply, forward, originId, link)
    }

    private fun uploadObject(token: String, peer: String, bytes: ByteArray, mime: String, name: String, durationMs: Long,
                             role: String = "", visibility: String = "", parentId: String = ""): Result<String> {
        val body = JSONObject().put("size", bytes.size).put("mime", mime).put("name", name).put("chatId", peer).put("peer", peer)
        if (durationMs > 0) body.put("durationMs", durationMs)
        // Room peers always get a role, defaulting to "full" when none is given.
        if (role.isNotBlank() || ChatroomWire.isRoomJid(peer)) body.put("role", role.ifBlank { "full" })
        if (visibility.isNotBlank()) body.put("visibility", visibility)
        if (parentId.isNotBlank()) body.put("parentId", parentId)
        val r = runCatching { api.request("POST", "/v1/storage/slots", body.toString(), token) }.getOrNull()
            ?: return Result.failure(Exception("网络不可用"))
        // An unparsable body becomes an empty object, so the missing id leads to the failure
        // branch.
        val slot = runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
        if (!r.ok || slot.optString("id").isBlank())
            return Result.failure(Exception(slot.optString("message").ifBlank { slot.optString("error") }.ifBlank { "配额不足" }))
        val id = slot.optString("id")
        val publicPut = "/v1/storage/objects/" + java.net.URLEncoder.encode(id, "UTF-8") + "/bytes"
        val put = slot.optString("putUrl").ifBlank { publicPut }
        // 群聊：仅接受 chatroom 槽位的 putUrl，上传失败时不回退到公共地址。
        val roomSlot = ChatroomWire.isRoomJid(peer)
        // Only room uploads send the token with the PUT; direct-chat PUTs go without it.
        val authForPut = if (roomSlot) token else null
        if (roomSlot) {
            val slotPutUrl = slot.optString("putUrl")
            // A room upload is refused unless the slot comes from the chatroom pool with its own
            // putUrl.
            if (slot.optString("pool") != "chatroom" || slotPutUrl.isBlank()) {
                return Result.failure(Exception("聊天室上传地址无效"))
            }
        }
        // Any exception counts as status 0, which is treated as a failed upload.
        var putStatus = runCatching { api.putBytes(put, bytes, mime, authUrl = authForPut) }.getOrDefault(0)
        // Fall back to the public upload path only for direct chats, and only when the slot gave a
        // different putUrl, so the same address is never tried twice.
        if (!roomSlot && putStatus !in 200..299 && put != publicPut) {
            putStatus = runCatching { api.putBytes(publicPut, bytes, mime) }.getOrDefault(0)
        }
        if (putStatus !in 200..299) return Result.failure(Exception("上传失败"))
        // The bytes are cached only after a successful PUT, under the returned object id.
        mediaCache?.put(id, bytes)
        return Result.success(id)
    }

    /** 有客户端生成的 JPEG 缩略图时优先上传；否则请服务端处理生成。 */
    private fun resolveThumb(token: String, peer: String, objectId: String, mediaKind: String, mime: String,
                             given: String, jpeg: ByteArray?, skip: Boolean): Result<String> {
        if (given.isNotBlank()) return Result.success(given)
        val r2ForVision = mediaKind == "image" || mediaKind == "video"
        // Other kinds, or a mime outside image/ and video/, or skip, succeed with an empty
        // thumbnail id.
        if (!r2ForVision || (!mime.startsWith("image/") && !mime.startsWith("video/")) || skip) {
            return Result.success("")
        }
        var thumbId = ""
        // If the client JPEG upload fails, the server is asked to generate the thumbnail instead.
        if (jpeg != null && jpeg.isNotEmpty()) {
            val uploaded =
                uploadObject(
                    token,
                    peer,
                    jpeg,
                    "image/jpeg",
                    "thumb.jpg",
                    0L,
                    role = "thumb",
                    visibility = "public",
                    parentId = objectId,
                ).getOrNull()
            if (uploaded != null) thumbId = uploaded
        }
        if (thumbId.isBlank()) {
            thumbId = processThumb(token, objectId)
        }
        // Failure is reported only when both the client upload and server processing give no id.
        if (thumbId.isBlank()) {
            val msg = if (mediaKind == "video") "视频封面生成失败" else "缩略图生成失败"
            return Result.failure(Exception(msg))
        }
        return Result.success(thumbId)
    }

    /** 请服务端为对象生成缩略图，返回缩略图对象 id；失败时返回空串。 */
    private fun processThumb(token: String, objectId: String): String {
        val path = "/v1/storage/objects/" + URLEncoder.encode(objectId, StandardCharsets.UTF_8.name()) + "/process"
        val r = runCatching { api.request("POST", path, token = token) }.getOrNull() ?: return ""
        if (!r.ok) return ""
        val j = runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
        return j.optString("thumbObjectId", "")
    }

}
