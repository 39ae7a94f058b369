package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.WireExtras
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime?,
) {

    private val previews = ConcurrentHashMap<String, RoomPreview>()

    /**
     * Returns null on success when the resolved peer has no "@"; the policy is still stored
     * locally but no notice is sent or saved.
     */
    suspend fun setAutoDeleteHours(dialogId: String, kind: String, peer: String, hours: Int): Result<ChatMessageDto?> {
        val s = store.getSession() ?: return Result.failure(Exception("未登录"))
        val rawPeer = peer.ifBlank { resolvePeerJid(dialogId) }
        // If no send address resolves, falls back to the given peer, then to the dialog id.
        val peerJid = XmppAddresses.resolveSendTo(dialogId, kind, rawPeer).ifBlank { if (peer.isNotBlank()) peer else dialogId }
        try {
            val body = JSONObject().put("peer", peerJid).put("hours", hours.coerceAtLeast(0))
            val resp = api.request("POST", "/v1/history/autodelete", body.toString(), s.token)
            if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "设置失败")))
            val o = JSONObject(resp.body)
            val clearedAt = o.optString("clearedAt")
            // The server's hours win over the requested value; negatives are clamped to 0, which
            // means auto-delete is off.
            val h = o.optInt("hours", hours).coerceAtLeast(0)
            local?.setAutoDeletePolicy(s.jid, dialogId, clearedAt, h)
            if (h > 0) {
                val floor = java.time.Instant.now().minusSeconds(h.toLong() * 3600).toString()
                // Keeps whichever of the server's clearedAt and the rolling floor compares later
                // as a string; e.g. hours 24 gives a floor of now minus 86400 seconds.
                val effective = if (clearedAt > floor) clearedAt else floor
                local?.applyClearedFloor(s.jid, dialogId, effective, false)
            }
            val me = s.displayName.ifBlank { s.jid.substringBefore("@") }
            val pretty = if (h > 0) StanzaFields.autoDeleteLabel(h) else ""
            val text = if (h > 0) "$me 将消息设为${pretty}后自动删除" else "$me 关闭了消息自动删除"
            if (!peerJid.contains("@")) return Result.success(null)
            val mid = java.util.UUID.randomUUID().toString()
            val extra = WireExtras(fields = mapOf("kind" to "autodelete", "hours" to h.toString(), "actor" to me))
            val session = runtime
            val xmpp = session?.xmpp()
            val isGroup = XmppAddresses.isGroup(dialogId, kind, peerJid)
            // The notice is sent only if the session comes online, but it is saved locally and
            // returned either way.
            if (session != null && xmpp != null && session.awaitOnline()) {
                if (!isGroup) xmpp.sendChat(peerJid, text, extra, mid) else xmpp.sendGroupChat(peerJid, text, s.jid.substringBefore("@"), extra, mid)
            }
            val dto = ChatMessageDto(id = mid, dialogId = dialogId, senderId = s.userId, senderName = me, text = text, sentAt = java.time.Instant.now().toString(), outgoing = true, kind = "notice", noticeType = "autodelete")
            local?.saveMessage(s.jid, dto, mid)
            return Result.success(dto)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    // Normalises a room id: drops a "group-" prefix and any "@domain" part.
    fun groupKey(raw: String): String {
        var id = raw.trim()
        if (id.startsWith("group-")) id = id.removePrefix("group-")
        if (id.contains("@")) id = id.substringBefore("@")
        return id
    }

    // Caches room info of groups and channels under the dialog id and under its group key.
    fun rememberPreview(d: DialogDto) {
        if (d.kind != "group" && d.kind != "channel") return
        // Caches only when at least one room detail is present.
        if (d.joined != null || d.isPublic || !d.numId.isNullOrBlank() || !d.handle.isNullOrBlank() || !d.about.isNullOrBlank()) {
            val preview = RoomPreview(d.isPublic, d.joined, d.title, d.about, d.handle, d.numId, d.memberCount, d.subscriberCount, d.ownerId)
            previews[d.id] = preview
            // Also cache under the normalised group key.
            val key = groupKey(d.id)
            if (key.isNotBlank()) previews[key] = preview
        }
    }

    fun peekPreview(dialogId: String): RoomPreview? {
        // Tries the exact dialog id first, then its group key, e.g. "group-abc@host" gives "abc".
        return previews[dialogId] ?: run {
            val key = groupKey(dialogId); if (key.isBlank()) null else previews[key]
        }
    }

}
