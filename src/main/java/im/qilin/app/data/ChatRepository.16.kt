package im.qilin.app.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

data class GroupPinUpdate(
    val peerJid: String,
    val originId: String,
    val preview: String,
)

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val runtime: SessionRuntime? = null,
) {
    /**
     * Keyed by groupKey, so different spellings of one dialog share an entry.
     */
    private val groupPinCache = ConcurrentHashMap<String, GroupPinUpdate>()

    fun groupKey(raw: String): String = DialogKey.groupKey(raw)

    private fun jsonId(o: JSONObject, key: String): String {
        val v = o.opt(key) ?: return ""
        return when (v) {
            is Number -> {
                val l = v.toLong()
                // Whole numbers print without a fraction, so 12345.0 gives "12345" while 1.5 stays
                // "1.5". A missing key gives "".
                if (l.toDouble() == v.toDouble()) l.toString() else v.toString()
            }
            else -> o.optString(key)
        }
    }

    suspend fun fetchGroupPin(dialogId: String): GroupPinUpdate {
        val sess = store.session ?: return GroupPinUpdate(dialogId, "", "")
        // If no room JID can be built, the group key itself is queried.
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId).ifBlank { groupKey(dialogId) }
        return try {
            val path = "/v1/groups/pin?peer=" + URLEncoder.encode(roomJid, "UTF-8")
            val resp = api.request("GET", path, token = sess.token)
            if (!resp.ok) return GroupPinUpdate(dialogId, "", "")
            val pinned = JSONObject(resp.body).optJSONObject("pinned")
            val update = GroupPinUpdate(
                peerJid = dialogId,
                originId = pinned?.optString("originId").orEmpty(),
                preview = pinned?.optString("preview").orEmpty(),
            )
            // Only a successful fetch updates the cache. Every failure returns an empty pin
            // instead of throwing.
            groupPinCache[groupKey(dialogId)] = update
            update
        } catch (_: Exception) {
            GroupPinUpdate(dialogId, "", "")
        }
    }

    suspend fun pinGroupMessage(
        dialogId: String,
        originId: String,
        preview: String,
        notify: Boolean,
    ): Result<GroupPinUpdate> {
        val sess = store.session ?: return Result.failure(Exception("未登录"))
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        // Only conference JIDs can be pinned. Unpin skips this check.
        if (!roomJid.contains("@conference.")) return Result.failure(Exception("不是群聊"))
        return try {
            val resp = api.request(
                method = "POST",
                path = "/v1/groups/pin",
                body = JSONObject()
                    .put("peer", roomJid)
                    .put("originId", originId)
                    .put("preview", preview.take(200))
                    .toString(),
                token = sess.token,
            )
            if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "置顶失败")))
            // The cache and the result hold the same 200-character preview that was sent to the
            // server.
            groupPinCache[groupKey(dialogId)] = GroupPinUpdate(dialogId, originId, preview.take(200))
            val actor = sess.displayName.ifBlank { sess.jid.substringBefore("@") }
            val payload = if (notify) "${actor}置顶了一条消息" else " "
            announceGroupNotice(
                dialogId,
                payload,
                mapOf(
                    "kind" to "pin",
                    "actor" to actor,
                    "originId" to originId,
                    "preview" to preview.take(200),
                    "notify" to if (notify) "1" else "0",
                ),
                sendVisibleNotice = notify,
            )
            Result.success(GroupPinUpdate(dialogId, originId, preview.take(200)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun unpinGroupMessage(dialogId: String): Result<Unit> {
        val sess = store.session ?: return Result.failure(Exception("未登录"))
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        return try {
            val resp = api.request(
                method = "DELETE",
                path = "/v1/groups/pin",
                body = JSONObject().put("peer", roomJid).toString(),
                token = sess.token,
            )
            if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "取消置顶失败")))
            groupPinCache[groupKey(dialogId)] = GroupPinUpdate(dialogId, "", "")
            val actor = sess.displayName.ifBlank { sess.jid.substringBefore("@") }
            announceGroupNotice(
                dialogId,
                " ",
                mapOf(
                    "kind" to "unpin",
                    "actor" to actor,
                    "notify" to "0",
                ),
                sendVisibleNotice = false,
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun announceGroupNotice(
        peerJid: String,
        text: String,
        extra: Map<String, String>,
        sendVisibleNotice: Boolean,
    ) {
        // Every caller passes a non-empty extra map, so a notice is only sent when
        // sendVisibleNotice is true. A silent pin and every unpin return here without sending
        // anything.
        if (!sendVisibleNotice && extra.isNotEmpty()) {
            return
        }
        val sess = store.session ?: return
        // The launched send runs detached from the caller. Its finally block waits until its own
        // Job has been completed into this deferred. runCatching absorbs cancellation while it
        // waits.
        val launch = CompletableDeferred<Job?>()
        val job = Scope.scope.launch {
            try {
                // A send failure here does not reach pin or unpin, which have already reported
                // success.
                send(peerJid, text, extra + mapOf("room" to peerJid))
            } finally {
                runCatching { launch.await() }
            }
        }
        launch.complete(job)
    }

    /**
     * These three return null when no runtime is attached.
     */
    fun observeSystemPull(): SharedFlow<Unit>? = runtime?.systemSignals

    fun observeReceipts(): SharedFlow<String>? = runtime?.receiptDialogIds

    fun observeComposing(): StateFlow<Map<String, Long>>? = runtime?.composingPeers

    suspend fun sendComposing(peerJid: String, composing: Boolean) {
        // Chat states are only sent to one-to-one peers, never to blank or conference addresses.
        if (peerJid.isBlank() || peerJid.contains("@conference.")) return
        val sess = runtime?.xmpp() ?: return
        sess.sendChatState(peerJid, composing)
    }

    private fun chatroomCall(
        method: String,
        jid: String,
        action: String = "",
        body: JSONObject? = null,
    ): Result<JSONObject> = runCatching {
        // Full JIDs with a resource are rejected. Only the local part before '@' goes into the
        // path.
        require(ChatroomWire.isRoomJid(jid) && !jid.contains('/')) { "聊天室地址无效" }
        val token = requireNotNull(store.session?.token) { "未登录" }
        val resp = api.request(method, "/v1/chatrooms/" + jid.substringBefore('@') + action, body?.toString(), token)
        if (!resp.ok) {
            // Map the server's error code to a user-facing message
            val code = runCatching { JSONObject(resp.body).optString("error") }.getOrDefault("")
            val message = when (code) {
                "taken" -> "自定义 ID 已被使用"
                "not-found" -> "聊天室不可访问"
                "bad-handle" -> "自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母"
                "forbidden" -> "没有操作权限"
                "management-pending" -> "操作已提交，服务器将重试，请稍后刷新"
                else -> JsonParsers.errorOf(resp.body, "聊天室操作失败")
            }
            // This throws, and runCatching turns it into a failed Result carrying the mapped
            // message.
            error(message)
        }
        JSONObject(resp.body)
    }

    fun patchChatroom(jid: String, title: String, handle: String, topic: String, about: String): String? {
        val body = ChatroomWire.input(title, handle, topic, about)
            ?: return "请检查名称、自定义 ID、主题和简介"
        // Returns null on success, otherwise a message to show.
        return chatroomCall("PATCH", jid, body = body).exceptionOrNull()?.let { it.message ?: "聊天室保存失败" }
    }

    fun moderateChatroom(
        jid: String,
        action: String,
        userId: String,
        minutes: Int = 0,
        admin: Boolean = false,
    ): String? {
        val id = userId.toLongOrNull() ?: return "成员资料无效"
        val body = JSONObject().put("userId", id)
        // minutes is sent only for mute, and admin only for the admin action. The action also
        // becomes the last path segment.
        if (action == "mute") {
            body.put("minutes", minutes)
        }
        if (action == "admin") {
            body.put("admin", admin)
        }
        return chatroomCall("POST", jid, "/$action", body).exceptionOrNull()?.let { it.message ?: "聊天室操作失败" }
    }

    private fun chatroomMembers(jid: String, query: String, offset: Int): MemberPage {
        val json = chatroomCall(
            "GET",
            jid,
            "/occupants?limit=50&offset=$offset&q=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name()),
        ).getOrNull() ?: return MemberPage(isOwner = false)
        val arr = json.optJSONArray("members")
        val count = arr?.length() ?: 0
        val members = (0 until count).mapNotNull { i ->
            val o = arr?.optJSONObject(i) ?: return@mapNotNull null
            RoomMember(
                userId = jsonId(o, "userId"),
                jid = o.optString("jid"),
                nick = o.optString("name"),
                avatar = o.optString("avatar"),
                status = "",
                isOwner = o.optString("role") == "owner",
                isAdmin = o.optString("role") == "admin",
                muteUntil = o.optString("muteUntil").takeUnless { o.isNull("muteUntil") }.orEmpty(),
            )
        }
        val total = json.optInt("total", count)
        // With a page size of 50, offset 50 with 50 members out of 120 gives hasMore true. If
        // total is absent it falls back to count, so hasMore is false.
        return MemberPage(members, total, offset + count < total)
    }

    data class MemberPage(
        val members: List<RoomMember> = emptyList(),
        val total: Int = 0,
        val hasMore: Boolean = false,
        val canManage: Boolean = false,
        val isOwner: Boolean = false,
    )

    data class RoomMember(
        val userId: String,
        val jid: String,
        val nick: String,
        val avatar: String,
        val status: String,
        val isOwner: Boolean,
        val isAdmin: Boolean,
        val muteUntil: String,
    )

    companion object
}
