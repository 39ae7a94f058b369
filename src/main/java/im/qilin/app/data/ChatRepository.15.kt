package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null,
    // 实时会话运行时，可为 null（此时不提供实时订阅）。
    private val runtime: SessionRuntime? = null,
) {
    // 群组PIN缓存，支持实时更新
    private val groupPinCache = ConcurrentHashMap<String, GroupPinUpdate>()

    /**
     * 发送频道帖子评论。
     * @param media 可选媒体块。
     */
    private fun postChannelComment(
        channelId: String,
        postId: String,
        body: String,
        media: JSONObject? = null,
    ): Result<CommentSent> {
        val s = store.getSession() ?: return Result.failure(Exception("未登录"))
        // A media-only comment is allowed, and a blank body is then left out of the JSON.
        if (body.isBlank() && media == null) return Result.failure(Exception("评论不能为空"))
        val encChannel = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
        val encPost = URLEncoder.encode(postId, StandardCharsets.UTF_8.name())
        val json = JSONObject()
        if (body.isNotBlank()) json.put("body", body)
        if (media != null) json.put("media", media)
        // Any exception thrown by the request becomes "network unavailable"; the return inside
        // getOrElse leaves the whole function.
        val res = runCatching {
            api.request(
                "POST",
                "/v1/channels/$encChannel/posts/$encPost/comments",
                json.toString(),
                s.token,
            )
        }.getOrElse { return Result.failure(Exception("网络不可用")) }
        // A body that is not JSON becomes an empty object, so errors fall back to the status-based
        // message and success without a "comment" object fails.
        val root = runCatching { JSONObject(res.body) }.getOrDefault(JSONObject())
        if (!res.ok) {
            // A non-blank server message wins; a 403 without one means comments are closed.
            val msg = root.optString("message").ifBlank {
                if (res.status == 403) "该频道已关闭评论" else "发送失败"
            }
            return Result.failure(Exception(msg))
        }
        val o = root.optJSONObject("comment") ?: return Result.failure(Exception("发送失败"))
        return Result.success(
            CommentSent(
                JsonParsers.parseChannelComment(o, channelId, s.userId),
                root.optInt("commentCount", 0).coerceAtLeast(0),
            ),
        )
    }

    /** 发送文本消息，走 REST。 */
    fun sendText(dialogId: String, text: String): SendResult {
        val s = store.getSession() ?: return SendResult.Err(401, "未登录")
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return SendResult.Err(400, "不能发送空消息")
        if (runtime?.xmpp() != null) {
            dialogId.contains("@")
        }
        return try {
            val res = api.request(
                "POST",
                Companion.messagesPath(dialogId),
                JsonParsers.sendMessageBody(trimmed),
                s.token,
            )
            if (!res.ok) SendResult.Err(res.status, JsonParsers.errorOf(res.body, "发送失败"))
            else SendResult.Ok(JsonParsers.parseOneMessage(JSONObject(res.body), s.userId))
        } catch (e: Exception) {
            // Status 0 marks a failure with no HTTP status, including an OK response whose body
            // fails to parse.
            SendResult.Err(0, e.message ?: "网络错误")
        }
    }

    /** 从本地会话记录解析对端 JID（群组返回房间 JID），取不到时返回空串。 */
    suspend fun resolvePeerJid(dialogId: String): String {
        val s = store.getSession() ?: return ""
        val jid = s.jid ?: return ""
        val dialog = local?.getDialog(jid, dialogId) ?: return ""
        // A blank peer falls back to the dialog id only when it looks like a JID.
        val peer = dialog.peer.ifBlank { if (dialogId.contains("@")) dialogId else "" }
        return if (XmppAddresses.isGroup(dialogId, dialog.kind, peer)) {
            XmppAddresses.roomJid(peer, dialogId)
        } else {
            peer
        }
    }

    /**
     * 重新拉取系统会话（无游标，最新快照）。
     * 失败时返回库内消息（不清空）。
     */
    suspend fun reloadSystemMessages(dialogId: String): List<ChatMessageDto> {
        val s = store.getSession() ?: return loadCached(dialogId)
        val cached = loadCached(dialogId)
        val result = loadSystemThread(s, dialogId, cached)
        return result.messages
    }

    /** 从服务端加载系统会话流（写入 LocalStore，不做 XMPP MAM）。 */
    private suspend fun loadSystemThread(
        s: AccountSession,
        dialogId: String,
        cached: List<ChatMessageDto>,
    ): OpenResult {
        val resp = runCatching {
            api.request("GET", "/v1/system/messages?limit=30&offset=0", token = s.token)
        }.getOrNull()
        val remote = resp?.takeIf { it.ok }?.let { JsonParsers.parseSystemMessages(it.body, dialogId) }
        val hasMore = runCatching { JSONObject(resp?.body ?: "").optBoolean("hasMore", false) }.getOrDefault(false)
        // On failure the cache is returned untouched; recovery is flagged only when there is
        // cached history.
        if (remote == null) {
            return OpenResult(
                cached,
                needQrRecovery = cached.isNotEmpty(),
                online = true,
                syncedMam = false,
            )
        }
        // The fresh first page replaces the stored thread rather than merging with it.
        local?.replaceMessages(s.jid, dialogId, remote)
        // 进入系统会话即视为已读
        runCatching {
            api.request("POST", "/v1/system/read", "{\"target\":\"message\"}", s.token)
        }
        local?.markDialogRead(s.jid, dialogId)
        return OpenResult(
            messages = remote,
            online = true,
            syncedMam = false,
            hasMore = hasMore && remote.isNotEmpty(),
        )
    }

    /** 上拉分页：按 offset（服务端已有消息数）向服务端拉更早的系统消息，追加写入 LocalStore。 */
    suspend fun loadOlderSystem(dialogId: String, skipNewest: Int): Pair<List<ChatMessageDto>, Boolean> {
        val s = store.getSession() ?: return emptyList<ChatMessageDto>() to false
        // A negative count is clamped, so -5 requests offset 0, the newest page.
        val offset = skipNewest.coerceAtLeast(0)
        val resp = runCatching {
            api.request("GET", "/v1/system/messages?limit=30&offset=$offset", token = s.token)
        }.getOrNull() ?: return emptyList<ChatMessageDto>() to false
        if (!resp.ok) return emptyList<ChatMessageDto>() to false
        val older = JsonParsers.parseSystemMessages(resp.body, dialogId)
        val hasMore = runCatching { JSONObject(resp.body).optBoolean("hasMore", false) }.getOrDefault(false)
        for (m in older) {
            local?.saveMessage(s.jid, m)
        }
        // An empty page ends paging even if the server reports more.
        return older to (hasMore && older.isNotEmpty())
    }

    /**
     * 订阅 runtime 持久化后的新消息（未按 dialogId 过滤）。
     * 返回 null 表示 runtime 不可用，调用方应跳过订阅。
     */
    fun observeDialogMessages(dialogId: String): SharedFlow<ChatMessageDto>? {
        return runtime?.persistedMessages
    }

    /** 所有群组PIN更新事件（用于实时同步） */
    fun observeGroupPins(): SharedFlow<GroupPinUpdate>? {
        return runtime?.groupPins
    }

    /** 自动删除扫帚事件。返回 null 表示 runtime 不可用。 */
    fun observeAutoDeleteSweeps(): SharedFlow<AutoDeleteSweep>? {
        return runtime?.purgedDialogs
    }

    /** 获取群组最新PIN（从缓存） */
    fun cachedGroupPin(dialogId: String): GroupPinUpdate? {
        return groupPinCache[groupKey(dialogId)]
    }

    /** 更新群组PIN缓存 */
    fun rememberGroupPin(pin: GroupPinUpdate) {
        // Stores under groupKey so cachedGroupPin finds it with the same key.
        groupPinCache[groupKey(pin.dialogId)] = pin
    }
}
