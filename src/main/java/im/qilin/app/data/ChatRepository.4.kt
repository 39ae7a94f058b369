package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.WireExtras
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null,
    /** 用于通过 XMPP 向对端发送清空通知；为 null 时不发送。 */
    private val runtime: SessionRuntime? = null,

) {
 
    /**
     * 立即清理聊天记录：
     *   - [forBoth] = true：对双方生效，并把清理下限通知对端。
     *   - [forBoth] = false：仅对自己生效（scope = me）。
     * 服务器返回的 `clearedAt` 与自动清理时长一起写入本地自动清理策略。
     */
    suspend fun clearHistoryNow(
        dialogId: String,
        kind: String,
        peer: String,
        forBoth: Boolean
    ): Result<List<ChatMessageDto>> {
        val s = store.session ?: return Result.failure(Exception("未登录"))
        if (kind == "chatroom") {
            return chatroomCall("DELETE", dialogId, "/history").mapCatching {
                val clearedAt = it.getString("clearedAt")
                // Chatroom clears store hours 0 and keep local messages.
                local?.setAutoDeletePolicy(s.jid, dialogId, clearedAt, 0)
                local?.applyClearedFloor(s.jid, dialogId, clearedAt, purgeLocal = false).orEmpty()
            }
        }
        val resolvedPeer = if (peer.isBlank()) resolvePeerJid(dialogId) else peer
        // When no send address resolves, the explicit peer is used, or dialogId when peer is
        // blank.
        val to = XmppAddresses.resolveSendTo(dialogId, kind, resolvedPeer).ifBlank { if (peer.isBlank()) dialogId else peer }
        return try {
            val body = JSONObject().put("peer", to).put("clearNow", true)
            if (!forBoth) body.put("scope", "me")
            val r = api.request("POST", "/v1/history/autodelete", body.toString(), s.token)
            if (!r.ok) return Result.failure(Exception(JsonParsers.errorOf(r.body, "清空失败")))
            val obj = JSONObject(r.body)
            // If the server omits clearedAt, the local clock's current instant becomes the floor,
            // so local and peer floors may differ slightly.
            val clearedAt = obj.optString("clearedAt").ifBlank { java.time.Instant.now().toString() }
            val existing = local?.autoDeletePolicy(s.jid, dialogId)
            val hours = existing?.hours ?: 0
            // The server's hours win; otherwise the existing local hours are kept, or 0 when no
            // policy exists.
            val clampedHours = obj.optInt("hours", hours)
            local?.setAutoDeletePolicy(s.jid, dialogId, clearedAt, clampedHours)
            // 双向清空：把清理下限通知对端。
            if (forBoth && to.contains("@")) {
                val txId = java.util.UUID.randomUUID().toString()
                val extras = WireExtras(kv = mapOf("kind" to "history-cleared", "clearedAt" to clearedAt))
                runtime?.xmpp()?.let {
                    // The notice goes out only if the connection comes online; otherwise the peer
                    // is not told.
                    if (runtime?.awaitOnline() == true) {
                        val isGroup = XmppAddresses.isGroup(dialogId, kind, to)
                        if (isGroup) it.sendGroupChat(to, "历史消息已清除", s.jid.substringBefore("@"), extras, txId)
                        else it.sendChat(to, "历史消息已清除", extras, txId)
                    }
                }
            }
            val visible = local?.applyClearedFloor(s.jid, dialogId, clearedAt).orEmpty()
            Result.success(visible)
        } catch (e: Exception) { Result.failure(e) }
    }
}
